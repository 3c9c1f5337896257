// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.storage;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.inventories.InternalInventory;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.me.storage.DriveWatcher;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The ME drive: ten cell slots whose storages it mounts into its grid at its priority. */
public class DriveBlockEntity extends AENetworkBlockEntity implements IChestOrDrive, IStorageProvider, InternalInventoryHost {
    private static final int SLOTS = 10;

    private final AppEngInternalInventory inv = new AppEngInternalInventory(this, SLOTS);
    private final StorageCell[] cells = new StorageCell[SLOTS];
    private final DriveWatcher[] watchers = new DriveWatcher[SLOTS];
    private boolean cellsValid;
    private int priority;

    public DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(IStorageProvider.class, this);
    }

    @Override
    public boolean isPowered() {
        return getMainNode().isPowered();
    }

    @Override
    public int getCellCount() {
        return SLOTS;
    }

    /** The cell item in the slot, or null. */
    @Override
    public Item getCellItem(int slot) {
        ItemStack stack = inv.getStackInSlot(slot);
        return stack.m_41619_() ? null : stack.m_41720_();
    }

    /** The storage of the cell in the slot as the network sees it, or null. */
    @Override
    public MEStorage getCellInventory(int slot) {
        updateCells();
        return watchers[slot];
    }

    /** The cell handler's own storage of the cell in the slot, or null. */
    public StorageCell getOriginalCellInventory(int slot) {
        updateCells();
        return cells[slot];
    }

    public InternalInventory getInternalInventory() {
        return inv;
    }

    /**
     * This stub has no setter for priority, so it only ever comes from saved data. The Applied
     * Energistics 2 drive lets its priority be changed.
     */
    public int getPriority() {
        return priority;
    }

    private void updateCells() {
        if (cellsValid) return;
        for (int slot = 0; slot < SLOTS; slot++) {
            StorageCell cell = StorageCells.getCellInventory(inv.getStackInSlot(slot), this::saveChanges);
            cells[slot] = cell;
            watchers[slot] = cell == null ? null : new DriveWatcher(cell, this::saveChanges);
        }
        cellsValid = true;
    }

    @Override
    public void mountInventories(IStorageMounts storageMounts) {
        if (!isPowered()) return;
        updateCells();
        for (DriveWatcher watcher : watchers) {
            if (watcher != null) storageMounts.mount(watcher, priority);
        }
    }

    @Override
    public void onChangeInventory(InternalInventory inventory, int slot) {
        cellsValid = false;
        saveChanges();
        IStorageProvider.requestUpdate(getMainNode());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        inv.readFromNBT(tag, "inv");
        priority = tag.m_128451_("priority");
        cellsValid = false;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        inv.writeToNBT(tag, "inv");
        tag.m_128405_("priority", priority);
    }
}
