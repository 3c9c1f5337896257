// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.gui.ingredient;

import net.minecraft.client.renderer.Rect2i;

/** A slot with a place on screen. */
public interface IRecipeSlotDrawable extends IRecipeSlotView {
    Rect2i getRect();
}
