// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

import net.minecraft.inventory.InventoryCrafting;

/** A machine that takes pattern inputs to craft them (an interface). */
public interface ICraftingMedium {
    /** Takes the table's contents for the pattern; false leaves them with the caller. */
    boolean pushPattern(ICraftingPatternDetails patternDetails, InventoryCrafting table);

    boolean isBusy();
}
