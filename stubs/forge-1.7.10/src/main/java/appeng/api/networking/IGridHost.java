// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

import appeng.api.util.AECableType;

import net.minecraftforge.common.util.ForgeDirection;

/** A machine that owns grid nodes. */
public interface IGridHost {
    /** The node on that side (UNKNOWN for the side-neutral node), or null. */
    IGridNode getGridNode(ForgeDirection side);

    AECableType getCableConnectionType(ForgeDirection side);

    /** Called when the machine's owner lost the right to be on the grid. */
    void securityBreak();
}
