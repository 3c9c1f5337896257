// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** The registered external storage handlers (AEApi.instance().registries().externalStorage()). */
public interface IExternalStorageRegistry {
    void addExternalStorageInterface(IExternalStorageHandler handler);

    /** The first registered handler that can handle the tile, or null. */
    IExternalStorageHandler getHandler(TileEntity te, ForgeDirection opposite, IAEStackType<?> type,
            BaseActionSource mySrc);
}
