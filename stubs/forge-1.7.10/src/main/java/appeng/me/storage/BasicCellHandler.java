// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.storage;

import appeng.api.implementations.tiles.IChestOrDrive;
import appeng.api.storage.ICellHandler;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEStackType;
import appeng.items.storage.ItemBasicStorageCell;
import appeng.util.item.AEItemStackType;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;

/** The handler for AE2's item storage cells (registered by AEApi). It has no GUI or textures here. */
public class BasicCellHandler implements ICellHandler {
    @Override public boolean isCell(ItemStack is) {
        return is != null && is.func_77973_b() instanceof ItemBasicStorageCell;
    }

    @Override public IMEInventoryHandler<?> getCellInventory(ItemStack is, ISaveProvider host, IAEStackType<?> type) {
        if (!isCell(is) || type != AEItemStackType.ITEM_STACK_TYPE) return null;
        return new CellInventoryHandler<>(new ItemCellInventory(is, host), AEItemStackType.ITEM_STACK_TYPE);
    }

    /**
     * All three top textures are null here, where AE2 returns the ME chest's item-cell icons.
     */
    @Override public IIcon getTopTexture_Light() { return null; }

    @Override public IIcon getTopTexture_Medium() { return null; }

    @Override public IIcon getTopTexture_Dark() { return null; }

    /**
     * Does nothing; AE2 opens the ME chest GUI for the cell here.
     */
    @SuppressWarnings("rawtypes")
    @Override public void openChestGui(EntityPlayer player, IChestOrDrive chest, ICellHandler cellHandler,
            IMEInventoryHandler inv, ItemStack is, StorageChannel chan) {
    }

    /** 1 empty, 2 room left, 3 no more types, 4 no bytes left. */
    @Override public int getStatusForCell(ItemStack is, IMEInventory<?> handler) {
        if (!isCell(is)) return 0;
        ItemCellInventory cell = new ItemCellInventory(is, null);
        if (cell.getStoredItemTypes() == 0) return 1;
        if (cell.getUsedBytes() >= cell.getTotalBytes()) return 4;
        if (cell.getStoredItemTypes() >= cell.getTotalItemTypes()) return 3;
        return 2;
    }

    @Override public double cellIdleDrain(ItemStack is, IMEInventory<?> handler) {
        return isCell(is) ? ((ItemBasicStorageCell) is.func_77973_b()).getIdleDrain() : 0;
    }
}
