// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.oredict;

import java.util.HashMap;
import java.util.Map;

/** Records each recipe class's name and category. */
public class RecipeSorter {
    public enum Category { UNKNOWN, SHAPELESS, SHAPED }

    private static final Map<Class<?>, Category> CATEGORIES = new HashMap<>();

    public static void register(String name, Class<?> recipe, Category category, String dependencies) {
        CATEGORIES.put(recipe, category);
    }
}
