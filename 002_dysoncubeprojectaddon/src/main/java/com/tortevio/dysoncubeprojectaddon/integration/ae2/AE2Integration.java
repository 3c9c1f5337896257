package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageCells;
import appeng.block.storage.IOPortBlock;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.capabilities.Capabilities;
import appeng.crafting.pattern.EncodedPatternItem;
import appeng.items.parts.PartItem;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.DysonAETerminalScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.AE2GridBridgeLifecycle;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.AE2GridNodeBridge;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningFluidOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningGridBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningItemOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The AE2 content of the addon: Dyson cells and patterns, the Dyson crafting and parallel units and
 * the grid nodes of the hubs and mining output ports. The mod class calls {@link #register} only
 * when AE2 is loaded, so nothing here is touched without it.
 */
public final class AE2Integration {
    private static final String MODID = "dysoncubeproject_addon";

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);
    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, MODID);

    /** Reads the four Dyson cell recipes ("dysoncubeproject_addon:dyson_cell"). */
    public static final RegistryObject<RecipeSerializer<DysonCellRecipe>> DYSON_CELL_SERIALIZER =
            RECIPE_SERIALIZERS.register("dyson_cell", DysonCellRecipe.Serializer::new);
    /** Reads the compression pattern recipe ("dysoncubeproject_addon:compression_pattern"). */
    public static final RegistryObject<RecipeSerializer<CompressionPatternRecipe>> COMPRESSION_PATTERN_SERIALIZER =
            RECIPE_SERIALIZERS.register("compression_pattern", CompressionPatternRecipe.Serializer::new);

    /** The bulk cells (port only) and the exact cells, each for items or fluids. */
    public static final RegistryObject<Item> DYSON_STORAGE_CELL = ITEMS.register("dyson_storage_cell",
            () -> new DysonBulkStorageCellItem(new Item.Properties()));
    public static final RegistryObject<Item> DYSON_FLUID_STORAGE_CELL = ITEMS.register("dyson_fluid_storage_cell",
            () -> new DysonBulkFluidStorageCellItem(new Item.Properties()));
    public static final RegistryObject<Item> DYSON_EXACT_STORAGE_CELL = ITEMS.register("dyson_exact_storage_cell",
            () -> new DysonStorageCellItem(new Item.Properties(), DysonStorageCellInventory.Kind.ITEM));
    public static final RegistryObject<Item> DYSON_EXACT_FLUID_STORAGE_CELL = ITEMS.register(
            "dyson_exact_fluid_storage_cell",
            () -> new DysonStorageCellItem(new Item.Properties(), DysonStorageCellInventory.Kind.FLUID));
    /** The dedicated pattern: a recipe proof only the Dyson pattern provider holds. */
    public static final RegistryObject<Item> DYSON_PATTERN = ITEMS.register("dyson_pattern",
            () -> new DysonPatternItem(new Item.Properties()));
    /** A single-stack pattern whose tag holds one batch's inputs and output (DysonBatchPatternDetails). */
    public static final RegistryObject<Item> DYSON_BATCH_PATTERN = ITEMS.register("dyson_batch_pattern",
            () -> new EncodedPatternItem(new Item.Properties().m_41487_(1)) {
                @Override
                public IPatternDetails decode(AEItemKey what, Level level) {
                    return DysonBatchPatternDetails.decode(what, level);
                }
            });
    /** An AE2 pattern that compresses nine items of one level into the next. */
    public static final RegistryObject<Item> COMPRESSION_PATTERN = ITEMS.register("compression_pattern",
            () -> new CompressionPatternItem(new Item.Properties()));

    public static final RegistryObject<MenuType<DysonAETerminalMenu>> DYSON_AE_TERMINAL_MENU =
            MENUS.register("dyson_ae_terminal", DysonAETerminalMenus::createMenuType);
    public static final RegistryObject<MenuType<DysonPatternEncodingMenu>> DYSON_PATTERN_ENCODING_MENU =
            MENUS.register("dyson_pattern_encoding_terminal", DysonPatternEncodingMenus::createMenuType);
    public static final RegistryObject<MenuType<DysonPatternProviderMenu>> DYSON_PATTERN_PROVIDER_MENU =
            MENUS.register("dyson_pattern_provider", DysonPatternProviderMenu::createMenuType);

    /** The two terminals are cable bus parts; their items make them. */
    private static final RegistryObject<Item> AE_TERMINAL_ITEM = ITEMS.register("dyson_ae_terminal",
            () -> new PartItem<>(new Item.Properties(), DysonAETerminalPart.class, DysonAETerminalPart::new));
    private static final RegistryObject<Item> PATTERN_ENCODING_TERMINAL_ITEM = ITEMS.register(
            "dyson_pattern_encoding_terminal", () -> new PartItem<>(new Item.Properties(),
                    DysonPatternEncodingTerminalPart.class, DysonPatternEncodingTerminalPart::new));

    /** The pattern provider with 32,768 slots for Dyson patterns, and its block item. */
    private static final RegistryObject<DysonPatternProviderBlock> PATTERN_PROVIDER = BLOCKS.register(
            "dyson_pattern_provider", DysonPatternProviderBlock::new);
    private static final RegistryObject<Item> PATTERN_PROVIDER_ITEM = ITEMS.register("dyson_pattern_provider",
            () -> new BlockItem(PATTERN_PROVIDER.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<DysonPatternProviderBlockEntity>> DYSON_PATTERN_PROVIDER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("dyson_pattern_provider", AE2Integration::patternProviderType);

    /*
     * The unit ids are the ones CraftingCPUClusterMixin looks for. Each unit type reads its item
     * only when asked, so the block may be made before the item.
     */
    private static final RegistryObject<DysonCraftingUnitBlock> CRAFTING_UNIT = BLOCKS.register(
            "dyson_crafting_unit", () -> new DysonCraftingUnitBlock(new DysonCraftingUnitType(
                    () -> AE2Integration.CRAFTING_UNIT_ITEM.get(), DysonCraftingUnitType.Capability.CRAFTING)));
    private static final RegistryObject<DysonCraftingUnitBlock> PARALLEL_UNIT = BLOCKS.register(
            "dyson_parallel_unit", () -> new DysonCraftingUnitBlock(new DysonCraftingUnitType(
                    () -> AE2Integration.PARALLEL_UNIT_ITEM.get(), DysonCraftingUnitType.Capability.PARALLEL)));
    private static final RegistryObject<Item> CRAFTING_UNIT_ITEM = ITEMS.register("dyson_crafting_unit",
            () -> new DysonCraftingUnitItem(CRAFTING_UNIT.get(), new Item.Properties(),
                    DysonCraftingUnitType.Capability.CRAFTING));
    private static final RegistryObject<Item> PARALLEL_UNIT_ITEM = ITEMS.register("dyson_parallel_unit",
            () -> new DysonCraftingUnitItem(PARALLEL_UNIT.get(), new Item.Properties(),
                    DysonCraftingUnitType.Capability.PARALLEL));
    /** Both units are AE2 crafting blocks, so they share AE2's crafting block entity. */
    private static final RegistryObject<BlockEntityType<CraftingBlockEntity>> CRAFTING_UNIT_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("dyson_crafting_unit", AE2Integration::craftingUnitType);

    /** The Dyson IO port: AE2's IO port block bound to the Dyson port block entity. */
    private static final RegistryObject<IOPortBlock> IO_PORT = BLOCKS.register("dyson_io_port", IOPortBlock::new);
    private static final RegistryObject<Item> IO_PORT_ITEM = ITEMS.register("dyson_io_port",
            () -> new BlockItem(IO_PORT.get(), new Item.Properties()));
    private static final RegistryObject<BlockEntityType<DysonIOPortBlockEntity>> IO_PORT_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("dyson_io_port", AE2Integration::ioPortType);

    private AE2Integration() {
    }

    /** Adds the registries to the mod bus and the grid factory to common setup. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        modBus.addListener(AE2Integration::commonSetup);
        MinecraftForge.EVENT_BUS.addGenericListener(BlockEntity.class, AE2Integration::exposeGridNodes);
        // The menus' screens exist on the client only.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(DysonAETerminalScreen::registerScreens));
    }

    /**
     * Each hub gets an AE2 grid node, which lets it join a network by cable or wireless link: the
     * cosmic mining hub's mounts no storage (MiningGridBridge allows a null one; its output is mounted
     * by its ports), the ore processing hub's mounts its products, and the other machines (the
     * biological hubs) get a plain machine node.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> MiningGridBlockEntity.setGridFactory(owner -> owner instanceof OreProcessingHubBlockEntity hub
                ? new OreProcessingGridBridge(hub, MiningPortMEStorage.products(hub), hub.m_58900_().m_60734_())
                : owner instanceof CosmicMiningHubBlockEntity ? new MiningGridBridge(owner, null)
                : new AE2MachineGridBridge(owner, owner.m_58900_().m_60734_())));
        // Item and fluid output ports get, once, a node that mounts the mined items or fluids of the
        // hub their cluster reaches.
        event.enqueueWork(() -> AE2GridBridgeLifecycle.registerInitializer(owner -> {
            if (owner instanceof MiningItemOutputPortBlockEntity port && port.gridBridge() == null) {
                port.attachGridBridge(new MiningOutputPortGridBridge(port, MiningPortMEStorage.minedOutput(port,
                        port::findHub, DysonStorageCellInventory.Kind.ITEM), port.m_58900_().m_60734_()));
            } else if (owner instanceof MiningFluidOutputPortBlockEntity port && port.gridBridge() == null) {
                port.attachGridBridge(new MiningOutputPortGridBridge(port, MiningPortMEStorage.minedOutput(port,
                        port::findHub, DysonStorageCellInventory.Kind.FLUID), port.m_58900_().m_60734_()));
            }
        }));
        // AE2 opens the Dyson terminal and encoding terminal menus by locator through these.
        event.enqueueWork(DysonAETerminalMenus::registerOpener);
        event.enqueueWork(DysonPatternEncodingMenus::registerOpener);
        // Drives and IO ports open the four Dyson cells through this handler.
        event.enqueueWork(() -> StorageCells.addCellHandler(DysonStorageCellHandler.INSTANCE));
        // The cosmic mining hub exports its output and binds its rules to cells through this, and the
        // biological hubs export theirs every 20th cycle.
        event.enqueueWork(() -> CosmicMiningHubBlockEntity.setAE2Handler(new MiningHubAE2Handler()));
        event.enqueueWork(() -> BiologicalCatchHubBlockEntity.setAE2OutputHandler(
                BiologicalAE2WirelessOutput::pushCapture, BiologicalAE2WirelessOutput::isConnected));
        event.enqueueWork(() -> BiologicalProcessingHubBlockEntity.setAE2OutputHandler(
                BiologicalAE2WirelessOutput::pushProcessed, BiologicalAE2WirelessOutput::isConnected));
        // The ore processing hub reads an inserted Dyson cell as measured input through this.
        event.enqueueWork(() -> OreProcessingHubBlockEntity.setProcessingCellInputs(DysonOreProcessingCellInput::open));
    }

    /**
     * A hub's or output port's AE2 node sits in its bridge, so the block entity offers the bridge as
     * its in-world node host: AE2 connects cables to it and wireless links find it.
     */
    private static void exposeGridNodes(AttachCapabilitiesEvent<BlockEntity> event) {
        BlockEntity owner = event.getObject();
        Supplier<Object> bridge = owner instanceof MiningGridBlockEntity machine ? machine::gridBridge
                : owner instanceof MiningItemOutputPortBlockEntity port ? port::gridBridge
                : owner instanceof MiningFluidOutputPortBlockEntity port ? port::gridBridge : null;
        if (bridge == null) return;
        event.addCapability(new ResourceLocation(MODID, "grid_node_host"), new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
                Object current = bridge.get();
                Object host = current instanceof AE2GridNodeBridge node ? node.capability() : current;
                return capability == Capabilities.IN_WORLD_GRID_NODE_HOST && host instanceof IInWorldGridNodeHost nodeHost
                        ? LazyOptional.of(() -> nodeHost).cast() : LazyOptional.empty();
            }
        });
    }

    /** Builds the provider block entity type and binds it to its block (no tickers, as in AE2). */
    private static BlockEntityType<DysonPatternProviderBlockEntity> patternProviderType() {
        DysonPatternProviderBlock block = PATTERN_PROVIDER.get();
        BlockEntityType<DysonPatternProviderBlockEntity> type =
                BlockEntityType.Builder.<DysonPatternProviderBlockEntity>m_155273_(DysonPatternProviderBlockEntity::new, block)
                        .m_58966_(null);
        block.setBlockEntity(DysonPatternProviderBlockEntity.class, type, null, null);
        return type;
    }

    /** Builds the IO port block entity type and binds it to the port block (the grid ticks it, as in AE2). */
    private static BlockEntityType<DysonIOPortBlockEntity> ioPortType() {
        IOPortBlock block = IO_PORT.get();
        BlockEntityType<DysonIOPortBlockEntity> type = BlockEntityType.Builder.<DysonIOPortBlockEntity>m_155273_(
                (pos, state) -> new DysonIOPortBlockEntity(IO_PORT_BLOCK_ENTITY.get(), pos, state), block).m_58966_(null);
        block.setBlockEntity(DysonIOPortBlockEntity.class, type, null, null);
        return type;
    }

    /** Builds the unit block entity type and binds it to both unit blocks (no tickers, as in AE2). */
    private static BlockEntityType<CraftingBlockEntity> craftingUnitType() {
        DysonCraftingUnitBlock crafting = CRAFTING_UNIT.get();
        DysonCraftingUnitBlock parallel = PARALLEL_UNIT.get();
        BlockEntityType<CraftingBlockEntity> type = BlockEntityType.Builder.<CraftingBlockEntity>m_155273_(
                (pos, state) -> new CraftingBlockEntity(CRAFTING_UNIT_BLOCK_ENTITY.get(), pos, state),
                crafting, parallel).m_58966_(null);
        crafting.setBlockEntity(CraftingBlockEntity.class, type, null, null);
        parallel.setBlockEntity(CraftingBlockEntity.class, type, null, null);
        return type;
    }
}
