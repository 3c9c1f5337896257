// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.block.crafting;

import net.minecraft.world.item.Item;

/** What one crafting unit block adds to its CPU: storage bytes and co-processor threads. */
public interface ICraftingUnitType {
    long getStorageBytes();

    int getAcceleratorThreads();

    Item getItemFromType();
}
