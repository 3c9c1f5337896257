// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

/** A container for inventories (crafting grids) that belong to no screen. */
public class ContainerNull extends Container {
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return false;
    }
}
