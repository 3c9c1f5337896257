// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** A menu nobody opens, owning the crafting grids used to test recipes. */
public class AutoCraftingMenu extends AbstractContainerMenu {
    public AutoCraftingMenu() {
        super(null, 0);
    }

    @Override
    public boolean m_6875_(Player player) {
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
