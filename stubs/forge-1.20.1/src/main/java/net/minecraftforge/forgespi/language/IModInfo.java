// Stand-in for Forge 1.20.1 (Forge SPI): only the members this mod calls.
package net.minecraftforge.forgespi.language;

/** What a mod's metadata says about it. */
public interface IModInfo {
    String getModId();

    /** The version; its toString() is the version text, e.g. "1.0.0". */
    Object getVersion();
}
