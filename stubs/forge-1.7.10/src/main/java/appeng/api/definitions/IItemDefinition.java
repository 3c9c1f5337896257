// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.definitions;

import com.google.common.base.Optional;

import net.minecraft.item.ItemStack;

/** One AE2 item (an item and a damage value). */
public interface IItemDefinition extends IComparableDefinition {
    Optional<ItemStack> maybeStack(int stackSize);
}
