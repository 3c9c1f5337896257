// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking;

import appeng.api.util.AECableType;

import net.minecraft.core.Direction;

/** A block entity whose node can connect to neighbouring nodes. */
public interface IInWorldGridNodeHost {
    /** The node exposed on the given side (null: the main node), or null. */
    IGridNode getGridNode(Direction dir);

    default AECableType getCableConnectionType(Direction dir) {
        return AECableType.NONE;
    }
}
