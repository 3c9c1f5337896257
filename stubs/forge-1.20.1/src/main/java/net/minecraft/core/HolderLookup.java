// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

/** Lookup of registry entries; {@link Provider} gives the lookups of all registries. */
public interface HolderLookup<T> {
    interface Provider {
    }
}
