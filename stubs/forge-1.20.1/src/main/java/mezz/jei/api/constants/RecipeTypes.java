// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/** The recipe types JEI shows for vanilla recipes. */
public final class RecipeTypes {
    public static final RecipeType<CraftingRecipe> CRAFTING =
            RecipeType.create("minecraft", "crafting", CraftingRecipe.class);
    public static final RecipeType<SmeltingRecipe> SMELTING =
            RecipeType.create("minecraft", "smelting", SmeltingRecipe.class);
    public static final RecipeType<BlastingRecipe> BLASTING =
            RecipeType.create("minecraft", "blasting", BlastingRecipe.class);

    private RecipeTypes() {
    }
}
