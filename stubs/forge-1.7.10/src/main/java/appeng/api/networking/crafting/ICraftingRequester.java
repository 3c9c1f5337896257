// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionHost;

/** A machine that asks the network for crafted items. */
public interface ICraftingRequester extends IActionHost {
}
