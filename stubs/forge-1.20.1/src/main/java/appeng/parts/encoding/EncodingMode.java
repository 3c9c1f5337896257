// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.parts.encoding;

/** What the pattern encoding terminal encodes. */
public enum EncodingMode {
    CRAFTING,
    PROCESSING,
    SMITHING_TABLE,
    STONECUTTING
}
