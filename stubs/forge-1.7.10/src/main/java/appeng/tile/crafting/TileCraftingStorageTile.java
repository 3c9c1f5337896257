// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.crafting;

/** A crafting storage unit: 1k, 4k, 16k or 64k bytes by the low two bits of its metadata. */
public class TileCraftingStorageTile extends TileCraftingTile {
    @Override
    public long getStorageBytes() {
        return 1024L << (2 * (func_145832_p() & 3));
    }
}
