// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.parts;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** A tile holding parts, one per side. */
public interface IPartHost {
    IPart getPart(ForgeDirection side);

    /** Makes the part from the stack (an IPartItem) and mounts it; the side it went on, or null. */
    ForgeDirection addPart(ItemStack is, ForgeDirection side, EntityPlayer owner);

    TileEntity getTile();

    /** The host's saved state changed (a part's settings). */
    void markForSave();
}
