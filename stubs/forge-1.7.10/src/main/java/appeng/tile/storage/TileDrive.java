// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.storage;

import appeng.api.implementations.tiles.IChestOrDrive;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEStackType;
import appeng.helpers.IPriorityHost;
import appeng.me.storage.MEInventoryHandler;
import appeng.tile.grid.AENetworkInvTile;
import appeng.tile.inventory.AppEngInternalInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.nbt.NBTTagCompound;

/** The ME drive: 10 cell slots whose cells join the grid's storage while the drive is powered. */
public class TileDrive extends AENetworkInvTile implements IChestOrDrive, IPriorityHost {
    private final AppEngInternalInventory inv = new AppEngInternalInventory(this, 10);
    private final CellSlots cells = new CellSlots(inv, this, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);

    public TileDrive() {
        inv.setMaxStackSize(1);
    }

    @Override public IInventory getInternalInventory() { return inv; }

    @Override public int getCellCount() { return inv.func_70302_i_(); }

    /** The mounted cell of that slot, or null when it holds none. */
    public MEInventoryHandler getCellInvBySlot(int slot) { return cells.handler(slot); }

    @SuppressWarnings("rawtypes")
    @Override
    public List<IMEInventoryHandler> getCellArray(IAEStackType<?> type) {
        return isPowered() ? cells.forType(type) : new ArrayList<>();
    }

    @Override public boolean isPowered() { return getProxy().isActive(); }

    @Override public int getPriority() { return cells.getPriority(); }

    /**
     * In this stub a new priority only reaches the mounted handlers and marks the tile dirty;
     * AE2's drive also posts a cell array update to the grid so that storage is re-read.
     */
    @Override
    public void setPriority(int priority) {
        cells.setPriority(priority);
        func_70296_d();
    }

    @Override public void saveChanges(IMEInventory<?> cellInventory) { func_70296_d(); }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        cells.setPriority(tag.func_74762_e("priority"));
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74768_a("priority", cells.getPriority());
    }
}
