// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** Lets a storage bus see a foreign tile as an inventory. */
public interface IExternalStorageHandler {
    boolean canHandle(TileEntity te, ForgeDirection d, IAEStackType<?> type, BaseActionSource mySrc);

    IMEInventory<?> getInventory(TileEntity te, ForgeDirection d, IAEStackType<?> type, BaseActionSource src);
}
