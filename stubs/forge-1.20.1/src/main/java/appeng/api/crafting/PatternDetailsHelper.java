// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.crafting.pattern.EncodedPatternItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Decodes encoded pattern items: the item itself knows its pattern. */
public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    /** Null unless the stack is an encoded pattern that decodes. */
    public static IPatternDetails decodePattern(ItemStack stack, Level level) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof EncodedPatternItem item
                ? item.decode(stack, level, false) : null;
    }

    public static IPatternDetails decodePattern(AEItemKey what, Level level) {
        return what != null && what.getItem() instanceof EncodedPatternItem item ? item.decode(what, level) : null;
    }
}
