// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod's mixins target.
package appeng.core.localization;

import appeng.api.stacks.AEKey;
import net.minecraft.network.chat.Component;

/** The amount lines of AE2's terminal tooltips. */
public final class Tooltips {
    private Tooltips() {
    }

    /** Whether the tooltip shows the amount: a slot label abbreviates amounts from 10000 up. */
    public static boolean shouldShowAmountTooltip(AEKey what, long amount) {
        return amount >= 10_000;
    }

    /** The line {@code baseText} with the exact amount as its argument. */
    public static Component getAmountTooltip(ButtonToolTips baseText, AEKey what, long amount) {
        return Component.m_237110_(baseText.getTranslationKey(), amount);
    }
}
