// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.me.crafting;

import java.util.List;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.me.crafting.CraftingStatusMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The crafting status screen: the list of the grid's CPUs, and the hovered CPU's tooltip. */
public class CraftingStatusScreen extends AEBaseScreen<CraftingStatusMenu> {
    private static final int LIST_X = 8;
    private static final int LIST_Y = 19;

    private final CPUSelectionList cpuList;

    public CraftingStatusScreen(CraftingStatusMenu menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
        this.cpuList = new CPUSelectionList(menu);
    }

    /**
     * AE2's screen also lets a CPU be selected and shows its job's progress; this stub draws only
     * the list and tooltip.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = f_97735_ + LIST_X;
        int y = f_97736_ + LIST_Y;
        cpuList.drawBackgroundLayer(graphics, x, y);
        List<Component> tooltip = cpuList.getTooltip(mouseX - x, mouseY - y);
        if (!tooltip.isEmpty()) graphics.renderComponentTooltip(f_96547_, tooltip, mouseX, mouseY);
    }
}
