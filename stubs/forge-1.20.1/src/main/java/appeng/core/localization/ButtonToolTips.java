// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.localization;

/** Translated texts of AE2's tooltips. */
public enum ButtonToolTips {
    CpuStatusStorage,
    CpuStatusCoProcessor,
    CpuStatusCoProcessors,
    StoredAmount;

    public String getTranslationKey() {
        return "gui.tooltips.ae2." + name();
    }
}
