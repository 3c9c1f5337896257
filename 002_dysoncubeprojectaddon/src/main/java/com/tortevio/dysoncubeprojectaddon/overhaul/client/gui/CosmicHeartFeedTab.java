package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Read-only view of an active Cosmic Heart batch: its lore, the star, the progress bar and the
 * beams and sails delivered so far. The heart is fed by launching materials, never from here.
 * Laid out at 620x340 and centred; a smaller window shrinks it to fit with 6 pixels spare on
 * each side, as the hub's modular screen does, the lore column narrowing and the rows closing up.
 */
public final class CosmicHeartFeedTab extends Screen {
    private static final String HEART = "gui.dysoncubeproject.cosmic_heart.";
    private static final int WIDTH = 620;
    private static final int HEIGHT = 340;
    private static final int GOLD = 0xFFFFD166;

    private StarData star = StarData.SUN;
    private double progress;
    private boolean active;
    private boolean complete;
    private String beams = "0 / 0";
    private String sails = "0 / 0";
    private ResourceLocation starTexture;
    private int scrollLine;
    private int left;
    private int top;
    private int frameWidth;
    private int frameHeight;

    public CosmicHeartFeedTab() {
        super(Component.m_237115_(HEART + "feed.title"));
    }

    /** Beams and sails arrive formatted as "delivered / required"; progress is a percent. */
    public void updateData(StarData star, double progress, boolean active, boolean complete, String beams,
                           String sails, ResourceLocation starTexture) {
        this.star = star == null ? StarData.SUN : star;
        this.progress = Math.max(0.0, Math.min(100.0, progress));
        this.active = active;
        this.complete = complete;
        this.beams = beams;
        this.sails = sails;
        this.starTexture = starTexture;
    }

    @Override
    protected void m_7856_() {
        frameWidth = Math.max(1, Math.min(WIDTH, f_96543_ - 12));
        frameHeight = Math.max(1, Math.min(HEIGHT, f_96544_ - 12));
        left = (f_96543_ - frameWidth) / 2;
        top = (f_96544_ - frameHeight) / 2;
    }

    /** The y of a row placed at {@code y} of the full 340-pixel layout, scaled to the height shown. */
    private int row(int y) {
        return top + y * frameHeight / HEIGHT;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(left, top, left + frameWidth, top + frameHeight, 0xFFFFD45E);
        graphics.m_280509_(left + 1, top + 1, left + frameWidth - 1, top + frameHeight - 1, 0xE612151A);
        graphics.m_280653_(f_96547_, f_96539_, left + frameWidth / 2, row(10), GOLD);
        graphics.m_280614_(f_96547_, Component.m_237115_(HEART + "lore_heading"), left + 26, row(50), 0xFFBDA6FF, false);
        // The info column keeps its 196 pixels at the right; the lore wraps to the width left of it.
        int x = left + frameWidth - 220;
        // Translations hold a literal "\n" between paragraphs; the lore scrolls by whole lines.
        List<FormattedCharSequence> lore = f_96547_.m_92923_(Component.m_237113_(
                Component.m_237115_(HEART + "lore").getString().replace("\\n", "\n")), Math.max(1, x - left - 62));
        int visible = Math.max(1, (row(323) - row(69)) / 9);
        scrollLine = Math.max(0, Math.min(scrollLine, lore.size() - visible));
        for (int index = 0; index < visible && scrollLine + index < lore.size(); index++) {
            graphics.m_280649_(f_96547_, lore.get(scrollLine + index), left + 26, row(69) + index * 9, 0xFFE0E4E8,
                    false);
        }
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.dysoncubeproject.current_star",
                star.localizedDisplayName()), x, row(54), 0xFFF0F3F6, false);
        int icon = Math.min(32, row(106) - row(66) - 4);
        if (starTexture != null) graphics.m_280411_(starTexture, x, row(66), icon, icon, 0, 0, 32, 32, 32, 32);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.dysoncubeproject.cosmic_heart_progress",
                String.format(Locale.ROOT, "%.6f", progress)), x, row(106), 0xFFFFB347, false);
        // 194 pixels of bar: 50 percent fills 97.
        int bar = row(126);
        graphics.m_280509_(x, bar, x + 196, bar + 10, 0xFF30363D);
        graphics.m_280509_(x + 1, bar + 1, x + 1 + (int) Math.round(194 * progress / 100), bar + 9, 0xFFFFB347);
        graphics.m_280614_(f_96547_, Component.m_237110_("gui.dysoncubeproject.cosmic_heart_status",
                Component.m_237115_("gui.dysoncubeproject.status."
                        + (complete ? "complete" : active ? "active" : "inactive"))), x, row(144), GOLD, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(HEART + "beams", beams), x, row(164), 0xFF7FD6A3, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(HEART + "sails", sails), x, row(182), 0xFF66D9EF, false);
        int y = row(210);
        for (String hint : new String[]{"launcher_hint", "manual_hint", "no_auto"}) {
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237115_(HEART + hint), 196)) {
                graphics.m_280649_(f_96547_, line, x, y, hint.equals("no_auto") ? GOLD : 0xFFC5CDD3, false);
                y += 9;
            }
            y += 6;
        }
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.dysoncubeproject.close_esc"), x, row(326), 0xFF888888,
                false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** The lore scrolls three lines per wheel step. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scrollLine -= (int) Math.signum(delta) * 3;
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
