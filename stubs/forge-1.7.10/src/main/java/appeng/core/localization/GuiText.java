// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.core.localization;

import net.minecraft.util.StatCollector;

/** AE2's screen texts, translated from "gui.appliedenergistics2.<name>". */
public enum GuiText {
    InterfaceTerminal, InterfaceTerminalHint, Patterns, Priority, Terminal;

    public String getLocal() {
        return StatCollector.func_74838_a("gui.appliedenergistics2." + name());
    }
}
