// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.items.parts;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.parts.reporting.PartPatternTerminal;
import appeng.parts.reporting.PartTerminal;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** AE2's part items, told apart by damage (see {@link PartType}); using one puts its part on a part host. */
public class ItemMultiPart extends Item implements IPartItem {
    public enum PartType {
        TERMINAL(380), PATTERN_TERMINAL(340);

        public final int damage;

        PartType(int damage) {
            this.damage = damage;
        }
    }

    public ItemMultiPart() {
        func_77627_a(true);
        func_77655_b("appliedenergistics2.ItemPart");
    }

    @Override public IPart createPartFromItemStack(ItemStack is) {
        if (is.func_77960_j() == PartType.TERMINAL.damage) return new PartTerminal(is);
        if (is.func_77960_j() == PartType.PATTERN_TERMINAL.damage) return new PartPatternTerminal(is);
        return null;
    }
}
