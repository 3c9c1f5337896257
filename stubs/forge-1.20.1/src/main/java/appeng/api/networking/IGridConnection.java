// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking;

/** A link between two nodes; destroying it may split their grid. */
public interface IGridConnection {
    IGridNode getOtherSide(IGridNode node);

    IGridNode a();

    IGridNode b();

    boolean isInWorld();

    void destroy();
}
