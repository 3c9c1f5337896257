// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game's directories, relative to the game directory a launcher sets with {@link #loadAbsolutePaths}. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private static Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Sets the game directory (e.g. {@code run}) and creates it and its config directory. */
    public static void loadAbsolutePaths(Path rootPath) {
        gameDir = rootPath.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
