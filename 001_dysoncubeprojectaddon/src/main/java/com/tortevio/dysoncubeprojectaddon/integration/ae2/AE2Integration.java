/*
 * Wires the addon into Applied Energistics 2: register creates four storage cell items, a cell
 * handler, an external storage adapter, an I/O port, pattern items and two terminals, plus
 * crafting units and a pattern provider when their prerequisites are present, and keeps them in
 * static fields. registerRecipes must run after register, because its recipes read those fields
 * and skip any recipe whose inputs are absent. The window methods turn a GUI id and a block
 * position into a server container or a client screen, and both sides of the exact terminal build
 * their container through one shared lookup. cleanFluidCell gates the recipe that upgrades a fluid
 * cell.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.storage.ICellInventory;
import appeng.api.storage.ICellInventoryHandler;
import appeng.api.storage.data.IAEFluidStack;
import appeng.util.item.AEFluidStackType;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingHubTile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigInteger;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.oredict.RecipeSorter;
import net.minecraftforge.oredict.ShapedOreRecipe;

/**
 * Static-only holder; every member is static and the constructor is private.
 */
public final class AE2Integration {
    /**
     * One handler instance, handed to the AE cell registry once in register.
     */
    private static final DysonCellHandler HANDLER = new DysonCellHandler();
    /**
     * These four cell fields stay null until register runs, and registerRecipes reads them.
     */
    private static DysonCellItem itemBulk;
    private static DysonCellItem fluidBulk;
    private static DysonCellItem itemExact;
    private static DysonCellItem fluidExact;
    private static DysonIOPortBlock ioPort;
    private static DysonPatternItem compressionPattern;
    private static DysonPatternEncodingTerminal.TerminalItem patternTerminal;
    private static DysonPatternProviderBlock patternProvider;
    private static DysonAETerminal.TerminalItem exactTerminal;
    private static DysonCraftingUnitBlock craftingUnit;
    private static DysonCraftingUnitBlock parallelUnit;
    public static final int PROVIDER_GUI_ID = 5;

    private AE2Integration() {
    }

    /**
     * These four factories return the AE2-aware subclasses while typing them as the base hub
     * tiles, so callers that only know the base types still get the integration behaviour.
     */
    public static Class<? extends OreProcessingHubTile> processingTileClass() {
        return AE2OreProcessingHubTile.class;
    }

    public static Class<? extends CosmicMiningHubTile> miningTileClass() {
        return AE2MiningHubTile.class;
    }

    public static CosmicMiningHubTile newMiningTile() {
        return new AE2MiningHubTile();
    }

    public static OreProcessingHubTile newProcessingTile() {
        return new AE2OreProcessingHubTile();
    }

    public static void register() {
        // The arguments are (id, fluid, bulk): the two bulk cells pass true for bulk and the two
        // exact cells pass false.
        itemBulk = register("dyson_storage_cell", false, true);
        fluidBulk = register("dyson_fluid_storage_cell", true, true);
        itemExact = register("dyson_exact_storage_cell", false, false);
        fluidExact = register("dyson_exact_fluid_storage_cell", true, false);
        // The cell handler and the external storage adapter are registered with AE itself, not
        // with the game registry.
        AEApi.instance().registries().cell().addCellHandler(HANDLER);
        AEApi.instance().registries().externalStorage().addExternalStorageInterface(new MiningPortStorage());
        ioPort = new DysonIOPortBlock();
        GameRegistry.registerBlock(ioPort, "dyson_io_port");
        GameRegistry.registerTileEntity(DysonIOPortTile.class, "dysoncubeproject_addon:dyson_io_port");
        compressionPattern = new DysonPatternItem("ae2_compression_pattern", true);
        // The dedicated pattern is kept only as a local; it reaches the encoding terminal through
        // its constructor.
        DysonPatternItem dedicatedPattern = new DysonPatternItem("dyson_pattern", false);
        GameRegistry.registerItem(compressionPattern, "ae2_compression_pattern");
        GameRegistry.registerItem(dedicatedPattern, "dyson_pattern");
        patternTerminal = new DysonPatternEncodingTerminal.TerminalItem(dedicatedPattern);
        GameRegistry.registerItem(patternTerminal, "dyson_pattern_encoding_terminal");
        exactTerminal = new DysonAETerminal.TerminalItem();
        GameRegistry.registerItem(exactTerminal, "dyson_ae_terminal");
        // The crafting units exist only when AE's own crafting unit block is present; otherwise
        // craftingUnit stays null and registerRecipes skips their recipes.
        if (AEApi.instance().definitions().blocks().craftingUnit().maybeBlock().isPresent()) {
            craftingUnit = new DysonCraftingUnitBlock(false);
            parallelUnit = new DysonCraftingUnitBlock(true);
            GameRegistry.registerBlock(craftingUnit, "dyson_crafting_unit");
            GameRegistry.registerBlock(parallelUnit, "dyson_parallel_unit");
            GameRegistry.registerTileEntity(DysonCraftingUnitTile.class, "dysoncubeproject_addon:dyson_crafting_unit");
            GameRegistry.registerTileEntity(DysonParallelUnitTile.class, "dysoncubeproject_addon:dyson_parallel_unit");
        }
        // The pattern provider is only registered when a mixin library is loaded.
        if (Loader.isModLoaded("unimixins") || Loader.isModLoaded("gtnhmixins")) {
            // When neither mod is loaded, patternProvider stays null and registerRecipes skips its
            // recipe.
            patternProvider = new DysonPatternProviderBlock();
            GameRegistry.registerBlock(patternProvider, "dyson_pattern_provider");
            GameRegistry.registerTileEntity(
                    DysonPatternProviderTile.class,
                    "dysoncubeproject_addon:dyson_pattern_provider"
            );
        }
    }

    /** The provider's menu, or null when no provider is here or it can't be opened. */
    public static Object serverProviderWindow(EntityPlayer player, World world, int x, int y, int z) {
        // A missing tile or any other tile type fails the instanceof test and returns null. When
        // it passes, the pattern binds the tile for the canOpen check, which is given no
        // particular side.
        TileEntity target = world.func_147438_o(x, y, z);
        if (!(target instanceof DysonPatternProviderTile tile)) return null;
        return DysonPatternProviderBlock.canOpen(tile, player, ForgeDirection.UNKNOWN)
                ? new DysonPatternProviderContainer(player.field_71071_by, tile) : null;
    }

    /**
     * Six ids are accepted, from GUI_BASE to GUI_BASE + 5. For example, GUI_BASE + 2 passes, while
     * GUI_BASE + 6 and GUI_BASE - 1 do not.
     */
    public static boolean isExactTerminalWindow(int id) {
        return id >= DysonAETerminal.GUI_BASE && id < DysonAETerminal.GUI_BASE + 6;
    }

    /**
     * The server and client paths share this lookup, so both sides resolve the same terminal from
     * the same id.
     */
    private static DysonAETerminalContainer exactTerminalMenu(
        int id, EntityPlayer p, World w, int x, int y, int z
    ) {
        // If this check on the position fails, the method stops before reading the tile.
        if (!w.func_72899_e(x, y, z)) return null;
        var te = w.func_147438_o(x, y, z);
        // The offset from GUI_BASE is the side index. For example, id GUI_BASE + 3 gives
        // getOrientation(3).
        ForgeDirection side = ForgeDirection.getOrientation(id - DysonAETerminal.GUI_BASE);
        // find returns null when no terminal is reachable, and the window then returns null.
        var term = DysonAETerminal.find(p, te, side);
        return term == null
                ? null : new DysonAETerminalContainer(p.field_71071_by, term, te, side);
    }

    public static Object serverExactTerminalWindow(int id, EntityPlayer p,
        World w, int x, int y, int z
    ) {
        // On the server, the window object is the container itself.
        return exactTerminalMenu(id, p, w, x, y, z);
    }

    @SideOnly(Side.CLIENT)
    public static Object clientExactTerminalWindow(int id, EntityPlayer p,
        World w, int x, int y, int z
    ) {
        // The client rebuilds the same container and wraps it in a screen, taking the terminal
        // from the container's target.
        var menu = exactTerminalMenu(id, p, w, x, y, z);
        return menu == null ? null
                : new ClientDysonAETerminalGui(
                        (DysonAETerminal) menu.getTarget(), menu);
    }

    @SideOnly(Side.CLIENT)
    public static Object clientProviderWindow(EntityPlayer player, World world, int x, int y, int z) {
        // Unlike the server path, this does not call canOpen; the screen is built whenever the
        // tile is a provider.
        TileEntity target = world.func_147438_o(x, y, z);
        return target instanceof DysonPatternProviderTile tile
                ? new ClientDysonPatternProviderGui(new DysonPatternProviderContainer(player.field_71071_by, tile))
                : null;
    }

    /**
     * Creates a cell item and registers it under the same string it was constructed with.
     */
    private static DysonCellItem register(String id, boolean fluid, boolean bulk) {
        DysonCellItem item = new DysonCellItem(id, fluid, bulk);
        GameRegistry.registerItem(item, id);
        return item;
    }

    public static void registerRecipes() {
        // The compressed gold block is the shared frame ingredient for the cell, I/O port and
        // crafting unit recipes.
        net.minecraft.item.Item gold =
                GameRegistry.findItem("dysoncubeproject_addon", "compressed_gold_block");
        // The custom recipe class is registered with the sorter before any instance is added, and
        // it is ordered after the shaped ore recipes.
        RecipeSorter.register(
                "dysoncubeproject_addon:dyson_cell_upgrade", DysonCellRecipe.class,
                RecipeSorter.Category.SHAPED, "after:forge:shapedore");
        // This upgrade is added only if AE provides the 256k item cell part. Inputs are matched by
        // AE's isSameAs rather than by stack equality.
        ItemStack item256k = AEApi.instance().definitions().materials().cell256kPart().maybeStack(1).orNull();
        if (item256k != null) GameRegistry.addRecipe(new DysonCellRecipe(
                gold, item256k,
                AEApi.instance().definitions().materials().cell256kPart()::isSameAs,
                itemBulk, false));
        // The chain is bulk item cell to exact item cell. Matching is by item only, so any stack
        // of itemBulk qualifies.
        GameRegistry.addRecipe(new DysonCellRecipe(
                gold, new ItemStack(itemBulk), s -> s.func_77973_b() == itemBulk, itemExact, true));
        net.minecraft.item.Item fluid256k = GameRegistry.findItem("ae2fc", "fluid_storage256");
        // The fluid upgrade exists only if that item is found, and it accepts only cells that pass
        // cleanFluidCell.
        if (fluid256k != null) GameRegistry.addRecipe(new DysonCellRecipe(
                gold, new ItemStack(fluid256k),
                s -> s.func_77973_b() == fluid256k && cleanFluidCell(s),
                fluidBulk, true));
        GameRegistry.addRecipe(new DysonCellRecipe(
                gold, new ItemStack(fluidBulk),
                s -> s.func_77973_b() == fluidBulk,
                fluidExact, true));
        // The shared engineering processor is also needed by the terminal and crafting recipes
        // below.
        ItemStack ordinaryPort = AEApi.instance().definitions().blocks().iOPort().maybeStack(1).orNull();
        ItemStack processor = AEApi.instance().definitions().materials().engProcessor().maybeStack(1).orNull();
        if (ordinaryPort != null && processor != null) {
            // Gold fills the corners, processors fill the edges, and the plain I/O port sits in
            // the centre.
            GameRegistry.addRecipe(new ItemStack(ioPort),
                    "GPG", "PIP", "GPG",
                    'G', gold, 'P', processor, 'I', ordinaryPort);
        }
        ItemStack nativeTerminal = AEApi.instance().definitions().parts().patternTerminal().maybeStack(1).orNull();
        if (nativeTerminal != null && processor != null) {
            GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(patternTerminal),
                    "DCD", "STS", "DCD",
                    'D', "gemDiamond", 'C', processor,
                    'S', DysonCubeProject.SOLAR_SAIL, 'T', nativeTerminal));
        }
        ItemStack nativeInterface = AEApi.instance().definitions().blocks().iface().maybeStack(1).orNull();
        ItemStack calculation = AEApi.instance().definitions().materials().calcProcessor().maybeStack(1).orNull();
        // A non-null craftingUnit means register also created parallelUnit, so both recipes live
        // under this guard. Each recipe has its own extra ingredient check.
        if (craftingUnit != null && processor != null && calculation != null) {
            ItemStack nativeUnit = AEApi.instance().definitions()
                    .blocks().craftingUnit().maybeStack(1).orNull();
            ItemStack accelerator = AEApi.instance().definitions()
                    .blocks().craftingAccelerator().maybeStack(1).orNull();
            net.minecraft.item.Item beam =
                    GameRegistry.findItem("dysoncubeproject_addon", "compressed_beam");
            if (nativeUnit != null && gold != null) GameRegistry.addRecipe(new ItemStack(craftingUnit),
                    "GCG", "GUP", "GCG",
                    'G', gold, 'C', calculation, 'U', nativeUnit, 'P', processor);
            if (accelerator != null && beam != null) GameRegistry.addRecipe(
                    new ItemStack(parallelUnit),
                    "BCB",
                    "BAP",
                    "BCB",
                    'B',
                    beam,
                    'C',
                    calculation,
                    'A',
                    accelerator,
                    'P',
                    processor
            );
        }
        ItemStack meTerminal = AEApi.instance().definitions().parts().terminal().maybeStack(1).orNull();
        net.minecraft.item.Item itemPort =
                GameRegistry.findItem("dysoncubeproject_addon", "mining_item_output_port");
        net.minecraft.item.Item fluidPort =
                GameRegistry.findItem("dysoncubeproject_addon", "mining_fluid_output_port");
        // The exact terminal needs both mining output ports together with the ME terminal and the
        // calculation processor.
        if (calculation != null && meTerminal != null && itemPort != null && fluidPort != null) {
            GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(exactTerminal),
                    "DCD", "ITF", "DCD",
                    'D', "gemDiamond", 'C', calculation,
                    'I', itemPort, 'T', meTerminal, 'F', fluidPort));
        }
        // patternProvider is non-null only when register found a mixin library.
        if (patternProvider != null && nativeInterface != null && calculation != null) {
            GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(patternProvider),
                    "CDC", "SPS", "CDC",
                    'C', calculation, 'D', "gemDiamond",
                    'S', DysonCubeProject.SOLAR_SAIL, 'P', nativeInterface));
        }
        net.minecraft.item.Item compressedSail =
                GameRegistry.findItem("dysoncubeproject_addon", "compressed_sail");
        // This recipe is added only if the compressed sail exists and AE provides a blank pattern.
        if (compressedSail != null && AEApi.instance().definitions()
                .materials().blankPattern().maybeStack(1).isPresent()) {
            RecipeSorter.register(
                    "dysoncubeproject_addon:ae2_compression_pattern",
                    DysonCompressionPatternRecipe.class,
                    RecipeSorter.Category.SHAPELESS,
                    "after:minecraft:shapeless");
            // The sample is a compressed sail at level one, built through
            // CompressedItem.withLevel.
            ItemStack sample =
                    CompressedItem.withLevel(new ItemStack(compressedSail), BigInteger.ONE);
            DysonCompressionPatternRecipe recipe =
                    new DysonCompressionPatternRecipe(
                            compressionPattern,
                            AEApi.instance().definitions().materials().blankPattern()::isSameAs,
                            sample);
            GameRegistry.addRecipe(recipe);
            // Besides being a recipe, the object is put on the FML event bus so it receives events
            // there.
            FMLCommonHandler.instance().bus().register(recipe);
        }
    }

    /** True only for an empty fluid cell with no upgrades and no configured
     * partition. */
    static boolean cleanFluidCell(ItemStack input) {
        // Queries AE's cell registry for a fluid-typed inventory of the stack, passing a null
        // second argument.
        var probe = AEApi.instance().registries().cell().getCellInventory(
                input.func_77946_l(), null, AEFluidStackType.FLUID_STACK_TYPE);
        // Anything that is not a cell inventory handler is treated as not clean.
        if (!(probe instanceof ICellInventoryHandler<?>)) return false;
        var fluids = (ICellInventoryHandler<IAEFluidStack>) probe;
        ICellInventory<IAEFluidStack> cell = fluids.getCellInv();
        // Three signals must all be zero: stored types, stored count, and the number of fluids the
        // handler lists. A missing cell inventory also fails.
        if (cell == null
                || cell.getStoredItemTypes() != 0
                || cell.getStoredItemCount() != 0
                || fluids.getAvailableItems(
                        AEFluidStackType.FLUID_STACK_TYPE.createPrimitiveList(),
                        0).size() != 0) return false;
        IInventory upgrades = cell.getUpgradesInventory();
        // A null upgrade inventory counts as having no upgrades. Otherwise every slot index must
        // hold null.
        if (upgrades != null) for (int i = 0; i < upgrades.func_70302_i_(); i++) {
            if (upgrades.func_70301_a(i) != null) return false;
        }
        // Any non-null config slot means a partition is set, and that rejects the cell.
        for (int i = 0; i < cell.getConfigAEInventory().getSizeInventory(); i++)
            if (cell.getConfigAEInventory().getAEStackInSlot(i) != null) return false;
        return true;
    }
}
