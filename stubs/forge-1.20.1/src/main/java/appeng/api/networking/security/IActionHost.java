// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

/** A machine acting on a grid through a node. */
@FunctionalInterface
public interface IActionHost {
    IGridNode getActionableNode();
}
