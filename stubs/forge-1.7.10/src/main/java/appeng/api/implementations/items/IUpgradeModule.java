// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.implementations.items;

import appeng.api.config.Upgrades;

import net.minecraft.item.ItemStack;

/** An upgrade card item. */
public interface IUpgradeModule {
    /** The card's kind, or null when the stack is no card. */
    Upgrades getType(ItemStack stack);
}
