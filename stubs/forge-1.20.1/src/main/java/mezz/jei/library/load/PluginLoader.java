// Stand-in for JEI (Minecraft 1.20.1): the runtime side that loads a plugin and records what it registers.
package mezz.jei.library.load;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.library.gui.GuiHelper;
import mezz.jei.library.transfer.RecipeTransferHandlerHelper;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Runs a plugin through JEI's register steps, in JEI's order, and keeps everything it registers:
 * categories, recipes and catalysts per recipe type, recipe manager plugins and transfer handlers.
 */
public class PluginLoader implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IAdvancedRegistration, IRecipeTransferRegistration, IJeiHelpers {
    private final IGuiHelper guiHelper = new GuiHelper();
    private final IRecipeTransferHandlerHelper transferHelper = new RecipeTransferHandlerHelper();
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final List<IRecipeManagerPlugin> managerPlugins = new ArrayList<>();
    private final Map<RecipeType<?>, List<IRecipeTransferHandler<?, ?>>> transferHandlers = new LinkedHashMap<>();

    public void load(IModPlugin plugin) {
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeTransferHandlers(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerAdvanced(this);
    }

    public List<IRecipeCategory<?>> getCategories() {
        return categories;
    }

    public List<Object> getRecipes(RecipeType<?> type) {
        return recipes.getOrDefault(type, List.of());
    }

    public List<ItemStack> getCatalysts(RecipeType<?> type) {
        return catalysts.getOrDefault(type, List.of());
    }

    public List<IRecipeManagerPlugin> getRecipeManagerPlugins() {
        return managerPlugins;
    }

    public List<IRecipeTransferHandler<?, ?>> getTransferHandlers(RecipeType<?> type) {
        return transferHandlers.getOrDefault(type, List.of());
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) {
            for (IRecipeCategory<?> known : categories) {
                if (known.getRecipeType().getUid().equals(category.getRecipeType().getUid())) {
                    throw new IllegalArgumentException("Duplicate recipe category: " + category.getRecipeType());
                }
            }
            categories.add(category);
        }
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(list);
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, key -> new ArrayList<>()).add(ingredient);
        }
    }

    @Override
    public void addRecipeManagerPlugin(IRecipeManagerPlugin plugin) {
        managerPlugins.add(plugin);
    }

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        return transferHelper;
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
            RecipeType<R> recipeType) {
        transferHandlers.computeIfAbsent(recipeType, type -> new ArrayList<>()).add(handler);
    }
}
