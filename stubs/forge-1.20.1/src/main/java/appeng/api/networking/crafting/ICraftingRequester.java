// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;

/** A machine that asks the grid for crafted items and receives them through its link. */
public interface ICraftingRequester extends IActionHost {
    /** Takes crafted output for the link; returns the amount taken. */
    long insertCraftedItems(ICraftingLink link, AEKey what, long amount, Actionable mode);

    /** Told when the link's job was cancelled or finished. */
    void jobStateChange(ICraftingLink link);
}
