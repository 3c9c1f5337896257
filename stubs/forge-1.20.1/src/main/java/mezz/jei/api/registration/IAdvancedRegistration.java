// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;

/** Where a plugin adds recipe manager plugins. */
public interface IAdvancedRegistration {
    void addRecipeManagerPlugin(IRecipeManagerPlugin plugin);
}
