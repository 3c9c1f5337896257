// Stand-in host's part for JEI (Minecraft 1.20.1): runs the mod's JEI plugins and looks recipes up as JEI's screens do.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;

/**
 * JEI as the client starts it once it is in a world: each {@code @JeiPlugin} class of the mod is made and called in
 * JEI's order (categories, recipes, catalysts, advanced). A lookup with a focus (an item as input or output) gives
 * the registered recipes whose layout shows that item in a slot of that role, then what the recipe manager plugins
 * give for it; a recipe is laid out by its category, as the recipe screen draws it.
 */
public final class Jei {
    private final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final List<IRecipeManagerPlugin> managerPlugins = new ArrayList<>();

    private Jei() {
    }

    /** Loads the mod's JEI plugins. */
    public static Jei start(FMLModContainer mod) throws ReflectiveOperationException {
        Jei jei = new Jei();
        List<IModPlugin> plugins = new ArrayList<>();
        for (Class<?> type : mod.classesAnnotated(JeiPlugin.class)) {
            plugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
        }
        IJeiHelpers helpers = () -> GUI;
        for (IModPlugin plugin : plugins) plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> category : added) jei.categories.put(category.getRecipeType(), category);
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }
        });
        for (IModPlugin plugin : plugins) plugin.registerRecipes(new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> type, List<T> added) {
                if (!jei.categories.containsKey(type)) throw new IllegalStateException("No category for " + type);
                jei.recipes.computeIfAbsent(type, ignored -> new ArrayList<>()).addAll(added);
            }
        });
        for (IModPlugin plugin : plugins) plugin.registerRecipeCatalysts((stack, types) -> {
            for (RecipeType<?> type : types) jei.catalysts.computeIfAbsent(type, ignored -> new ArrayList<>()).add(stack);
        });
        for (IModPlugin plugin : plugins) plugin.registerAdvanced(jei.managerPlugins::add);
        return jei;
    }

    /** The categories JEI offers: those with a recipe for the focus, or all when there is none. */
    public List<RecipeType<?>> types(RecipeIngredientRole role, ItemStack focus) {
        List<RecipeType<?>> found = new ArrayList<>();
        for (RecipeType<?> type : categories.keySet()) {
            if (focus == null ? !recipes(type).isEmpty() : !recipes(type, role, focus).isEmpty()) found.add(type);
        }
        return found;
    }

    /** Every recipe of the category: registered ones, then the manager plugins'. */
    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(RecipeType<T> type) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type);
        List<T> found = new ArrayList<>();
        for (Object recipe : recipes.getOrDefault(type, List.of())) found.add((T) recipe);
        for (IRecipeManagerPlugin plugin : managerPlugins) found.addAll(plugin.getRecipes(category));
        return found;
    }

    /** The recipes of the category that show the focused item in a slot of that role. */
    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(RecipeType<T> type, RecipeIngredientRole role, ItemStack focus) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type);
        IFocus<ItemStack> itemFocus = focus(role, focus);
        List<T> found = new ArrayList<>();
        for (Object recipe : recipes.getOrDefault(type, List.of())) {
            List<List<ItemStack>> slots = layout(type, (T) recipe, role, focus).get(role);
            if (slots.stream().flatMap(List::stream).anyMatch(shown -> shown.m_150930_(focus.m_41720_()))) {
                found.add((T) recipe);
            }
        }
        for (IRecipeManagerPlugin plugin : managerPlugins) {
            if (plugin.getRecipeTypes(itemFocus).contains(type)) found.addAll(plugin.getRecipes(category, itemFocus));
        }
        return found;
    }

    /** The items a category's catalysts are (the blocks its recipes are made in). */
    public List<ItemStack> catalysts(RecipeType<?> type) {
        return catalysts.getOrDefault(type, List.of());
    }

    /** The recipe as its category lays it out for the focus (null for none): for each role, the stacks of each slot. */
    @SuppressWarnings("unchecked")
    public <T> Map<RecipeIngredientRole, List<List<ItemStack>>> layout(RecipeType<T> type, T recipe,
            RecipeIngredientRole role, ItemStack focus) {
        Map<RecipeIngredientRole, List<List<ItemStack>>> slots = new LinkedHashMap<>();
        for (RecipeIngredientRole each : RecipeIngredientRole.values()) slots.put(each, new ArrayList<>());
        IRecipeLayoutBuilder builder = (slotRole, x, y) -> {
            List<ItemStack> shown = new ArrayList<>();
            slots.get(slotRole).add(shown);
            return new IRecipeSlotBuilder() {
                @Override
                public IRecipeSlotBuilder addItemStack(ItemStack stack) {
                    shown.add(stack);
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
                    shown.addAll(stacks);
                    return this;
                }

                @Override
                public IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset) {
                    return this;
                }
            };
        };
        IFocusGroup focuses = wanted -> focus == null || wanted != role ? Stream.empty() : Stream.of(focus(role, focus));
        ((IRecipeCategory<T>) categories.get(type)).setRecipe(builder, recipe, focuses);
        return slots;
    }

    private static IFocus<ItemStack> focus(RecipeIngredientRole role, ItemStack stack) {
        ITypedIngredient<ItemStack> typed = () -> stack;
        return new IFocus<>() {
            @Override
            public ITypedIngredient<ItemStack> getTypedValue() {
                return typed;
            }

            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }
        };
    }

    /** JEI's drawables: sized, drawing nothing. */
    private static final IGuiHelper GUI = new IGuiHelper() {
        @Override
        public IDrawable createBlankDrawable(int width, int height) {
            return drawable(width, height);
        }

        @Override
        public IDrawable createDrawableItemStack(ItemStack stack) {
            return drawable(16, 16);
        }

        @Override
        public IDrawable getSlotDrawable() {
            return drawable(18, 18);
        }
    };

    private static IDrawable drawable(int width, int height) {
        return new IDrawable() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
            }
        };
    }
}
