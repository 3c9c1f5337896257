// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.parts;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public interface IPartHelper {
    /**
     * Puts the part item on the part host at x,y,z (on the clicked side) or, failing that, on the part host
     * next to that face (facing back). False when neither position holds a part host that takes it.
     */
    boolean placeBus(ItemStack is, int x, int y, int z, int side, EntityPlayer player, World world);
}
