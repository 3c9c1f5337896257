// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.localization;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated texts of AE2's tooltips. */
public enum ButtonToolTips {
    CpuStatusStorage,
    CpuStatusCoProcessor,
    CpuStatusCoProcessors,
    CraftingStatus,
    StoredAmount;

    public String getTranslationKey() {
        return "gui.tooltips.ae2." + name();
    }

    /** The text with its arguments (the value it shows). */
    public MutableComponent text(Object... args) {
        return Component.m_237110_(getTranslationKey(), args);
    }
}
