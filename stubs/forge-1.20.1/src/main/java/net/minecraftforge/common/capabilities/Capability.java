// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common.capabilities;

/** A kind of service a block entity can offer; compared by identity. Get one from {@link CapabilityManager}. */
public final class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    /** The handler type's class name. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
