// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.items.storage;

import net.minecraft.item.Item;

/** AE2's item storage cell: its byte capacity, the bytes each stored type costs, its type limit and idle drain. */
public class ItemBasicStorageCell extends Item {
    private final long totalBytes;
    private final int bytesPerType;
    private final int totalTypes;
    private final double idleDrain;

    public ItemBasicStorageCell(long totalBytes, int bytesPerType, int totalTypes, double idleDrain) {
        this.totalBytes = totalBytes;
        this.bytesPerType = bytesPerType;
        this.totalTypes = totalTypes;
        this.idleDrain = idleDrain;
        func_77625_d(1);
    }

    public long getBytes() { return totalBytes; }

    public int getBytesPerType() { return bytesPerType; }

    public int getTotalTypes() { return totalTypes; }

    public double getIdleDrain() { return idleDrain; }
}
