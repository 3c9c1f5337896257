// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.implementations;

import appeng.api.config.Settings;
import appeng.api.config.ViewItems;
import appeng.api.storage.data.IAEStack;
import appeng.client.gui.AEBaseGui;
import appeng.client.gui.slots.VirtualMEMonitorableSlot;
import appeng.client.gui.slots.VirtualMESlot;
import appeng.client.gui.widgets.GuiImgButton;
import appeng.client.me.ItemRepo;
import appeng.container.implementations.ContainerMEMonitorable;
import appeng.core.localization.ButtonToolTips;
import appeng.core.localization.GuiText;
import appeng.parts.reporting.PartTerminal;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;

/**
 * An ME terminal screen: a 9 x 6 grid of virtual slots over the container's last snapshot, filtered by the terminal's
 * VIEW_MODE (the button left of the panel cycles it). A click on a virtual slot goes to {@link #handleVirtualSlotClick}.
 */
public class GuiMEMonitorable extends AEBaseGui {
    private static final int COLUMNS = 9;
    private static final int ROWS = 6;

    private final PartTerminal host;
    private final ContainerMEMonitorable monitorable;
    private final ItemRepo repo = new ItemRepo();
    private final List<VirtualMESlot> virtualSlots = new ArrayList<>();
    private GuiImgButton viewModeButton;
    private int lastMouseX;
    private int lastMouseY;

    public GuiMEMonitorable(InventoryPlayer inventoryPlayer, PartTerminal host, ContainerMEMonitorable container) {
        super(container);
        this.host = host;
        this.monitorable = container;
        this.field_147000_g = 222;
    }

    /**
     * Lays out a fixed grid with no scrollbar or search box, unlike AE2's terminal, which sizes
     * its rows to the screen and scrolls and filters its list.
     */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        virtualSlots.clear();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                registerVirtualSlots(new VirtualMEMonitorableSlot(8 + col * 18, 18 + row * 18, repo,
                        row * COLUMNS + col, null));
            }
        }
        viewModeButton = new GuiImgButton(field_147003_i - 18, field_147009_r + 8, Settings.VIEW_MODE, getSortDisplay());
        field_146292_n.add(viewModeButton);
        repo.update(monitorable.getDisplayedStacks(), getSortDisplay());
    }

    protected void registerVirtualSlots(VirtualMESlot slot) {
        virtualSlots.add(slot);
    }

    public List<VirtualMESlot> getVirtualSlots() { return virtualSlots; }

    /** The terminal's VIEW_MODE. */
    public ViewItems getSortDisplay() {
        Object mode = host.getConfigManager().getSetting(Settings.VIEW_MODE);
        return mode instanceof ViewItems view ? view : ViewItems.ALL;
    }

    /** The title: the original text. */
    protected String getGuiDisplayName(String original) {
        return original;
    }

    /** The virtual slot under the mouse (as last drawn), or null. */
    public VirtualMESlot getVirtualMESlotUnderMouse() {
        for (VirtualMESlot slot : virtualSlots) {
            if (slot.isHovered(lastMouseX - field_147003_i, lastMouseY - field_147009_r)) return slot;
        }
        return null;
    }

    /** A click on a virtual slot; true when handled. */
    protected boolean handleVirtualSlotClick(VirtualMESlot slot, int mouseButton) {
        return false;
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        VirtualMESlot slot = getVirtualMESlotUnderMouse();
        if (slot != null && handleVirtualSlotClick(slot, button)) return;
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button == viewModeButton) {
            ViewItems[] modes = ViewItems.values();
            ViewItems next = modes[(getSortDisplay().ordinal() + 1) % modes.length];
            host.getConfigManager().putSetting(Settings.VIEW_MODE, next);
            viewModeButton.set(next);
            repo.update(monitorable.getDisplayedStacks(), next);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        repo.update(monitorable.getDisplayedStacks(), getSortDisplay());
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public void drawFG(int offsetX, int offsetY, int mouseX, int mouseY) {
        field_146289_q.func_78276_b(getGuiDisplayName(GuiText.Terminal.getLocal()), 8, 6, 0x404040);
        for (VirtualMESlot slot : virtualSlots) {
            slot.drawStackAndOverlay(field_146297_k, mouseX - offsetX, mouseY - offsetY);
        }
    }

    /**
     * Draws no background here, while AE2 binds the terminal texture and draws the panel.
     */
    @Override
    public void drawBG(int offsetX, int offsetY, int mouseX, int mouseY) {}

    /** The item tooltip, plus the stored amount of the stack under the mouse. */
    public List<String> handleItemTooltip(ItemStack stack, int mouseX, int mouseY, List<String> lines) {
        List<String> out = new ArrayList<>(lines);
        VirtualMESlot slot = getVirtualMESlotUnderMouse();
        IAEStack<?> shown = slot instanceof VirtualMEMonitorableSlot ? slot.getAEStack() : null;
        if (shown != null) {
            out.add(EnumChatFormatting.GRAY + String.format(ButtonToolTips.ItemsStored.getLocal(),
                    NumberFormat.getNumberInstance(Locale.US).format(shown.getStackSize())));
        }
        return out;
    }
}
