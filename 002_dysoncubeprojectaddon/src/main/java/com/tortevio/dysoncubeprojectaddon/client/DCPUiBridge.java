/*
 * Opens the addon's guide, Dyson hub and settings screens. Each open first tries an LDLib2 screen
 * class loaded by name through reflection and falls back to a native Screen when that class cannot
 * be loaded or constructed, or is not a Screen. The hub paths also drive SubscribeDysonGuiAddon: a
 * switch away from an open screen is flagged to keep the subscription, and the realtime
 * subscription is marked active after the hub opens. Refresh finds the open hub by its class and
 * calls that screen's own refresh.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import com.tortevio.dysoncubeprojectaddon.client.gui.SubscribeDysonGuiAddon;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DCPSettingsScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DysonGuideScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DysonHubScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.render.StarTextureManager;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class DCPUiBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DCPUiBridge() {}

    /**
     * The guide screen is built through a public no-argument constructor.
     */
    public static void openGuide() {
        if (!openLdLib2Screen("com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DysonGuideLDLib2Screen",
                new Class<?>[0], new Object[0])) {
            Minecraft.m_91087_().m_91152_(new DysonGuideScreen());
        }
    }

    public static void openDysonHub(ClientboundOpenDysonHubPacket packet) {
        // Setting a new screen closes the current one, so the flag is raised first; with no open
        // screen there is nothing to preserve.
        if (Minecraft.m_91087_().f_91080_ != null) {
            SubscribeDysonGuiAddon.preserveSubscriptionOnNextClose();
        }
        if (openLdLib2Screen("com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DysonHubLDLib2Screen",
                new Class<?>[]{ClientboundOpenDysonHubPacket.class}, new Object[]{packet})) {
            // Both the LDLib2 and the native path mark the subscription active, but only after the
            // screen is set.
            SubscribeDysonGuiAddon.markRealtimeSubscriptionActive();
            return;
        }
        // The native fallback builds the hub from the packet's fields; the star is deserialized
        // once and serves both the data update and the texture lookup.
        StarData star = StarData.deserializeFromString(packet.serializedStar);
        DysonHubScreen screen = new DysonHubScreen(packet.blockPos);
        screen.updateData(star, packet.totalPower, packet.totalWrappedExact, packet.hierarchyLevel,
                packet.hierarchyBatchDisplay, packet.hierarchyNextThresholdDisplay, packet.hierarchyBatchCapped,
                packet.universeAwakened, packet.darkMatterResonanceExact, packet.cosmicHeartActive,
                packet.cosmicHeartProgress, packet.cosmicHeartComplete, packet.cosmicHeartBatchDisplay,
                packet.queuedCosmicHeartDisplay, packet.cosmicHeartBeamDisplay, packet.cosmicHeartSailDisplay,
                packet.powerDisplay, packet.storedEnergyDisplay, packet.powerCalculation,
                packet.storedEnergyCalculation, StarTextureManager.getTexture(star));
        Minecraft.m_91087_().m_91152_(screen);
        SubscribeDysonGuiAddon.markRealtimeSubscriptionActive();
    }

    public static void refreshOpenDysonHub() {
        Minecraft minecraft = Minecraft.m_91087_();
        Screen current = minecraft.f_91080_;
        if (current == null) {
            return;
        }
        // Matching by class name avoids any compile-time reference to the LDLib2 screen. Passing
        // null to invoke requires refreshOpenFromClientSnapshot to be public, static and take no
        // arguments; a failure is only logged, with no fallback.
        if ("com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DysonHubLDLib2Screen"
                .equals(current.getClass().getName())) {
            try {
                Class<?> screenClass = current.getClass();
                screenClass.getMethod("refreshOpenFromClientSnapshot").invoke(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                LOGGER.warn("LDLib2 Dyson Hub refresh failed", exception);
            }
            return;
        }
        // Any other open screen is left untouched.
        if (current instanceof DysonHubScreen screen) {
            screen.refreshFromClientSnapshot();
        }
    }

    /**
     * Unlike openDysonHub, this raises the preserve flag whether or not a screen is currently
     * open.
     */
    public static void setScreenPreservingDysonSync(Screen screen) {
        SubscribeDysonGuiAddon.preserveSubscriptionOnNextClose();
        Minecraft.m_91087_().m_91152_(screen);
    }

    /**
     * The parent may be null and is passed unchanged to whichever screen gets built.
     */
    public static void openSettings(@Nullable Screen parent) {
        if (!openLdLib2Screen("com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DCPSettingsLDLib2Screen",
                new Class<?>[]{Screen.class}, new Object[]{parent})) {
            Minecraft.m_91087_().m_91152_(new DCPSettingsScreen(parent));
        }
    }

    // Opens the LDLib2 screen reflectively; returns false so the caller can fall back to the native screen.
    private static boolean openLdLib2Screen(String className, Class<?>[] parameterTypes,
                                            Object[] arguments) {
        try {
            Class<?> screenClass = Class.forName(className);
            // getConstructor matches only a public constructor with exactly these parameter types;
            // an exception thrown inside the constructor arrives wrapped as
            // InvocationTargetException and is caught below.
            Object value = screenClass.getConstructor(parameterTypes).newInstance(arguments);
            // A non-Screen result falls back silently, without the warning logged for exceptions.
            if (!(value instanceof Screen screen)) {
                return false;
            }
            Minecraft.m_91087_().m_91152_(screen);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // LinkageError covers classes that fail to link, such as when LDLib2 itself is not on
            // the classpath.
            LOGGER.warn("Modular UI failed to open {}; using native fallback UI.", className, exception);
            return false;
        }
    }
}
