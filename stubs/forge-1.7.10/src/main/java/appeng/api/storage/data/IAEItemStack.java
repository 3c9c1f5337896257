// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage.data;

import net.minecraft.item.ItemStack;

public interface IAEItemStack extends IAEStack<IAEItemStack> {
    /** A new ItemStack of this key, sized to min(size, Integer.MAX_VALUE). */
    ItemStack getItemStack();
}
