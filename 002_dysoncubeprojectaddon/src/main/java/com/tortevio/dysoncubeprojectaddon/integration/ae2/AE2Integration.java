package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.blockentity.crafting.CraftingBlockEntity;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningGridBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The AE2 content of the addon: Dyson cells and patterns, the Dyson crafting and parallel units and
 * the grid nodes of the biological hubs. The mod class calls {@link #register} only when AE2 is
 * loaded, so nothing here is touched without it.
 *
 * <p>Still to join, each when its classes land: the cell items and the cell handler
 * (DysonStorageCellInventory, DysonStorageCellItem); the dedicated pattern item (DysonPatternItem);
 * the pattern encoding terminal part, its menu type and opener (DysonWorkbenchPatterns needs
 * item.CompressedItem, recipe.CompressionRecipe, CompressionPatternDetails); the pattern provider
 * block, block entity and menu (DysonPatternItem, item.CompressedItem); the exact AE terminal part,
 * menu and opener (DysonAETerminalPart); the IO port (DysonIOPortBlockEntity); the compression
 * pattern (CompressionPatternDetails); the batch pattern item (none in the tree); and the machine
 * grid initializer (the hub and port block entities that hold its bridges).
 */
public final class AE2Integration {
    private static final String MODID = "dysoncubeproject_addon";

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);

    /*
     * These name their items by id; the item classes are not in the tree yet, so get() fails until
     * they are registered under these ids.
     */
    public static final RegistryObject<Item> DYSON_STORAGE_CELL = byId("dyson_storage_cell");
    public static final RegistryObject<Item> DYSON_FLUID_STORAGE_CELL = byId("dyson_fluid_storage_cell");
    public static final RegistryObject<Item> DYSON_EXACT_STORAGE_CELL = byId("dyson_exact_storage_cell");
    public static final RegistryObject<Item> DYSON_EXACT_FLUID_STORAGE_CELL =
            byId("dyson_exact_fluid_storage_cell");
    public static final RegistryObject<Item> DYSON_PATTERN = byId("dyson_pattern");
    public static final RegistryObject<Item> DYSON_BATCH_PATTERN = byId("dyson_batch_pattern");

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

    private AE2Integration() {
    }

    /** Adds the registries to the mod bus and the grid factory to common setup. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(AE2Integration::commonSetup);
    }

    /**
     * Biological hubs get an AE2 grid node with no storage of their own (MiningGridBridge allows a
     * null one); the node lets them join a network by cable or wireless link.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> MiningGridBlockEntity.setGridFactory(owner -> new MiningGridBridge(owner, null)));
    }

    private static RegistryObject<Item> byId(String id) {
        return RegistryObject.create(new ResourceLocation(MODID, id), ForgeRegistries.ITEMS);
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
