/*
 * Shows a centred, framed panel with a title, wrapped lore text and three coloured buttons.
 * Pressing a button sends that button's index to the server and closes the screen.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundPrimordialQiChoicePacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Offers the three paths of a pending Primordial Qi choice; the chosen path goes to the server
 * (its index: root 0, law 1, vein 2) and the screen closes. The count is the Qi the prompt named.
 */
public final class PrimordialQiChoiceScreen extends Screen {
    private static final String TEXT = "gui.dysoncubeproject.primordial_qi.";
    /**
     * CHOICES and COLORS are parallel arrays, and a button's position in them is the index sent to
     * the server.
     */
    private static final String[] CHOICES = {"choice_root", "choice_law", "choice_vein"};
    private static final int[] COLORS = {DCPUiTheme.CYAN, DCPUiTheme.GOLD, DCPUiTheme.PURPLE};
    private static final int WIDTH = 400;

    private final String count;
    private int left;
    private int top;

    public PrimordialQiChoiceScreen(String count) {
        super(Component.m_237110_(TEXT + "title", count));
        this.count = count;
    }

    @Override
    protected void m_7856_() {
        // Centres the 400-wide panel horizontally; the 200-tall panel is centred vertically but
        // kept at least 4 pixels from the top edge, so a 150-high window gives top 4 rather than
        // -25.
        left = (f_96543_ - WIDTH) / 2;
        top = Math.max(4, (f_96544_ - 200) / 2);
        for (int index = 0; index < CHOICES.length; index++) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int choice = index;
            // Buttons start at offsets 10, 140 and 270 and are 120 wide, so the last one ends at
            // 390, inside the panel.
            m_142416_(DCPButton.create(left + 10 + index * 130, top + 170, 120, 20,
                    Component.m_237115_(TEXT + CHOICES[index]), button -> choose(choice), COLORS[index]));
        }
    }

    private void choose(int index) {
        DysonCubeProject.sendToServer(new ServerboundPrimordialQiChoicePacket(index));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(left, top, left + WIDTH, top + 200, 0xFFFFAA00);
        graphics.m_280509_(left + 1, top + 1, left + WIDTH - 1, top + 199, 0xF0121820);
        graphics.m_280653_(f_96547_, f_96539_, left + WIDTH / 2, top + 10, 0xFFFFAA00);
        // Translations hold a literal "\n" between paragraphs.
        List<FormattedCharSequence> lore = f_96547_.m_92923_(Component.m_237113_(
                Component.m_237110_(TEXT + "lore", count).getString().replace("\\n", "\n")), WIDTH - 20);
        // Capped at 14 lines, so the last line starts at top+147 and stays above the buttons at
        // top+170.
        for (int line = 0; line < lore.size() && line < 14; line++) {
            graphics.m_280649_(f_96547_, lore.get(line), left + 10, top + 30 + line * 9, 0xFFE0E4E8, false);
        }
        // Drawn after the panel so the buttons appear on top of it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
