// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

import java.util.EnumSet;

import appeng.api.util.DimensionalCoord;

import net.minecraftforge.common.util.ForgeDirection;

/** What a grid node is made from: its machine, place and flags. */
public interface IGridBlock {
    boolean isWorldAccessible();

    DimensionalCoord getLocation();

    IGridHost getMachine();

    EnumSet<ForgeDirection> getConnectableSides();

    /** Called after the node moved to another grid. */
    void gridChanged();
}
