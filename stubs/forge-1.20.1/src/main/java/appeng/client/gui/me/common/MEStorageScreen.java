// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.me.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.TabButton;
import appeng.core.localization.ButtonToolTips;
import appeng.core.localization.Tooltips;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.common.MEStorageMenu;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * An ME terminal screen: each tick it lists what its menu's network stores as repo slots (nine to
 * a row), and draws their amounts and, under the mouse, their tooltip.
 */
public class MEStorageScreen<C extends MEStorageMenu> extends AEBaseScreen<C> {
    private static final int COLUMNS = 9;

    private final List<RepoSlot> repo = new ArrayList<>();
    private final Map<AEKey, Long> serials = new HashMap<>();

    public MEStorageScreen(C menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
    }

    /** The tab that opens the crafting status (the network's CPUs) in place of the terminal. */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(new TabButton(ButtonToolTips.CraftingStatus.text(), ignored -> f_97732_.showCraftingStatus()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        repo.clear();
        IGridNode node = f_97732_.getNetworkNode();
        IGrid grid = node == null || !node.isActive() ? null : node.getGrid();
        if (grid == null) return;
        int index = 0;
        for (Object2LongMap.Entry<AEKey> stored : grid.getStorageService().getInventory().getAvailableStacks()) {
            AEKey what = stored.getKey();
            long serial = serials.computeIfAbsent(what, ignored -> (long) serials.size() + 1);
            boolean craftable = !grid.getCraftingService().getCraftingFor(what).isEmpty();
            GridInventoryEntry entry = new GridInventoryEntry(serial, what, stored.getLongValue(), 0, craftable);
            repo.add(new RepoSlot(entry, 9 + index % COLUMNS * 18, 18 + index / COLUMNS * 18));
            index++;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        for (RepoSlot slot : repo) {
            renderSlot(graphics, slot);
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                renderGridInventoryEntryTooltip(graphics, slot.getEntry(), mouseX, mouseY);
            }
        }
    }

    /** Draws a repo slot's amount label (or "+" for an entry that is only craftable). */
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        if (!(slot instanceof RepoSlot repoSlot) || repoSlot.getEntry() == null) return;
        GridInventoryEntry entry = repoSlot.getEntry();
        String text = entry.getStoredAmount() > 0 ? StackSizeRenderer.formatAmount(entry.getStoredAmount())
                : entry.isCraftable() ? "+" : "";
        if (!text.isEmpty()) {
            StackSizeRenderer.renderSizeLabel(graphics, f_96547_, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_,
                    text, false);
        }
    }

    /** The entry's name and, when its label abbreviates it, its stored amount; an item's as an item tooltip. */
    protected void renderGridInventoryEntryTooltip(GuiGraphics graphics, GridInventoryEntry entry, int x, int y) {
        AEKey what = entry.getWhat();
        long amount = entry.getStoredAmount();
        List<Component> lines = new ArrayList<>();
        lines.add(what.getDisplayName());
        if (Tooltips.shouldShowAmountTooltip(what, amount)) {
            lines.add(Tooltips.getAmountTooltip(ButtonToolTips.StoredAmount, what, amount));
        }
        if (what instanceof AEItemKey item) {
            graphics.renderTooltip(f_96547_, lines, Optional.empty(), item.toStack(), x, y);
        } else {
            graphics.renderComponentTooltip(f_96547_, lines, x, y);
        }
    }

    @Override
    public void removed() {
        super.removed();
        repo.clear();
    }
}
