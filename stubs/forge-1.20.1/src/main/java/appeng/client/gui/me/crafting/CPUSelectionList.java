// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.me.crafting;

import java.util.ArrayList;
import java.util.List;

import appeng.client.gui.widgets.InfoBar;
import appeng.core.localization.ButtonToolTips;
import appeng.menu.me.crafting.CraftingStatusMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The crafting status screen's list of the grid's CPUs, one row each: its name, and an info bar with its storage
 * and, when it has any, its co-processors; the row under the mouse gives its tooltip.
 */
public class CPUSelectionList {
    private static final int ROW_HEIGHT = 23;
    private static final int TEXT_COLOR = 0x404040;

    private final CraftingStatusMenu menu;

    public CPUSelectionList(CraftingStatusMenu menu) {
        this.menu = menu;
    }

    /** Draws the rows with their top left corner at (x, y). */
    public void drawBackgroundLayer(GuiGraphics graphics, int x, int y) {
        int rowY = y;
        for (CraftingStatusMenu.CraftingCpuListEntry cpu : menu.cpuList.cpus()) {
            graphics.m_280614_(Minecraft.m_91087_().f_91062_, Component.m_237113_(cpu.name()), x + 2, rowY + 2,
                    TEXT_COLOR, false);
            InfoBar infoBar = new InfoBar();
            infoBar.add(formatStorage(cpu), TEXT_COLOR, 0.666F, 2, 13);
            if (cpu.coProcessors() > 0) {
                infoBar.add(String.valueOf(cpu.coProcessors()), TEXT_COLOR, 0.666F, 50, 13);
            }
            infoBar.render(graphics, x, rowY);
            rowY += ROW_HEIGHT;
        }
    }

    /** The tooltip of the row under the mouse (relative to the list's corner): name, storage, co-processors. */
    public List<Component> getTooltip(int mouseX, int mouseY) {
        List<CraftingStatusMenu.CraftingCpuListEntry> cpus = menu.cpuList.cpus();
        int row = mouseX < 0 || mouseY < 0 ? -1 : mouseY / ROW_HEIGHT;
        if (row < 0 || row >= cpus.size()) return List.of();
        CraftingStatusMenu.CraftingCpuListEntry cpu = cpus.get(row);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(cpu.name()));
        lines.add(ButtonToolTips.CpuStatusStorage.text(formatStorage(cpu)));
        if (cpu.coProcessors() == 1) {
            lines.add(ButtonToolTips.CpuStatusCoProcessor.text(cpu.coProcessors()));
        } else if (cpu.coProcessors() > 1) {
            lines.add(ButtonToolTips.CpuStatusCoProcessors.text(cpu.coProcessors()));
        }
        return lines;
    }

    /** The CPU's storage in bytes, in thousands (k) from 1024 up. */
    private static String formatStorage(CraftingStatusMenu.CraftingCpuListEntry cpu) {
        return cpu.storage() < 1024 ? Long.toString(cpu.storage()) : cpu.storage() / 1024 + "k";
    }
}
