// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The loaded recipes by id; lookups check each recipe of a type against the inputs. */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public Collection<Recipe<?>> getRecipes() {
        return m_44051_();
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> result = new ArrayList<>();
        for (Recipe<?> recipe : byId.values()) if (recipe.m_6671_() == type) result.add((T) recipe);
        return result;
    }

    public <C extends Container, T extends Recipe<C>> List<T> getAllRecipesFor(RecipeType<T> type) {
        return m_44013_(type);
    }

    /** The first recipe of {@code type} that matches {@code container}. */
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (T recipe : m_44013_(type)) if (recipe.m_5818_(container, level)) return Optional.of(recipe);
        return Optional.empty();
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> getRecipeFor(RecipeType<T> type, C container, Level level) {
        return m_44015_(type, container, level);
    }

    /** Replaces all recipes with {@code recipes}. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        byId.clear();
        for (Recipe<?> recipe : recipes) byId.put(recipe.m_6423_(), recipe);
    }
}
