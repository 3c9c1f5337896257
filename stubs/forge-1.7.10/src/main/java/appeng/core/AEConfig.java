// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.core;

import appeng.api.config.TerminalFontSize;

/** AE2's client and server options (this stand-in keeps them in memory with AE2's defaults). */
public final class AEConfig {
    public static AEConfig instance = new AEConfig();

    private final TerminalFontSize terminalFontSize = TerminalFontSize.SMALL;

    public TerminalFontSize getTerminalFontSize() {
        return terminalFontSize;
    }
}
