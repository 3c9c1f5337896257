// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.config;

/** How big the stack counts in terminals are drawn. */
public enum TerminalFontSize {
    SMALL, LARGE
}
