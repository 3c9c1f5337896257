// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.ticking;

import appeng.api.networking.IGridNode;

/** A machine its grid ticks: the grid calls tickingRequest once per grid update while the node is in it. */
public interface IGridTickable {
    TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall);
}
