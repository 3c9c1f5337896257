/*
 * Stores two boolean settings, AE network and performance logging, in a Forge configuration file
 * under the "integration" category. load must run first; until then the getters return the
 * defaults (AE on, logging off) and the toggles do nothing. Reads go through volatile fields
 * without locking, while load and the toggles are synchronized, so each flip updates the field,
 * the property and the file together.
 */
package com.tortevio.dysoncubeprojectaddon;

import java.io.File;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/** Player-facing integration settings persisted in the mod's configuration file. */
public final class DysonIntegrationSettings {

    private static Configuration config;
    private static Property aeNetwork;
    private static Property performanceLogging;
    private static volatile boolean aeNetworkEnabled = true;
    private static volatile boolean performanceLoggingEnabled;

    private DysonIntegrationSettings() {}

    /**
     * Missing keys are created with their defaults, which marks the configuration changed, so the
     * file is written only when something was actually added.
     */
    static synchronized void load(File file) {
        config = new Configuration(file);
        config.load();
        aeNetwork = config.get("integration", "aeNetworkEnabled", true);
        performanceLogging = config.get("integration", "vmpPerformanceLogging", false);
        aeNetworkEnabled = aeNetwork.getBoolean(true);
        performanceLoggingEnabled = performanceLogging.getBoolean(false);
        if (config.hasChanged()) {
            config.save();
        }
    }

    public static boolean isAeNetworkEnabled() {
        return aeNetworkEnabled;
    }

    public static boolean isPerformanceLoggingEnabled() {
        return performanceLoggingEnabled;
    }

    /**
     * Flips the cached value, copies it into the property and saves immediately, so the new value
     * survives a restart.
     */
    public static synchronized void toggleAeNetwork() {
        if (config == null) return;
        aeNetworkEnabled = !aeNetworkEnabled;
        aeNetwork.set(aeNetworkEnabled);
        config.save();
    }

    public static synchronized void togglePerformanceLogging() {
        if (config == null) return;
        performanceLoggingEnabled = !performanceLoggingEnabled;
        performanceLogging.set(performanceLoggingEnabled);
        config.save();
    }
}
