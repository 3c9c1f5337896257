// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

/** Something that answers which capabilities (energy, items, fluids...) it offers, per side. */
public interface ICapabilityProvider {
    /** The capability's handler, or an empty optional; {@code side} may be null (no particular side). */
    <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side);

    default <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return getCapability(capability, null);
    }
}
