// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** The mod being constructed right now, so its constructor can register configs. */
public final class ModLoadingContext {
    /**
     * One context serves every thread here, while Forge keeps one per thread, so each loading
     * thread sees its own active mod.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    private ModLoadingContext() {}

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public String getActiveNamespace() {
        return activeContainer == null ? "minecraft" : activeContainer.getModId();
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        register(new ModConfig(type, spec, activeContainer));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        register(new ModConfig(type, spec, activeContainer, fileName));
    }

    private void register(ModConfig config) {
        activeContainer.addConfig(config);
        ConfigTracker.INSTANCE.trackConfig(config);
    }
}
