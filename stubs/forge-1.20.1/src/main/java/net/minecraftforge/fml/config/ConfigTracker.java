// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Every registered config. A launcher loads them: {@link #loadConfigs} (Loading event on the mod bus),
 * {@link #unloadConfigs} (Unloading); the launcher's file watcher reloads an edited one ({@link #reloadConfig},
 * Reloading).
 */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private ConfigTracker() {}

    public void trackConfig(ModConfig config) {
        configs.add(config);
    }

    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                config.load(configDir);
                config.getContainer().dispatchEvent(new ModConfigEvent.Loading(config));
            }
        }
    }

    /**
     * The config file watcher's part: the config is read again from its file (as after an edit; invalid values are
     * reset and written back) and Reloading is posted.
     */
    public void reloadConfig(ModConfig config) {
        config.reload();
        config.getContainer().dispatchEvent(new ModConfigEvent.Reloading(config));
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() == type && config.getSpec().isLoaded()) {
                config.getContainer().dispatchEvent(new ModConfigEvent.Unloading(config));
                config.getSpec().unload();
            }
        }
    }
}
