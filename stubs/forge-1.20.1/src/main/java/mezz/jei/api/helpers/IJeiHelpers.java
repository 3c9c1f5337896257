// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.helpers;

/** The helpers JEI hands to plugins. */
public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
