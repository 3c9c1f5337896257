/*
 * Registers the addon with the Forge mod loader and connects its modules to the base Dyson Cube
 * Project mod. preInit loads settings and registers items and blocks. init registers network
 * channels, base-mod hooks, the GUI handler and recipes, and serverStarting adds a command. Once
 * init subscribes this object to the FML event bus, it handles three base-mod events: taking over
 * receiver output, importing legacy progress before sphere generation, and settling spheres from
 * ejector ticks. Two weak-keyed maps hold per-save state between those events without keeping old
 * save objects alive.
 */
package com.tortevio.dysoncubeprojectaddon;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.api.DysonEjectorPayload;
import com.buuz135.dysoncubeproject.api.DysonEjectorTickEvent;
import com.buuz135.dysoncubeproject.api.DysonReceiverOutputEvent;
import com.buuz135.dysoncubeproject.api.DysonSphereGenerationEvent;
import com.buuz135.dysoncubeproject.gui.MachineContainer;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.biology.BiologicalModule;
import com.tortevio.dysoncubeprojectaddon.biology.ClientBiologicalGui;
import com.tortevio.dysoncubeprojectaddon.celestial.AntimatterPayload;
import com.tortevio.dysoncubeprojectaddon.celestial.BlackHoleAmplifier;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialLifecycle;
import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeartCommand;
import com.tortevio.dysoncubeprojectaddon.celestial.MachineSphereProgress;
import com.tortevio.dysoncubeprojectaddon.celestial.PrimordialQiNetwork;
import com.tortevio.dysoncubeprojectaddon.celestial.PrimordialQiSettlement;
import com.tortevio.dysoncubeprojectaddon.client.MachineSpherePanel;
import com.tortevio.dysoncubeprojectaddon.hub.CosmicHeartNetwork;
import com.tortevio.dysoncubeprojectaddon.hub.DysonHubModule;
import com.tortevio.dysoncubeprojectaddon.hub.EnergyOutputBlock;
import com.tortevio.dysoncubeprojectaddon.hub.EnergyOutputPort;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.item.DysonGuideItem;
import com.tortevio.dysoncubeprojectaddon.mining.ClientCosmicMiningGui;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningModule;
import com.tortevio.dysoncubeprojectaddon.processing.ClientOreProcessingGui;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingModule;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;
import com.tortevio.dysoncubeprojectaddon.world.DysonAddonProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonAddonSphereData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.IGuiHandler;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.World;
import net.minecraftforge.oredict.RecipeSorter;

import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

@Mod(
        modid = DysonAddon.ID,
        name = "Dyson Cube Project Addon",
        version = BuildInfo.VERSION,
        acceptedMinecraftVersions = "[1.7.10]",
        dependencies = "required-after:titanium;"
                + "required-after:dysoncubeproject;"
                + "required-after:fluxnetworks;"
                + "required-after:fluxnetworks_ultimate_addon;"
                + "after:etfuturum;"
                + "after:appliedenergistics2;"
                + "after:ae2fc"
)
public final class DysonAddon {

    /**
     * Also used as the prefix for the guidebook's and compressed items' unlocalized names and for
     * the recipe sorter key.
     */
    public static final String ID = "dysoncubeproject_addon";
    @Mod.Instance(ID)
    public static DysonAddon instance;

    /**
     * Kept as a field because init needs the same instance as the guidebook recipe output.
     */
    private Item guideBook;
    /**
     * Records which progress objects have already had legacy data imported. Weak keys let a
     * discarded save object drop out of the set instead of being held forever.
     */
    private final Set<DysonSphereProgressSavedData> checkedLegacySaves =
            Collections.newSetFromMap(new WeakHashMap<DysonSphereProgressSavedData, Boolean>());
    /**
     * One settlement tracker per progress object, created lazily by onEjectorTick and also weakly
     * keyed.
     */
    private final Map<DysonSphereProgressSavedData, SettlementTick> settlements = new WeakHashMap<>();

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Settings are read before any module registration runs, so they hold file values rather
        // than defaults from then on.
        DysonIntegrationSettings.load(event.getSuggestedConfigurationFile());
        guideBook = new DysonGuideItem()
                .func_77655_b(ID + ".dyson_guidebook")
                .func_111206_d("minecraft:book_normal")
                .func_77637_a(CreativeTabs.field_78026_f);
        GameRegistry.registerItem(guideBook, "dyson_guidebook");
        // Several modules take the mod configuration directory here to set up their own settings
        // before their blocks are registered.
        PrimordialQiSettlement.configure(event.getModConfigurationDirectory());
        OreProcessingModule.registerBlocks();
        CosmicMiningModule.configure(event.getModConfigurationDirectory());
        CosmicMiningModule.registerBlocks();
        DysonHubModule.registerBlock();
        EnergyOutputBlock.registerBlock();
        BlackHoleAmplifier.register(event.getModConfigurationDirectory());
        BiologicalModule.setConfigDirectory(event.getModConfigurationDirectory().toPath());
        BiologicalModule.registerBlocks();
        // AE2 hooks are registered only when that mod is present, because the integration classes
        // depend on it.
        if (Loader.isModLoaded("appliedenergistics2")) {
            AE2Integration.register();
        }
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        CosmicMiningModule.registerNetwork();
        PrimordialQiNetwork.register();
        CosmicHeartNetwork.register();
        // Spheres built after this get a DysonSphereEnergyAccount, which is the type
        // onReceiverOutput checks for before routing energy to Flux storage.
        DysonSphereStructure.registerEnergyFactory(DysonSphereEnergyAccount::new);
        MachineContainer.registerProgressView(MachineSphereProgress::describe);
        // The panel is client-side UI, so it is registered only on the client.
        if (event.getSide().isClient()) {
            MachineSpherePanel.register();
        }
        DysonSphereStructure.registerLaunchStock(DysonAddonSphereData::offerLaunch);
        DysonEjectorPayload.Registry.register(new AntimatterPayload());
        // Without this registration none of the @SubscribeEvent methods below would receive
        // events.
        FMLCommonHandler.instance().bus().register(this);
        // Both sides must map the same id to matching windows. The checks run in order, so the
        // first branch whose id matches wins.
        NetworkRegistry.INSTANCE.registerGuiHandler(this, new IGuiHandler() {
            public Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
                if (id == 2) return BiologicalModule.getServerGuiElement(player, world, x, y, z);
                if (id == CosmicMiningModule.GUI_ID) return CosmicMiningModule.getServerGuiElement(player, world, x, y, z);
                if (id == DysonHubModule.GUI_ID) return DysonHubModule.serverWindow(player, world, x, y, z);
                // The AE2 provider and exact-terminal windows are offered only when AE2 is loaded;
                // otherwise those ids fall through to the ore-processing check or null.
                if (id == AE2Integration.PROVIDER_GUI_ID && Loader.isModLoaded("appliedenergistics2"))
                    return AE2Integration.serverProviderWindow(player, world, x, y, z);
                if (Loader.isModLoaded("appliedenergistics2") && AE2Integration.isExactTerminalWindow(id))
                    return AE2Integration.serverExactTerminalWindow(id, player, world, x, y, z);
                // Any id not matched by a module gives null, so no window opens.
                return id == OreProcessingModule.GUI_ID ? OreProcessingModule.getServerGuiElement(player, world, x, y, z) : null;
            }

            // Client GUI classes are absent on a dedicated server, so this method is kept off the
            // server.
            @SideOnly(Side.CLIENT)
            public Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
                if (id == 2) return ClientBiologicalGui.create(player, world, x, y, z);
                if (id == CosmicMiningModule.GUI_ID) return ClientCosmicMiningGui.create(player, world, x, y, z);
                if (id == DysonHubModule.GUI_ID) return DysonHubModule.clientWindow(player, world, x, y, z);
                if (id == AE2Integration.PROVIDER_GUI_ID && Loader.isModLoaded("appliedenergistics2"))
                    return AE2Integration.clientProviderWindow(player, world, x, y, z);
                if (Loader.isModLoaded("appliedenergistics2") && AE2Integration.isExactTerminalWindow(id))
                    return AE2Integration.clientExactTerminalWindow(id, player, world, x, y, z);
                return id == OreProcessingModule.GUI_ID ? ClientOreProcessingGui.create(player, world, x, y, z) : null;
            }
        });

        OreProcessingModule.registerRecipe();
        CosmicMiningModule.registerRecipe();
        DysonHubModule.registerRecipe();
        EnergyOutputBlock.registerRecipe();
        BiologicalModule.registerRecipes();
        // Seven P items around one R and one B in a 3x3 shaped grid make one guidebook.
        GameRegistry.addRecipe(new ItemStack(guideBook),
                "PRP", "PBP", "PPP",
                'P', Items.field_151121_aF,
                'R', Items.field_151137_ax,
                'B', Items.field_151122_aG);
        // Places the custom compression recipe class in the shaped category after Forge's shaped
        // ore recipes in the recipe sorter's ordering.
        RecipeSorter.register(ID + ":compression", CompressionRecipe.class, RecipeSorter.Category.SHAPED,
                "after:forge:shapedore");
        // The two ints fill the beams and solarSails parameters, and the mass is passed as a
        // decimal string so BigDecimal keeps it exact. For example, a compressed beam counts 36
        // beams, 0 sails and 0.036 kg.
        registerCompression("compressed_beam", DysonCubeProject.BEAM_PACKAGE,
                "dysoncubeproject:beam_package", 36, 0, "0.036");
        registerCompression("compressed_sail", DysonCubeProject.SOLAR_SAIL_PACKAGE,
                "dysoncubeproject:solar_sail_package", 0, 72, "0.036");
        registerCompression("compressed_gold_block", Item.func_150898_a(Blocks.field_150340_R),
                "minecraft:gold_ingot", 0, 0, "0.0275");
        registerCompression("compressed_iron_block", Item.func_150898_a(Blocks.field_150339_S),
                "minecraft:iron_ingot", 0, 0, "0.015625");
        // Netherite depends on etfuturum being loaded. Without it, the item falls back to a
        // vanilla block icon.
        Block netheriteBlock = Loader.isModLoaded("etfuturum")
                ? GameRegistry.findBlock("etfuturum", "netherite_block") : null;
        CompressedItem netherite = new CompressedItem(0, 0, new BigDecimal("0.0390625"));
        netherite.useBlockIcon(netheriteBlock == null ? Blocks.field_150343_Z : netheriteBlock);
        // With no netherite block, the base is null, so only the null-base compression recipe is
        // added for this item.
        registerCompression("compressed_netherite_block", netherite,
                netheriteBlock == null ? null : Item.func_150898_a(netheriteBlock));
        if (Loader.isModLoaded("appliedenergistics2")) {
            AE2Integration.registerRecipes();
        }
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        BiologicalModule.serverStarting(event);
        event.registerServerCommand(new CosmicHeartCommand());
    }

    @SubscribeEvent
    public void onReceiverOutput(DysonReceiverOutputEvent event) {
        // Output aimed at an EnergyOutputPort is cancelled outright. This check comes first, so
        // such a target never reaches the Flux branch, even if it also implements
        // IBigNumberEnergyStorage.
        if (event.target instanceof EnergyOutputPort) {
            event.setCanceled(true);
            return;
        }
        // Only when both the target is Flux big-number storage and the sphere uses the addon's
        // account is energy sent via sendToFlux, converted with the base mod's rfPerEu. Any other
        // pair leaves the event uncancelled for default handling.
        if (event.target instanceof IBigNumberEnergyStorage
                && event.sphere.getEnergyAccount() instanceof DysonSphereEnergyAccount) {
            DysonSphereEnergyAccount account = (DysonSphereEnergyAccount) event.sphere.getEnergyAccount();
            account.sendToFlux((IBigNumberEnergyStorage) event.target, Config.rfPerEu);
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public void beforeSphereGeneration(DysonSphereGenerationEvent event) {
        // add returns true only the first time a progress object is seen, so legacy data is
        // imported at most once per progress instance, and before CelestialLifecycle runs on it.
        if (checkedLegacySaves.add(event.progress)) {
            DysonAddonProgressSavedData old = (DysonAddonProgressSavedData) event.world.field_72988_C
                    .func_75742_a(DysonAddonProgressSavedData.class, "dysoncubeproject_addon_progress");
            if (old != null) old.importInto(event.progress);
        }
        // Progress is marked dirty only when the lifecycle step reports a change, so unchanged
        // data is not re-saved.
        if (CelestialLifecycle.beforeSphereGeneration(event)) {
            event.progress.markProgressDirty();
        }
    }

    @SubscribeEvent
    public void onEjectorTick(DysonEjectorTickEvent event) {
        World world = event.world;
        // Skips events with no world, a world that fails the field_72995_K check, or an empty
        // sphere id.
        if (world == null || world.field_72995_K || event.sphereId.isEmpty()) {
            return;
        }
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(world);
        CosmicHeart heart = CosmicHeart.get(world);
        // The redirect is applied to the event before deduplication, so every ejector targeting a
        // sphere is redirected, even one whose settlement is skipped below.
        String sphereId = CelestialLifecycle.redirectLauncher(data, heart, event.sphereId);
        event.redirectTo(sphereId);
        // Trackers are per progress object, so separate saves never share a deduplication set.
        SettlementTick tick = settlements.computeIfAbsent(data, ignored -> new SettlementTick());
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Time comes from dimension 0 when the server has one, otherwise from the event's world.
        // This gives ejectors in different dimensions one shared tick value.
        World overworld = server == null ? null : server.func_71218_a(0);
        long now = (overworld == null ? world : overworld).func_82737_E();
        // A new time value clears the set. Example: two ejectors on sphere "A" at time 500 both
        // reach the next check; the first adds "A" and settles, while the second gets false and
        // returns.
        if (tick.time != now) {
            tick.time = now;
            tick.spheres.clear();
        }
        if (!tick.spheres.add(sphereId)) {
            return;
        }
        // Heart state is captured before settling so the broadcasts below fire only on a
        // transition, not on every tick.
        boolean wasActive = heart.active();
        boolean wasComplete = heart.complete();
        // Samples every 100 ticks, for example at time 1200 but not 1250, and only when logging is
        // enabled in settings and the vmp mod is loaded. start stays 0 when not sampling.
        boolean sample = now % 100L == 0L
                && DysonIntegrationSettings.isPerformanceLoggingEnabled()
                && Loader.isModLoaded("vmp");
        long start = sample ? System.nanoTime() : 0L;
        // A random source is passed only when an online player's id string equals the sphere id.
        // Otherwise settle receives null.
        CelestialLifecycle.settle(data, sphereId, world.field_73012_v, heart,
                hasOnlineSphereOwner(server, sphereId) ? ThreadLocalRandom.current() : null);
        if (sample) {
            FMLLog.info("[VMP] Dyson sphere settlement: %d us, cosmic-heart-complete=%s",
                    (System.nanoTime() - start) / 1_000L, heart.complete());
        }
        // Each message is broadcast to all players once, when the heart goes from inactive to
        // active or from incomplete to complete during this settlement. A null server suppresses
        // both.
        if (server != null && !wasActive && heart.active()) {
            server.func_71203_ab().func_148539_a(new ChatComponentTranslation(
                    "message.dysoncubeproject.cosmic_heart_batch"));
        }
        if (server != null && !wasComplete && heart.complete()) {
            server.func_71203_ab().func_148539_a(new ChatComponentTranslation(
                    "message.dysoncubeproject.cosmic_heart_complete"));
        }
    }

    /**
     * Returns true if any connected player's func_110124_au() string equals sphereId. Returns
     * false when there is no server or no match.
     */
    private static boolean hasOnlineSphereOwner(MinecraftServer server, String sphereId) {
        if (server == null) return false;
        for (Object entry : server.func_71203_ab().field_72404_b) {
            EntityPlayer player = (EntityPlayer) entry;
            if (sphereId.equals(player.func_110124_au().toString())) return true;
        }
        return false;
    }

    /**
     * Builds a CompressedItem with an icon given by name, then defers to the overload that names,
     * registers and adds recipes.
     */
    private static void registerCompression(String name, Item base, String icon,
                                            int beams, int solarSails, String massKg) {
        CompressedItem result = new CompressedItem(beams, solarSails, new BigDecimal(massKg));
        result.func_111206_d(icon);
        registerCompression(name, result, base);
    }

    /**
     * Every compressed item gets a recipe with a null base. A second recipe with the given base is
     * added only when base is non-null, so a missing base still leaves the item registered and
     * craftable through the null-base recipe.
     */
    private static void registerCompression(String name, CompressedItem result, Item base) {
        result.func_77655_b(ID + "." + name);
        GameRegistry.registerItem(result, name);
        if (base != null) {
            GameRegistry.addRecipe(new CompressionRecipe(result, base));
        }
        GameRegistry.addRecipe(new CompressionRecipe(result, null));
    }

    /**
     * time begins at Long.MIN_VALUE so the first settlement for a save always starts with an empty
     * set. spheres lists the ids already settled at that time.
     */
    private static final class SettlementTick {
        long time = Long.MIN_VALUE;
        final Set<String> spheres = new HashSet<>();
    }
}
