// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.core.localization;

import net.minecraft.util.StatCollector;

/** AE2's tooltip texts, translated from "gui.tooltips.appliedenergistics2.<name>". */
public enum ButtonToolTips {
    ItemsStored;

    public String getLocal() {
        return StatCollector.func_74838_a("gui.tooltips.appliedenergistics2." + name());
    }
}
