/*
 * Measures how long one Dyson tick takes every 100 ticks and logs it with the sphere count and
 * cosmic-heart state. It runs only when the VMP logging config is on and the vmp mod is loaded.
 * begin and end must bracket the same tick, and they are linked by shared static fields.
 */
package com.tortevio.dysoncubeprojectaddon;

import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Opt-in timing samples of the Dyson tick, logged when VMP is loaded.
 */
public final class DCPPerformanceLogger {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long SAMPLE_INTERVAL_TICKS = 100L;

    private static long sampleStartNanos;
    /**
     * -1 marks no open sample; end logs only when begin recorded the current m_46467_ value.
     */
    private static long sampleTick = -1;

    private DCPPerformanceLogger() {}

    public static void begin(ServerLevel level) {
        if (!DCPConfig.VMP_PERFORMANCE_LOGGING.get() || !ModList.get().isLoaded("vmp")) {
            return;
        }
        // With 100 as the interval, an m_46467_ of 200 starts a sample and 201 does not.
        if (level.m_46467_() % SAMPLE_INTERVAL_TICKS == 0L) {
            sampleTick = level.m_46467_();
            sampleStartNanos = System.nanoTime();
        }
    }

    public static void end(ServerLevel level, int managedSpheres) {
        if (sampleTick != level.m_46467_()) {
            return;
        }
        long micros = (System.nanoTime() - sampleStartNanos) / 1_000L;
        LOGGER.info("[VMP] Dyson tick sample: {} us, managed spheres={}, cosmic-heart-complete={}",
                micros, managedSpheres, DysonSphereStatus.isComplete(level));
        // Reset so a repeated end call in the same tick logs nothing.
        sampleTick = -1;
    }

    private static final class DysonSphereStatus {
        private static boolean isComplete(ServerLevel level) {
            return DysonSphereProgressSavedData.get(level).isCosmicHeartComplete();
        }
    }
}
