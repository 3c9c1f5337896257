// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace-like recipe: one ingredient in slot 0, a result, experience and a cooking time. */
public abstract class AbstractCookingRecipe implements Recipe<Container> {
    protected final RecipeType<?> f_43726_;
    protected final ResourceLocation f_43727_;
    protected final String f_43728_;
    protected final CookingBookCategory category;
    protected final Ingredient f_43729_;
    protected final ItemStack f_43730_;
    protected final float f_43731_;
    protected final int f_43732_;

    public AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, String group, CookingBookCategory category,
                                 Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.f_43726_ = type;
        this.f_43727_ = id;
        this.f_43728_ = group;
        this.category = category;
        this.f_43729_ = ingredient;
        this.f_43730_ = result;
        this.f_43731_ = experience;
        this.f_43732_ = cookingTime;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return f_43729_.test(container.m_8020_(0));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registries) {
        return f_43730_.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return true;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        list.add(f_43729_);
        return list;
    }

    public float m_43750_() {
        return f_43731_;
    }

    public float getExperience() {
        return m_43750_();
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return f_43730_;
    }

    @Override
    public ResourceLocation m_6423_() {
        return f_43727_;
    }

    public int m_43753_() {
        return f_43732_;
    }

    public int getCookingTime() {
        return m_43753_();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return f_43726_;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        // Gives null for every cooking recipe, whereas in vanilla each cooking recipe kind returns
        // its own serializer.
        return null;
    }
}
