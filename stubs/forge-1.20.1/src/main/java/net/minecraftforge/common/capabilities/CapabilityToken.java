// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;

/** Names a capability by its type argument: subclass it anonymously, {@code new CapabilityToken<T>() {}}. */
public abstract class CapabilityToken<T> {
    /** The type argument's name, e.g. "sonar.fluxnetworks.api.energy.IFNEnergyStorage". */
    String typeName() {
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        return type.getActualTypeArguments()[0].getTypeName();
    }
}
