// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.implementations;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** An item holding an encoded pattern. */
public interface ICraftingPatternItem {
    /** The decoded pattern, or null when the stack holds none that decodes. */
    ICraftingPatternDetails getPatternForItem(ItemStack is, World w);
}
