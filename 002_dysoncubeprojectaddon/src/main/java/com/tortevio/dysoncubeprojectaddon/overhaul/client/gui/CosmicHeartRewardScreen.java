/*
 * Builds one digits-only EditBox per CosmicHeart.Rule value, stacked ROW pixels apart, each beside
 * a label that shows that rule's applied count from the semicolon list given to the constructor.
 * Init rebuilds the boxes every time it runs, and each one starts at "0". Submit reads the boxes
 * in list order, which is rule order, turns an empty box into "0", sends the joined plan in one
 * packet and closes the screen.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicHeartRewardPlanPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.CosmicHeart;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shares a complete Cosmic Heart batch out over the rewards: one row per rule with the count
 * applied so far and an amount (digits, or "*" for the whole batch); submit sends the amounts in
 * rule order, joined by ";", and closes the screen. The server checks and applies them.
 */
public final class CosmicHeartRewardScreen extends Screen {
    private static final String REWARD = "gui.dysoncubeproject.cosmic_heart.reward.";
    private static final int WIDTH = 400;
    private static final int ROW = 22;

    private final String[] applied;
    private final String batch;
    private final List<EditBox> amounts = new ArrayList<>();
    private int left;
    private int top;

    public CosmicHeartRewardScreen(String appliedRewardCounts, String batchCountDisplay) {
        super(Component.m_237115_(REWARD + "title"));
        // A limit of -1 keeps trailing empty fields, so "3;;" gives three entries; null gives
        // none, and drawing shows "0" for any missing or empty count.
        this.applied = appliedRewardCounts == null ? new String[0] : appliedRewardCounts.split(";", -1);
        this.batch = batchCountDisplay;
    }

    @Override
    protected void m_7856_() {
        int rules = CosmicHeart.Rule.values().length;
        left = (f_96543_ - WIDTH) / 2;
        // Centres a block of 34 heading pixels, the rows and 24 for the button, but never less
        // than 2 from the top: 3 rules in a 240-high window give (240 - 124) / 2 = 58.
        top = Math.max(2, (f_96544_ - (34 + rules * ROW + 24)) / 2);
        // Init runs again on resize; without clearing, old boxes would stay in the list and the
        // plan would carry duplicate amounts.
        amounts.clear();
        for (int rule = 0; rule < rules; rule++) {
            EditBox amount = new EditBox(f_96547_, left + WIDTH - 110, top + 30 + rule * ROW, 100, 18,
                    Component.m_237115_(REWARD + "rule." + rule));
            amount.m_94199_(1000);
            // The filter accepts only digits or a single "*", so "5*" is rejected while an empty
            // box is allowed.
            amount.m_94153_(value -> value.matches("[0-9]*|\\*"));
            amount.m_94144_("0");
            amounts.add(m_142416_(amount));
        }
        // The submit button sits just below the last rule row.
        m_142416_(DCPButton.create(left + WIDTH - 110, top + 34 + rules * ROW, 100, 20,
                Component.m_237115_(REWARD + "submit"), button -> submit()));
    }

    /** An empty amount counts as zero. */
    private void submit() {
        StringJoiner plan = new StringJoiner(";");
        for (EditBox amount : amounts) plan.add(amount.m_94155_().isEmpty() ? "0" : amount.m_94155_());
        DysonCubeProject.sendToServer(new ServerboundCosmicHeartRewardPlanPacket(plan.toString()));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The panel is sized from the boxes actually built, covering the heading, every row and
        // the submit button.
        int height = 34 + amounts.size() * ROW + 26;
        graphics.m_280509_(left, top, left + WIDTH, top + height, DCPUiTheme.PURPLE);
        graphics.m_280509_(left + 1, top + 1, left + WIDTH - 1, top + height - 1, 0xF0121820);
        graphics.m_280614_(f_96547_, f_96539_, left + 10, top + 6, DCPUiTheme.TEXT, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(REWARD + "required", batch), left + 10, top + 17,
                DCPUiTheme.GOLD, false);
        for (int rule = 0; rule < amounts.size(); rule++) {
            // A rule with no count in the list, or an empty one, shows "0".
            String count = rule < applied.length && !applied[rule].isEmpty() ? applied[rule] : "0";
            graphics.m_280614_(f_96547_, Component.m_237110_(REWARD + "applied",
                    Component.m_237115_(REWARD + "rule." + rule), count), left + 10, top + 35 + rule * ROW,
                    DCPUiTheme.TEXT_MUTED, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
