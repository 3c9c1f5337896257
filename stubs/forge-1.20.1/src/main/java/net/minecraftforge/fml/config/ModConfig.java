// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.ModContainer;

/** A mod's config of one type, kept in one file under the config directory. */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    /** File name {@code <modid>-<type>.toml}. */
    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    /** Its file, once loaded. */
    public Path getFullPath() {
        return fullPath;
    }

    public void save() {
        spec.save();
    }

    /** Reads (and rewrites) {@code configDir/fileName}. */
    void load(Path configDir) {
        fullPath = configDir.resolve(fileName);
        spec.load(fullPath);
    }

    /** Reads its file again. */
    void reload() {
        spec.load(fullPath);
    }
}
