// Stand-in for NEI (GTNH): only the members this mod calls.
package codechicken.nei.recipe;

import codechicken.nei.PositionedStack;

/** The overlay button of the recipe screen; only its ingredient presence state is used. */
public class GuiOverlayButton {
    /** Whether an ingredient of the recipe is present in the inventory (not kept: nothing reads it). */
    public static class ItemOverlayState {
        public ItemOverlayState(PositionedStack slot, boolean isPresent) {}
    }
}
