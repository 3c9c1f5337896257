// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;

/** A node service that offers patterns to its grid and runs them when pushed. */
public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    /** Hands the inputs for one run of the pattern over; false when it can't take them now. */
    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Asks the node's grid to read its providers' patterns again. */
    static void requestUpdate(IManagedGridNode managedNode) {
        managedNode.ifPresent(grid -> ((appeng.me.service.CraftingService) grid.getCraftingService()).refreshPatterns());
    }
}
