/*
 * Shows paged, searchable content for the menu and sends the player's choices back to it. The
 * search box and its button send the query, and the arrow buttons and the digit-only page box send
 * page requests. The menu's page, pages, revision and filtered fields are read back to enable the
 * arrows, draw the page label and refill the page box. The page box is refilled only when the
 * revision differs from the last one seen, so text the player is typing is not overwritten on
 * every update. Key presses go to whichever text box has focus before the default handling.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternProviderMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

final class DysonPatternProviderScreen extends AbstractContainerScreen<DysonPatternProviderMenu> {
    private static final ResourceLocation CHEST = new ResourceLocation("textures/gui/container/generic_54.png");
    private EditBox query;
    private EditBox pageNumber;
    private Button previous;
    private Button next;
    /**
     * Starts at -1 so the first update refills the page box, unless the menu's revision is itself
     * -1.
     */
    private int seenRevision = -1;

    DysonPatternProviderScreen(DysonPatternProviderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 188 matches the stacked background strips drawn below: 17 + 20 + 55 + 96.
        f_97727_ = 188;
        // Both the second label and the page label are drawn at this vertical offset of 94.
        f_97731_ = 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        var hint = Component.m_237115_("gui.dysoncubeproject.workbench.search");
        // Keep the typed query across re-initialisation (e.g. window resize)
        var previousText = query == null ? "" : query.m_94155_();
        query = m_142416_(
                new EditBox(f_96547_, f_97735_ + 8, f_97736_ + 19, 138, 15, hint));
        query.m_257771_(hint);
        query.m_94199_(64);
        query.m_94144_(previousText);
        // The query is sent exactly as typed, without trimming.
        button("⌕", 148, 18, 20, () -> f_97732_.sendSearch(query.m_94155_()));
        previous = button("<", 91, 5, 18, () -> navigate(-1));
        next = button(">", 150, 5, 18, () -> navigate(1));
        pageNumber = m_142416_(new EditBox(
                f_96547_, f_97735_ + 112, f_97736_ + 6, 35, 13, Component.m_237115_("gui.dysoncubeproject.workbench.next")));
        pageNumber.m_94199_(4);
        // Only digits pass, and the empty string also passes; with at most 4 digits, parseInt on
        // Enter always gets a value that fits an int.
        pageNumber.m_94153_(value -> value.matches("[0-9]*"));
        // Shown one-based, so internal page 0 appears as 1.
        pageNumber.m_94144_(Integer.toString(f_97732_.page + 1));
    }

    private Button button(String label, int horizontal, int vertical, int width, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), ignored -> action.run())
                .m_252987_(f_97735_ + horizontal, f_97736_ + vertical, width, 14)
                .m_253136_());
    }

    private void navigate(int delta) {
        // Holding shift jumps 100 pages at a time
        int step = m_96638_() ? 100 : 1;
        // Clamped to 0..pages-1. For example, at page 5 of 50 with shift held, next gives 5 + 100
        // = 105, which is clamped to 49. With 0 pages the upper bound is -1, and max lifts the
        // result to 0.
        f_97732_.sendPage(Math.max(0, Math.min(f_97732_.pages - 1, f_97732_.page + delta * step)));
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (seenRevision != f_97732_.revision) {
            seenRevision = f_97732_.revision;
            pageNumber.m_94144_(Integer.toString(f_97732_.page + 1));
        }
        // With a single page both arrows end up disabled.
        previous.f_93623_ = f_97732_.page > 0;
        next.f_93623_ = f_97732_.page + 1 < f_97732_.pages;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (query.m_93696_()) {
                f_97732_.sendSearch(query.m_94155_());
                return true;
            }
            if (pageNumber.m_93696_()) {
                // An empty page box falls through to the default key handling.
                if (!pageNumber.m_94155_().isEmpty()) {
                    // Converts the typed one-based page to zero-based, so typing 12 requests page
                    // 11.
                    f_97732_.sendPage(Integer.parseInt(pageNumber.m_94155_()) - 1);
                    return true;
                }
            }
        } else if (key != GLFW.GLFW_KEY_ESCAPE && (query.m_93696_() || pageNumber.m_93696_())) {
            // A focused text box takes every other key except Escape, so typing the inventory key
            // letter does not close the screen.
            EditBox box = query.m_93696_() ? query : pageNumber;
            box.m_7933_(key, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is shortened against a limit of 79 so it stays clear of the page controls,
        // which start at x 91.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), 79), 8, 8, 0x404040, false);
        graphics.m_280614_(f_96547_, f_169604_, 8, f_97731_, 0x404040, false);
        // When not filtered, a fixed prefix comes before the counter; page 0 of 3 reads 1/3.
        var page = (f_97732_.filtered ? "" : "32768  ·  ") + (f_97732_.page + 1) + "/" + f_97732_.pages;
        graphics.m_280056_(f_96547_, page, 90, f_97731_, 0x404040, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The background is stitched from slices of the chest texture: a 17-pixel top, a flat
        // 20-pixel band behind the search row, 55 pixels of slot rows, then 96 pixels taken from
        // texture row 126.
        graphics.m_280218_(CHEST, f_97735_, f_97736_, 0, 0, f_97726_, 17);
        graphics.m_280509_(f_97735_, f_97736_ + 17, f_97735_ + f_97726_, f_97736_ + 37, 0xffc6c6c6);
        graphics.m_280218_(CHEST, f_97735_, f_97736_ + 37, 0, 17, f_97726_, 55);
        graphics.m_280218_(CHEST, f_97735_, f_97736_ + 92, 0, 126, f_97726_, 96);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn before the inherited rendering, and m_280072_ runs last so it
        // paints over the rest.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
