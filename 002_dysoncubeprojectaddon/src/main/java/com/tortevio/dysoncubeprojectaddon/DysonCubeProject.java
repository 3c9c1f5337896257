package com.tortevio.dysoncubeprojectaddon;

import com.hrznstudio.titanium.network.Message;
import com.hrznstudio.titanium.network.NetworkHandler;
import com.tortevio.dysoncubeprojectaddon.datagen.DCPBlockLootProvider;
import com.tortevio.dysoncubeprojectaddon.datagen.DCPBlockTagsProvider;
import com.tortevio.dysoncubeprojectaddon.datagen.DCPLangItemProvider;
import com.tortevio.dysoncubeprojectaddon.datagen.DCPRecipesProvider;
import com.tortevio.dysoncubeprojectaddon.datagen.DCPResourceProvider;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundAE2ExactAmountsPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundCosmicHeartRewardPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundCosmicMiningHubSnapshotPartPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundDysonSphereProgressPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenOreProcessingHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundPrimordialQiChoicePacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicHeartRewardPlanPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundOpenCosmicHeartRewardPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundOreProcessingHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundPrimordialQiChoicePacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.overhaul.CosmicHeartRewardPlanCodec;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalLootMatrices;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResource;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResourceConfigReload;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResourceReport;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The addon's entry point: registers its content, config, packets and command, and the hooks the
 * rest of the mod relies on. AE2 content is registered only when AE2 is loaded.
 */
@Mod(DysonCubeProject.MODID)
public final class DysonCubeProject {
    public static final String MODID = "dysoncubeproject_addon";

    /** One channel for every packet of the addon; ids follow the registration order. */
    public static final NetworkHandler NETWORK = new NetworkHandler(MODID);

    /** Players whose Cosmic Heart reward choice is open, with the heart's revision it was opened for. */
    private static final Map<UUID, Long> COSMIC_HEART_SELECTIONS = new ConcurrentHashMap<>();

    public DysonCubeProject() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DCPConfig.SPEC);
        DCPContent.register(modBus);
        OverhaulContent.register(modBus);
        if (isAE2IntegrationEnabled()) {
            AE2Integration.register(modBus);
        }
        modBus.addListener(DysonCubeProject::gatherData);

        BiologicalLootMatrices.register(forgeBus);
        PlanetaryResource.registerReloadHooks(forgeBus, modBus);
        PlanetaryResourceConfigReload.registerOptionalListeners();
        forgeBus.addGenericListener(BlockEntity.class, DCPForgeCapabilities::attach);
        forgeBus.addListener((RegisterCommandsEvent event) -> PlanetaryResourceReport.register(event.getDispatcher(), MODID));
        forgeBus.addListener(DysonCubeProject::tickSpheres);

        NETWORK.registerMessage(ClientboundOpenDysonHubPacket.class);
        NETWORK.registerMessage(ServerboundDysonHubPacket.class);
        NETWORK.registerMessage(ServerboundOpenCosmicHeartRewardPacket.class);
        NETWORK.registerMessage(ClientboundCosmicHeartRewardPacket.class);
        NETWORK.registerMessage(ServerboundCosmicMiningHubPacket.class);
        NETWORK.registerMessage(ClientboundCosmicMiningHubSnapshotPartPacket.class);
        NETWORK.registerMessage(ClientboundOpenOreProcessingHubPacket.class);
        NETWORK.registerMessage(ServerboundOreProcessingHubPacket.class);
        NETWORK.registerMessage(ClientboundOpenBiologicalHubPacket.class);
        NETWORK.registerMessage(ServerboundBiologicalHubPacket.class);
        NETWORK.registerMessage(ClientboundPrimordialQiChoicePacket.class);
        NETWORK.registerMessage(ClientboundAE2ExactAmountsPacket.class);
        NETWORK.registerMessage(ClientboundDysonSphereProgressPacket.class);
        NETWORK.registerMessage(ServerboundCosmicHeartRewardPlanPacket.class);
        NETWORK.registerMessage(ServerboundPrimordialQiChoicePacket.class);
    }

    /** The Dyson spheres, kept in the overworld, generate once per server tick. */
    private static void tickSpheres(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel overworld = event.getServer().m_129783_();
        DCPPerformanceLogger.begin(overworld);
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(overworld);
        DCPPerformanceLogger.end(overworld, data == null ? 0 : data.tick());
    }

    /**
     * The data run: recipes, block loot tables and the pickaxe tag (server data), the lang file (client assets), and
     * the hand-written JSON under the source folder copied beside them.
     */
    private static void gatherData(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        PackOutput output = generator.getPackOutput();
        generator.addProvider(event.includeServer(), new DCPRecipesProvider(output));
        generator.addProvider(event.includeServer(), new DCPBlockLootProvider(output, MODID));
        generator.addProvider(event.includeServer(), new DCPBlockTagsProvider(output, MODID));
        generator.addProvider(event.includeClient(), new DCPLangItemProvider(generator, MODID, "en_us"));
        generator.addProvider(event.includeServer() || event.includeClient(), new DCPResourceProvider(output,
                Path.of(System.getProperty("dcp.datagen.source", "src/main/resources"))));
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
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(player.m_9236_());
        if (data != null) COSMIC_HEART_SELECTIONS.put(player.m_20148_(), data.getCosmicHeart().getRevision());
    }

    /**
     * The player's reward plan for the choice opened by beginCosmicHeartSelection: refused as stale
     * when no choice is open or the heart has moved on to another batch since (the choice is then
     * closed), refused as invalid when it does not read as a reward vector covering the batch (the
     * choice stays open); otherwise the batch is settled with it. The player is told which.
     */
    public static void settleCosmicHeartSelection(ServerPlayer player, String plan) {
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(player.m_9236_());
        Long revision = COSMIC_HEART_SELECTIONS.get(player.m_20148_());
        if (data == null) return;
        CosmicHeart heart = data.getCosmicHeart();
        String batch = heart.getBatchCountDisplay();
        if (revision == null || revision != heart.getRevision() || !heart.isComplete()) {
            COSMIC_HEART_SELECTIONS.remove(player.m_20148_());
            player.m_213846_(Component.m_237115_("message.dysoncubeproject.cosmic_heart.reward_stale"));
        } else if (!data.settleCosmicHeart(revision, CosmicHeartRewardPlanCodec.parse(plan,
                CosmicHeart.Rule.values().length, heart.getBatchCountExact()))) {
            player.m_213846_(Component.m_237115_("message.dysoncubeproject.cosmic_heart.reward_invalid"));
        } else {
            COSMIC_HEART_SELECTIONS.remove(player.m_20148_());
            player.m_213846_(Component.m_237110_("message.dysoncubeproject.cosmic_heart.reward_batch_saved", batch));
        }
    }
}
