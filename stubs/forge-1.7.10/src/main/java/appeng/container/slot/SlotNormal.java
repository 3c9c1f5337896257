// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.slot;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;

/** A plain slot. */
public class SlotNormal extends Slot {
    public SlotNormal(IInventory inventory, int index, int x, int y) {
        super(inventory, index, x, y);
    }
}
