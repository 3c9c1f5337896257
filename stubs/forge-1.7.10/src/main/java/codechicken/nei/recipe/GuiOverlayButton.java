// Stand-in for NEI (GTNH): only the members this mod calls.
package codechicken.nei.recipe;

import codechicken.nei.PositionedStack;

/** The overlay button of the recipe screen; only its ingredient presence state is used. */
public class GuiOverlayButton {
    /** Whether an ingredient of the recipe is present in the inventory. */
    public static class ItemOverlayState {
        protected final PositionedStack slot;
        protected final boolean isPresent;

        public ItemOverlayState(PositionedStack slot, boolean isPresent) {
            this.slot = slot;
            this.isPresent = isPresent;
        }

        public PositionedStack getSlot() { return slot; }

        public boolean isPresent() { return isPresent; }
    }
}
