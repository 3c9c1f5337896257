// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.parts;

import net.minecraft.item.ItemStack;

/** An item that becomes a part. */
public interface IPartItem {
    IPart createPartFromItemStack(ItemStack is);
}
