// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.me.common;

import appeng.api.stacks.AEKey;

/** One entry of a terminal's view of the network: a key, its stored amount, and whether it can be crafted. */
public class GridInventoryEntry {
    private final long serial;
    private final AEKey what;
    private final long storedAmount;
    private final long requestableAmount;
    private final boolean craftable;

    public GridInventoryEntry(long serial, AEKey what, long storedAmount, long requestableAmount, boolean craftable) {
        this.serial = serial;
        this.what = what;
        this.storedAmount = storedAmount;
        this.requestableAmount = requestableAmount;
        this.craftable = craftable;
    }

    public AEKey getWhat() {
        return what;
    }

    public long getStoredAmount() {
        return storedAmount;
    }

    public boolean isCraftable() {
        return craftable;
    }
}
