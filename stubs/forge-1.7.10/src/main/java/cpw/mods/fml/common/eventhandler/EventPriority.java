// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.eventhandler;

/** Handlers run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
