// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

/** A config's layout; {@link ModConfig} loads it from and saves it to one file. */
public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Reads {@code file} (missing or invalid entries take their defaults) and writes the corrected file back. */
    void load(Path file);

    /** Writes the current values to the file loaded last. */
    void save();

    /** Forgets the loaded values. */
    void unload();

    boolean isLoaded();
}
