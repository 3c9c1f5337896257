// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.storage;

import java.util.HashMap;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.config.OperationMode;
import appeng.api.config.Setting;
import appeng.api.config.Settings;
import appeng.api.inventories.ISegmentedInventory;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.StorageHelper;
import appeng.api.storage.cells.StorageCell;
import appeng.api.util.IConfigManager;
import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ME IO port: cells in slots 0-5 are emptied into the network (EMPTY) or filled from it (FILL),
 * up to 256 units a tick, and then moved to the output slots 6-11.
 */
public class IOPortBlockEntity extends AENetworkBlockEntity implements IGridTickable, InternalInventoryHost {
    private static final int CELL_SLOTS = 6;
    private static final long UNITS_PER_TICK = 256;

    private final AppEngInternalInventory inv = new AppEngInternalInventory(this, CELL_SLOTS * 2);
    private final IActionSource mySrc = IActionSource.ofMachine(this);
    private final PortSettings settings = new PortSettings();

    public IOPortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(IGridTickable.class, this);
        // Only the operation mode is kept in this stub. The Applied Energistics 2 port also has
        // redstone and fullness settings, which decide when it works and when a cell counts as
        // done.
        settings.putSetting(Settings.OPERATION_MODE, OperationMode.EMPTY);
    }

    public IConfigManager getConfigManager() {
        return settings;
    }

    public InternalInventory getInternalInventory() {
        return inv;
    }

    public InternalInventory getSubInventory(ResourceLocation id) {
        return ISegmentedInventory.CELLS.equals(id) ? inv : null;
    }

    /**
     * Every side gets all twelve slots in this stub. The Applied Energistics 2 port exposes the
     * input cells on its top and bottom and the output cells on its other sides.
     */
    public InternalInventory getExposedInventoryForSide(Direction side) {
        return inv;
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(1, 20, false, true);
    }

    private boolean hasInputCells() {
        for (int slot = 0; slot < CELL_SLOTS; slot++) {
            if (!inv.getStackInSlot(slot).m_41619_()) return true;
        }
        return false;
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        IGrid grid = getMainNode().getGrid();
        if (!getMainNode().isActive() || grid == null || !hasInputCells()) return TickRateModulation.SAME;
        OperationMode mode = settings.getSetting(Settings.OPERATION_MODE);
        // The budget here is always 256. The Applied Energistics 2 port multiplies it for each
        // speed card installed in it.
        long units = UNITS_PER_TICK;
        boolean worked = false;
        for (int slot = 0; slot < CELL_SLOTS && units > 0; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (stack.m_41619_()) continue;
            StorageCell cell = StorageCells.getCellInventory(stack, null);
            if (cell == null) {
                worked |= moveToOutput(slot);
                continue;
            }
            long before = units;
            units = transferContents(grid, cell, units);
            cell.persist();
            boolean moved = units < before;
            worked |= moved;
            boolean done = mode == OperationMode.EMPTY ? cell.getAvailableStacks().isEmpty() : !moved;
            if (done) worked |= moveToOutput(slot);
        }
        return worked ? TickRateModulation.URGENT : TickRateModulation.SAME;
    }

    /** Moves units between the cell and the network; returns how many of the allowed units are left. */
    protected long transferContents(IGrid grid, StorageCell cellInv, long itemsToMove) {
        MEStorage network = grid.getStorageService().getInventory();
        IEnergyService energy = grid.getEnergyService();
        OperationMode mode = settings.getSetting(Settings.OPERATION_MODE);
        MEStorage from = mode == OperationMode.EMPTY ? cellInv : network;
        long remaining = itemsToMove;
        for (Object2LongMap.Entry<AEKey> entry : from.getAvailableStacks()) {
            if (remaining <= 0) break;
            AEKey what = entry.getKey();
            long wanted = Math.min(remaining, entry.getLongValue());
            long moved;
            if (mode == OperationMode.EMPTY) {
                long available = cellInv.extract(what, wanted, Actionable.SIMULATE, mySrc);
                moved = StorageHelper.poweredInsert(energy, network, what, available, mySrc);
                if (moved > 0) cellInv.extract(what, moved, Actionable.MODULATE, mySrc);
            } else {
                long fits = cellInv.insert(what, wanted, Actionable.SIMULATE, mySrc);
                long taken = network.extract(what, fits, Actionable.MODULATE, mySrc);
                moved = cellInv.insert(what, taken, Actionable.MODULATE, mySrc);
                if (moved < taken) network.insert(what, taken - moved, Actionable.MODULATE, mySrc);
            }
            remaining -= moved;
        }
        return remaining;
    }

    private boolean moveToOutput(int slot) {
        for (int out = CELL_SLOTS; out < CELL_SLOTS * 2; out++) {
            if (inv.getStackInSlot(out).m_41619_()) {
                inv.setItemDirect(out, inv.getStackInSlot(slot));
                inv.setItemDirect(slot, ItemStack.f_41583_);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChangeInventory(InternalInventory inventory, int slot) {
        saveChanges();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        inv.readFromNBT(tag, "inv");
        if (tag.m_128441_("operationMode")) {
            settings.putSetting(Settings.OPERATION_MODE,
                    OperationMode.valueOf(tag.m_128461_("operationMode")));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        inv.writeToNBT(tag, "inv");
        tag.m_128359_("operationMode", settings.getSetting(Settings.OPERATION_MODE).name());
    }

    /** The port's settings, one value per setting. */
    private final class PortSettings implements IConfigManager {
        private final Map<Setting<?>, Enum<?>> values = new HashMap<>();

        @Override
        public <T extends Enum<T>> T getSetting(Setting<T> setting) {
            return setting.getEnumClass().cast(values.get(setting));
        }

        @Override
        public <T extends Enum<T>> void putSetting(Setting<T> setting, T value) {
            values.put(setting, value);
            saveChanges();
        }
    }
}
