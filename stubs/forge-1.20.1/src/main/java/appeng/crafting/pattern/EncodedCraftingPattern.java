// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.pattern;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Newer-version (1.21 data component) form of an encoded crafting pattern, read by the newer classes. */
public record EncodedCraftingPattern(List<ItemStack> inputs, ItemStack result, ResourceLocation recipeId,
        boolean canSubstitute, boolean canSubstituteFluids) {
}
