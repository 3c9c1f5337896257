// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/** One member of a grid: its owner, the services it offers and its connections. */
public interface IGridNode {
    IGrid getGrid();

    Object getOwner();

    /** The service of the given type the node offers, or null. */
    <T> T getService(Class<T> serviceClass);

    List<IGridConnection> getConnections();

    /** The connections to neighbouring blocks, by the side they leave this node's block. */
    Map<Direction, IGridConnection> getInWorldConnections();

    boolean isPowered();

    boolean isOnline();

    boolean isActive();
}
