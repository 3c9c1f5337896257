// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.me.crafting;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionHost;
import appeng.menu.AEBaseMenu;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** Shows a calculated plan before it is submitted, and which CPUs can take it. */
public class CraftConfirmMenu extends AEBaseMenu {
    private ICraftingPlan result;

    public CraftConfirmMenu(MenuType<?> menuType, int id, Inventory playerInventory, IActionHost host) {
        super(menuType, id, playerInventory, host);
    }

    public void setResult(ICraftingPlan result) {
        this.result = result;
    }

    /** A CPU fits the plan when it is free and has room for it. */
    public boolean cpuMatches(ICraftingCPU cpu) {
        return result != null && cpu.getAvailableStorage() >= result.bytes() && !cpu.isBusy();
    }
}
