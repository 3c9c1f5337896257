// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking;

import java.util.List;

import net.minecraft.world.World;

/** One machine's place in a grid. A new node is alone in its own grid until connected. */
public interface IGridNode {
    IGrid getGrid();

    IGridHost getMachine();

    World getWorld();

    /** True while the node is in a grid whose energy cache is powered. */
    boolean isActive();

    List<IGridConnection> getConnections();

    int getPlayerID();

    void setPlayerID(int playerID);

    /** Re-reads the node's block (flags, power state) and tells the machine. */
    void updateState();

    /** Drops every connection and leaves the grid. */
    void destroy();
}
