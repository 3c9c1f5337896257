// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.config;

public enum AccessRestriction {
    NO_ACCESS, READ, WRITE, READ_WRITE;

    /** True when this access includes every right of the given one (READ_WRITE has READ and WRITE). */
    public boolean hasPermission(AccessRestriction other) {
        return (bits() & other.bits()) == other.bits();
    }

    private int bits() {
        return switch (this) {
            case NO_ACCESS -> 0;
            case READ -> 1;
            case WRITE -> 2;
            case READ_WRITE -> 3;
        };
    }
}
