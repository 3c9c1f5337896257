// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.implementations.tiles.IChestOrDrive;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;

/** Knows one family of storage cell items. */
public interface ICellHandler {
    boolean isCell(ItemStack is);

    /** The cell's inventory for that stack type, or null when it holds no such stacks. */
    IMEInventoryHandler<?> getCellInventory(ItemStack is, ISaveProvider host, IAEStackType<?> type);

    IIcon getTopTexture_Light();

    IIcon getTopTexture_Medium();

    IIcon getTopTexture_Dark();

    @SuppressWarnings("rawtypes")
    void openChestGui(EntityPlayer player, IChestOrDrive chest, ICellHandler cellHandler, IMEInventoryHandler inv,
            ItemStack is, StorageChannel chan);

    /** 0 no cell, 1 empty, 2 has room, 3 full for types, 4 full. */
    int getStatusForCell(ItemStack is, IMEInventory<?> handler);

    double cellIdleDrain(ItemStack is, IMEInventory<?> handler);
}
