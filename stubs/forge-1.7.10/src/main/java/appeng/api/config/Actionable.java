// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.config;

/** MODULATE performs a change; SIMULATE only reports what the change would do. */
public enum Actionable {
    MODULATE, SIMULATE
}
