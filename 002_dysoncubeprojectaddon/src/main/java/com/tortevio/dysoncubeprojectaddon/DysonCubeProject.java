package com.tortevio.dysoncubeprojectaddon;

import com.hrznstudio.titanium.network.Message;
import com.hrznstudio.titanium.network.NetworkHandler;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalLootMatrices;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResource;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResourceConfigReload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The addon's entry point: registers its content, config, packets and command, and the hooks the
 * rest of the mod relies on. AE2 content is registered only when AE2 is loaded.
 *
 * <p>Joined when their classes build: the packets of {@code network/} (they need
 * ClientPacketDispatcher and the hub block entities), {@code OverhaulContent}, the capability
 * hook {@code DCPForgeCapabilities.attach} and the {@code export_planetary_resources} command
 * (CosmicMiningHubBlockEntity).
 */
@Mod(DysonCubeProject.MODID)
public final class DysonCubeProject {
    public static final String MODID = "dysoncubeproject_addon";

    /** One channel for every packet of the addon; ids follow the registration order. */
    public static final NetworkHandler NETWORK = new NetworkHandler(MODID);

    /**
     * Players whose Cosmic Heart reward choice is open, with the game time it opened. The choice
     * itself joins when the Cosmic Heart classes land; until then only the opening is recorded.
     */
    private static final Map<UUID, Long> COSMIC_HEART_SELECTIONS = new ConcurrentHashMap<>();

    public DysonCubeProject() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DCPConfig.SPEC);
        DCPContent.register(modBus);
        if (isAE2IntegrationEnabled()) {
            AE2Integration.register(modBus);
        }

        BiologicalLootMatrices.register(forgeBus);
        PlanetaryResource.registerReloadHooks(forgeBus, modBus);
        PlanetaryResourceConfigReload.registerOptionalListeners();
    }

    /** Sends a packet to one player's client. */
    public static void sendTo(Message message, ServerPlayer player) {
        NETWORK.sendTo(message, player);
    }

    /** Sends a packet from the client to the server. */
    public static void sendToServer(Message message) {
        NETWORK.sendToServer(message);
    }

    /** AE2 content, JEI categories and menus exist only when AE2 is installed. */
    public static boolean isAE2IntegrationEnabled() {
        return ModList.get().isLoaded("ae2");
    }

    /**
     * Opens the player's Cosmic Heart reward choice on the server, before the reward counts are
     * sent, so the client's answer finds it.
     */
    public static void beginCosmicHeartSelection(ServerPlayer player) {
        COSMIC_HEART_SELECTIONS.put(player.m_20148_(), player.m_9236_().m_46467_());
    }

    /** Closes the player's reward choice; false when none was open. */
    public static boolean endCosmicHeartSelection(ServerPlayer player) {
        return COSMIC_HEART_SELECTIONS.remove(player.m_20148_()) != null;
    }
}
