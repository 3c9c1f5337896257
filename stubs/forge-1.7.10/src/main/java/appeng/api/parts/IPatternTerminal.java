// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.parts;

import java.util.Collection;

import appeng.api.implementations.ICraftingPatternItem;

import net.minecraft.item.ItemStack;

/** A pattern terminal part. */
public interface IPatternTerminal {
    /** Told after the terminal wrote an encoded pattern. */
    interface PatternEncodeListener {
        void onEncoded(IPatternTerminal terminal, ItemStack pattern);
    }

    Collection<PatternEncodeListener> getPatternEncodeListeners();

    /** A non-null stack whose item holds patterns. */
    static boolean isEncodedPattern(ItemStack stack) {
        return stack != null && stack.func_77973_b() instanceof ICraftingPatternItem;
    }
}
