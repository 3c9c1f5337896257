// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A pattern of width x height ingredients. It matches when the pattern (or its mirror) sits anywhere in
 * the grid and every other grid slot is empty.
 */
public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> recipeItems;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    public int m_44220_() {
        return width;
    }

    public int getWidth() {
        return m_44220_();
    }

    public int m_44221_() {
        return height;
    }

    public int getHeight() {
        return m_44221_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return recipeItems;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int gridWidth, int gridHeight) {
        return gridWidth >= width && gridHeight >= height;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return null;
    }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int dx = 0; dx <= grid.m_39347_() - width; dx++) {
            for (int dy = 0; dy <= grid.m_39346_() - height; dy++) {
                if (matches(grid, dx, dy, true) || matches(grid, dx, dy, false)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingContainer grid, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient wanted = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    wanted = recipeItems.get(mirrored ? width - px - 1 + py * width : px + py * width);
                }
                if (!wanted.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        }
        return true;
    }
}
