// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.helpers;

import net.minecraft.tileentity.TileEntity;

/** A machine (tile or part) running an interface. */
public interface IInterfaceHost {
    DualityInterface getInterfaceDuality();

    TileEntity getTile();
}
