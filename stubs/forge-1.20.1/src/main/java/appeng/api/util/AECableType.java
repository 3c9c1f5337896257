// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.util;

public enum AECableType {
    NONE,
    SMART
}
