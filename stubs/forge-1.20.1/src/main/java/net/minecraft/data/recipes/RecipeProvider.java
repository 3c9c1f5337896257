// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.data.recipes;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Writes {@code data/<namespace>/recipes/<path>.json} for each recipe {@link #m_245200_} gives. */
public abstract class RecipeProvider implements DataProvider {
    protected final PackOutput output;

    public RecipeProvider(PackOutput output) {
        this.output = output;
    }

    protected abstract void m_245200_(Consumer<FinishedRecipe> consumer);

    @Override
    public CompletableFuture<?> m_213708_(CachedOutput cache) {
        Set<ResourceLocation> seen = new HashSet<>();
        List<CompletableFuture<?>> tasks = new ArrayList<>();
        // Only the recipe file is written for each recipe; the game's provider also writes the
        // recipe's advancement file when it has one.
        m_245200_(recipe -> {
            ResourceLocation id = recipe.m_6445_();
            if (!seen.add(id)) throw new IllegalStateException("Duplicate recipe " + id);
            Path path = output.m_245114_().resolve("data").resolve(id.m_135827_()).resolve("recipes").resolve(id.m_135815_() + ".json");
            tasks.add(DataProvider.m_253162_(cache, recipe.m_125966_(), path));
        });
        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new));
    }

    @Override
    public String m_6055_() {
        return "Recipes";
    }
}
