// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;

/** Whoever asks for a crafting calculation. */
public interface ICraftingSimulationRequester {
    IActionSource getActionSource();

    default IGridNode getGridNode() {
        return getActionSource() == null ? null
                : getActionSource().machine().map(host -> host.getActionableNode()).orElse(null);
    }
}
