// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

/** A calculated crafting job. */
public interface ICraftingPlan {
    GenericStack finalOutput();

    long bytes();

    boolean simulation();

    KeyCounter usedItems();

    KeyCounter missingItems();

    /** How often each pattern runs. */
    Map<IPatternDetails, Long> patternTimes();
}
