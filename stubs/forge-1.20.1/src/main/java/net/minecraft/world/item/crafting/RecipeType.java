// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A recipe kind (crafting, smelting...). */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = register("crafting");
    RecipeType<CraftingRecipe> CRAFTING = f_44107_;
    RecipeType<SmeltingRecipe> f_44108_ = register("smelting");
    RecipeType<SmeltingRecipe> SMELTING = f_44108_;
    RecipeType<BlastingRecipe> f_44109_ = register("blasting");
    RecipeType<BlastingRecipe> BLASTING = f_44109_;

    /** A type named after its id, registered in the recipe type registry. */
    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        RecipeType<T> type = new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, type);
    }

    static <T extends Recipe<?>> RecipeType<T> m_269209_(ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return m_269209_(id);
    }
}
