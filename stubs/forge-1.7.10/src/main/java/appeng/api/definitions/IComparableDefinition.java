// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.definitions;

import net.minecraft.item.ItemStack;

public interface IComparableDefinition {
    /** Same item and damage as this definition. */
    boolean isSameAs(ItemStack comparableStack);
}
