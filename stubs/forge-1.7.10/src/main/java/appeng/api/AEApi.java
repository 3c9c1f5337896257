// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.google.common.base.Optional;

import appeng.api.definitions.IBlockDefinition;
import appeng.api.definitions.IItemDefinition;
import appeng.api.exceptions.FailedConnection;
import appeng.api.features.IPlayerRegistry;
import appeng.api.networking.IGridBlock;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPartHelper;
import appeng.api.parts.IPartHost;
import appeng.api.storage.ICellHandler;
import appeng.api.storage.ICellRegistry;
import appeng.api.storage.IExternalStorageHandler;
import appeng.api.storage.IExternalStorageRegistry;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.block.crafting.BlockCraftingUnit;
import appeng.block.misc.BlockInterface;
import appeng.block.storage.BlockIOPort;
import appeng.items.materials.ItemMultiMaterial;
import appeng.items.misc.ItemEncodedPattern;
import appeng.items.parts.ItemMultiPart;
import appeng.items.storage.ItemBasicStorageCell;
import appeng.me.GridNode;
import appeng.me.storage.BasicCellHandler;
import appeng.tile.crafting.TileCraftingStorageTile;
import appeng.tile.crafting.TileCraftingTile;
import appeng.tile.misc.TileInterface;
import appeng.tile.networking.TileCableBus;
import appeng.tile.storage.TileChest;
import appeng.tile.storage.TileDrive;
import appeng.tile.storage.TileIOPort;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;
import appeng.util.item.StackList;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * AE2's API entry point. Its registries start with AE2's own cell handler (for its item storage cells); its
 * definitions are AE2's items and blocks, made and registered as "appliedenergistics2:..." the first time
 * definitions() is called.
 */
public final class AEApi {
    private static final AEApi INSTANCE = new AEApi();

    private final Registries registries = new Registries();
    private final Storage storage = new Storage();
    private Definitions definitions;

    private AEApi() {}

    public static AEApi instance() {
        return INSTANCE;
    }

    public Registries registries() {
        return registries;
    }

    public synchronized Definitions definitions() {
        if (definitions == null) definitions = new Definitions();
        return definitions;
    }

    public Storage storage() {
        return storage;
    }

    public IPartHelper partHelper() {
        return AEApi::placeBus;
    }

    /** A new node for the block, alone in a new grid (world nodes join their neighbours on the next grid update). */
    public IGridNode createGridNode(IGridBlock block) {
        return new GridNode(block);
    }

    /** Links two nodes without a direction (as a wireless link), merging their grids. */
    public IGridConnection createGridConnection(IGridNode a, IGridNode b) throws FailedConnection {
        if (!(a instanceof GridNode first) || !(b instanceof GridNode second)) {
            throw new FailedConnection("Not grid nodes of this API");
        }
        return GridNode.connect(first, second, ForgeDirection.UNKNOWN);
    }

    /**
     * Only bus placement is provided here. A part is added only to a part host already at the
     * clicked position, or to one on the adjacent block in the clicked direction, and false is
     * returned when neither takes it. AE2's helper instead places a new cable bus in an empty
     * adjacent space and returns true.
     */
    private static boolean placeBus(ItemStack is, int x, int y, int z, int side, EntityPlayer player, World world) {
        ForgeDirection face = ForgeDirection.getOrientation(side);
        if (world.func_147438_o(x, y, z) instanceof IPartHost host && host.addPart(is, face, player) != null) {
            return true;
        }
        TileEntity next = world.func_147438_o(x + face.offsetX, y + face.offsetY, z + face.offsetZ);
        return next instanceof IPartHost host && host.addPart(is, face.getOpposite(), player) != null;
    }

    public static final class Registries {
        private final CellRegistry cells = new CellRegistry();
        private final ExternalStorageRegistry external = new ExternalStorageRegistry();
        private final PlayerRegistry players = new PlayerRegistry();

        public ICellRegistry cell() { return cells; }

        public IExternalStorageRegistry externalStorage() { return external; }

        public IPlayerRegistry players() { return players; }
    }

    private static final class CellRegistry implements ICellRegistry {
        private final List<ICellHandler> handlers = new ArrayList<>(List.of(new BasicCellHandler()));

        @Override public void addCellHandler(ICellHandler handler) {
            if (handler != null) handlers.add(handler);
        }

        @Override public ICellHandler getHandler(ItemStack is) {
            if (is == null) return null;
            for (ICellHandler handler : handlers) {
                if (handler.isCell(is)) return handler;
            }
            return null;
        }

        @Override public IMEInventoryHandler<?> getCellInventory(ItemStack is, ISaveProvider container,
                IAEStackType<?> type) {
            ICellHandler handler = getHandler(is);
            return handler == null ? null : handler.getCellInventory(is, container, type);
        }
    }

    private static final class ExternalStorageRegistry implements IExternalStorageRegistry {
        private final List<IExternalStorageHandler> handlers = new ArrayList<>();

        @Override public void addExternalStorageInterface(IExternalStorageHandler handler) {
            if (handler != null) handlers.add(handler);
        }

        @Override public IExternalStorageHandler getHandler(TileEntity te, ForgeDirection opposite,
                IAEStackType<?> type, BaseActionSource mySrc) {
            for (IExternalStorageHandler handler : handlers) {
                if (handler.canHandle(te, opposite, type, mySrc)) return handler;
            }
            return null;
        }
    }

    private static final class PlayerRegistry implements IPlayerRegistry {
        private final Map<UUID, Integer> ids = new HashMap<>();

        /**
         * Ids here live only in this map. They count from 0 in first-come order, so a player's id
         * can change between runs. AE2 keeps the player-to-id mapping in its world data instead,
         * so a player keeps the same id across restarts.
         */
        @Override public synchronized int getID(EntityPlayer player) {
            if (player == null || player.func_110124_au() == null) return -1;
            return ids.computeIfAbsent(player.func_110124_au(), uuid -> ids.size());
        }
    }

    /** Makes AE stacks and lists. */
    public static final class Storage {
        public IAEItemStack createItemStack(ItemStack is) {
            return AEItemStack.create(is);
        }

        public IAEFluidStack createFluidStack(FluidStack fs) {
            return AEFluidStack.create(fs);
        }

        /** A list that may hold items and fluids together. */
        @SuppressWarnings("rawtypes")
        public IItemList createAEStackList() {
            return new StackList();
        }
    }

    /** An item (with a damage value) standing for one AE2 thing. */
    private static class ItemDef implements IItemDefinition {
        private final Supplier<Item> item;
        private final int damage;

        ItemDef(Supplier<Item> item, int damage) {
            this.item = item;
            this.damage = damage;
        }

        @Override public Optional<ItemStack> maybeStack(int stackSize) {
            Item it = item.get();
            return it == null ? Optional.<ItemStack>absent() : Optional.of(new ItemStack(it, stackSize, damage));
        }

        @Override public boolean isSameAs(ItemStack comparableStack) {
            return comparableStack != null && item.get() != null && comparableStack.func_77973_b() == item.get()
                    && comparableStack.func_77960_j() == damage;
        }
    }

    private static final class BlockDef extends ItemDef implements IBlockDefinition {
        private final Block block;

        BlockDef(Block block, int meta) {
            super(() -> Item.func_150898_a(block), meta);
            this.block = block;
        }

        @Override public Optional<Block> maybeBlock() {
            return Optional.of(block);
        }
    }

    private static <T extends Item> T register(T item, String name) {
        String active = Loader.activeModId;
        Loader.activeModId = "appliedenergistics2";
        try {
            GameRegistry.registerItem(item, name);
        } finally {
            Loader.activeModId = active;
        }
        return item;
    }

    private static <T extends Block> T register(T block, String name) {
        String active = Loader.activeModId;
        Loader.activeModId = "appliedenergistics2";
        try {
            GameRegistry.registerBlock(block, name);
        } finally {
            Loader.activeModId = active;
        }
        return block;
    }

    /** AE2's items and blocks. */
    public static final class Definitions {
        private final Items items;
        private final Materials materials;
        private final Blocks blocks;
        private final Parts parts;

        private Definitions() {
            Item cell1k = register(new ItemBasicStorageCell(1024, 8, 63, 0.5), "item.ItemBasicStorageCell.1k");
            Item pattern = register(new ItemEncodedPattern(), "item.ItemEncodedPattern");
            Item material = register(new ItemMultiMaterial(), "item.ItemMultiMaterial");
            Item part = register(new ItemMultiPart(), "item.ItemMultiPart");
            items = new Items(new ItemDef(() -> cell1k, 0), new ItemDef(() -> pattern, 0));
            materials = new Materials(material);
            parts = new Parts(part);
            BlockCraftingUnit unit = register(new BlockCraftingUnit(), "tile.BlockCraftingUnit");
            blocks = new Blocks(new BlockDef(unit, 0), new BlockDef(unit, 1),
                    new BlockDef(register(new BlockIOPort(), "tile.BlockIOPort"), 0),
                    new BlockDef(register(new BlockInterface(), "tile.BlockInterface"), 0));
            // AE2's tiles get their save ids with its blocks.
            for (Class<? extends TileEntity> tile : List.of(TileDrive.class, TileChest.class, TileIOPort.class,
                    TileInterface.class, TileCableBus.class, TileCraftingTile.class, TileCraftingStorageTile.class)) {
                GameRegistry.registerTileEntity(tile, "appliedenergistics2:" + tile.getSimpleName());
            }
        }

        public Items items() { return items; }

        public Materials materials() { return materials; }

        public Blocks blocks() { return blocks; }

        public Parts parts() { return parts; }
    }

    public static final class Items {
        private final IItemDefinition cell1k;
        private final IItemDefinition encodedPattern;

        private Items(IItemDefinition cell1k, IItemDefinition encodedPattern) {
            this.cell1k = cell1k;
            this.encodedPattern = encodedPattern;
        }

        public IItemDefinition cell1k() { return cell1k; }

        public IItemDefinition encodedPattern() { return encodedPattern; }
    }

    public static final class Materials {
        private final Item material;

        private Materials(Item material) {
            this.material = material;
        }

        private IItemDefinition of(ItemMultiMaterial.MaterialType type) {
            return new ItemDef(() -> material, type.damage);
        }

        public IItemDefinition cell256kPart() { return of(ItemMultiMaterial.MaterialType.CELL_256K_PART); }

        public IItemDefinition engProcessor() { return of(ItemMultiMaterial.MaterialType.ENG_PROCESSOR); }

        public IItemDefinition calcProcessor() { return of(ItemMultiMaterial.MaterialType.CALC_PROCESSOR); }

        public IItemDefinition blankPattern() { return of(ItemMultiMaterial.MaterialType.BLANK_PATTERN); }
    }

    public static final class Parts {
        private final Item part;

        private Parts(Item part) {
            this.part = part;
        }

        public IItemDefinition terminal() { return new ItemDef(() -> part, ItemMultiPart.PartType.TERMINAL.damage); }

        public IItemDefinition patternTerminal() {
            return new ItemDef(() -> part, ItemMultiPart.PartType.PATTERN_TERMINAL.damage);
        }
    }

    public static final class Blocks {
        private final IBlockDefinition craftingUnit;
        private final IBlockDefinition craftingAccelerator;
        private final IBlockDefinition iOPort;
        private final IBlockDefinition iface;

        private Blocks(IBlockDefinition craftingUnit, IBlockDefinition craftingAccelerator, IBlockDefinition iOPort,
                IBlockDefinition iface) {
            this.craftingUnit = craftingUnit;
            this.craftingAccelerator = craftingAccelerator;
            this.iOPort = iOPort;
            this.iface = iface;
        }

        /** Crafting unit block, metadata 0. */
        public IBlockDefinition craftingUnit() { return craftingUnit; }

        /** The same block, metadata 1. */
        public IBlockDefinition craftingAccelerator() { return craftingAccelerator; }

        public IBlockDefinition iOPort() { return iOPort; }

        public IBlockDefinition iface() { return iface; }
    }
}
