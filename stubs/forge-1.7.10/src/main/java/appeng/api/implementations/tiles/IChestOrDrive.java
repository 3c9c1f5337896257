// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.implementations.tiles;

import appeng.api.networking.security.IActionHost;
import appeng.api.storage.ICellProvider;
import appeng.api.storage.ISaveProvider;

/** A drive or ME chest: cell slots whose inventories join the grid's storage. */
public interface IChestOrDrive extends ICellProvider, ISaveProvider, IActionHost {
    int getCellCount();

    /** True while the machine's grid is powered and the node active. */
    boolean isPowered();
}
