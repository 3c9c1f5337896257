// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.fml.config;

/** A mod's config of one type, kept in one file. */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }

    private final Type type;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, String modId, String fileName) {
        this.type = type;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }
}
