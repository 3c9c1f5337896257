// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.config;

/** How a power amount is scaled before it is taken; both leave it unchanged here. */
public enum PowerMultiplier {
    ONE, CONFIG
}
