// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.config;

/** SIMULATE only reports what an operation would do; MODULATE does it. */
public enum Actionable {
    MODULATE,
    SIMULATE
}
