/*
 * Shows one Dyson hub as a centred 580x340 panel. A fixed button column on the left stays in
 * place, and a content column at x+152 shows either the overview or the Cosmic Heart page,
 * depending on showHeart. updateData stores display strings that are already formatted, and render
 * only reads them each frame. It is called either by the caller directly or through
 * refreshFromClientSnapshot, which rebuilds the snapshot from the client's sphere copy.
 * updateButtons keeps the single action button's label and active state in step with the heart
 * flags, and it tolerates running before init. Navigation buttons mark the realtime subscription
 * to survive before swapping screens, and the close hook ends it otherwise.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.client.DCPUiBridge;
import com.tortevio.dysoncubeprojectaddon.client.gui.SubscribeDysonGuiAddon;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundOpenCosmicHeartRewardPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.render.StarTextureManager;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.ClientDysonSphere;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The plain Dyson hub screen, used when the modular one cannot open: an overview page (star,
 * energy, hierarchy) and a Cosmic Heart page, laid out at 580x340 and centred. Its numbers come
 * from {@link #updateData}, formatted in the player's number mode when they arrive.
 */
public final class DysonHubScreen extends Screen {
    /**
     * Logical panel size. init centres it, so on a window smaller than this, left or top comes out
     * negative and the panel overhangs the edges.
     */
    private static final int WIDTH = 580;
    private static final int HEIGHT = 340;
    /**
     * Full-alpha ARGB text colours: TEXT for primary lines, MUTED for secondary ones.
     */
    private static final int TEXT = 0xFFE8F0F3;
    private static final int MUTED = 0xFF9AAAB4;

    /**
     * These defaults are what the screen shows before the first updateData, and they match the
     * fallbacks updateData uses for missing values.
     */
    private StarData star = StarData.SUN;
    private ResourceLocation starTexture;
    private String totalPower = "0";
    private String storedEnergy = "0";
    private String totalWrapped = "0";
    private String hierarchyLevel = "SINGLE_STAR";
    private String hierarchyBatch = "1";
    private String hierarchyNextThreshold = "0";
    private boolean hierarchyBatchCapped;
    private boolean universeAwakened;
    private String darkMatterResonance = "0";
    private boolean heartActive;
    /**
     * Percent in 0..100 after updateData clamps it. The heart page turns it into bar pixels at 4
     * per percent.
     */
    private double heartProgress;
    private boolean heartComplete;
    private String heartBatch = "0";
    private String queuedHearts = "0";
    private String heartBeams = "0 / 0";
    private String heartSails = "0 / 0";
    /**
     * Selects the page drawn by render. init does not reset it, so a re-init such as a resize
     * keeps the current page.
     */
    private boolean showHeart;
    /**
     * Panel origin in screen coordinates, set only in init and used by every draw call and button
     * position.
     */
    private int left;
    private int top;
    /**
     * Kept so the toggle callback can relabel its own button after the mode flips.
     */
    private Button unitButton;
    /**
     * Stays null until init, which is why updateButtons returns early when it is unset.
     */
    private Button actionButton;
    /** The hub shown (BlockPos.asLong), which the energy source button names. */
    private final long blockPos;

    public DysonHubScreen(long blockPos) {
        super(Component.m_237115_("gui.dysoncubeproject.dyson_hub.title"));
        this.blockPos = blockPos;
    }

    /**
     * Takes a new snapshot. A missing star shows as the Sun, progress is clamped to 0..100, and
     * the display strings are formatted once here (the calculation forms are not shown).
     */
    public void updateData(StarData star, double totalPower, String totalWrappedExact, String hierarchyLevel,
                           String hierarchyBatchDisplay, String hierarchyNextThresholdDisplay,
                           boolean hierarchyBatchCapped, boolean universeAwakened, String darkMatterResonanceExact,
                           boolean cosmicHeartActive, double cosmicHeartProgress, boolean cosmicHeartComplete,
                           String cosmicHeartBatchDisplay, String queuedCosmicHeartDisplay,
                           String cosmicHeartBeamDisplay, String cosmicHeartSailDisplay, String powerDisplay,
                           String storedEnergyDisplay, String powerCalculation, String storedEnergyCalculation,
                           ResourceLocation starTexture) {
        // A null star falls back to the Sun, so the overview's star lines always have something to
        // show.
        this.star = star == null ? StarData.SUN : star;
        this.starTexture = starTexture;
        // Each value is passed through orElse first, so a null or blank string becomes "0" before
        // NumberUtils formats it in the current display mode.
        this.totalPower = NumberUtils.getDisplayAmount(orElse(powerDisplay, "0"));
        this.storedEnergy = NumberUtils.getDisplayAmount(orElse(storedEnergyDisplay, "0"));
        // The wrapped count uses the compact absolute calculation form rather than the
        // display-amount form used for power and energy.
        this.totalWrapped = NumberUtils.getCompactAbsoluteCalculation(orElse(totalWrappedExact, "0"));
        this.hierarchyLevel = orElse(hierarchyLevel, "SINGLE_STAR");
        this.hierarchyBatch = NumberUtils.getDisplayAmount(orElse(hierarchyBatchDisplay, "1"));
        this.hierarchyNextThreshold = NumberUtils.getDisplayAmount(orElse(hierarchyNextThresholdDisplay, "0"));
        this.hierarchyBatchCapped = hierarchyBatchCapped;
        this.universeAwakened = universeAwakened;
        this.darkMatterResonance = NumberUtils.getCompactAbsoluteCalculation(orElse(darkMatterResonanceExact, "0"));
        this.heartActive = cosmicHeartActive;
        // Clamp example: 120.5 becomes 100 and -3 becomes 0, so the heart bar can never draw past
        // its 400-pixel track or backwards.
        this.heartProgress = Math.max(0.0, Math.min(100.0, cosmicHeartProgress));
        this.heartComplete = cosmicHeartComplete;
        this.heartBatch = NumberUtils.getDisplayAmount(orElse(cosmicHeartBatchDisplay, "0"));
        this.queuedHearts = NumberUtils.getDisplayAmount(orElse(queuedCosmicHeartDisplay, "0"));
        this.heartBeams = NumberUtils.getDisplayProgressPair(orElse(cosmicHeartBeamDisplay, "0 / 0"));
        this.heartSails = NumberUtils.getDisplayProgressPair(orElse(cosmicHeartSailDisplay, "0 / 0"));
        // Relabels the action button at once, so a heart that becomes active or complete while the
        // screen is open changes the button without reopening.
        updateButtons();
    }

    /** Re-reads the client's copy of the progress, e.g. after the number mode changed. */
    public void refreshFromClientSnapshot() {
        // Builds the same packet shape the server sends, so this refresh and a network update go
        // through one updateData path.
        ClientboundOpenDysonHubPacket packet = ClientDysonSphere.createHubPacket();
        StarData star = StarData.deserializeFromString(packet.serializedStar);
        updateData(star, packet.totalPower, packet.totalWrappedExact, packet.hierarchyLevel,
                packet.hierarchyBatchDisplay, packet.hierarchyNextThresholdDisplay, packet.hierarchyBatchCapped,
                packet.universeAwakened, packet.darkMatterResonanceExact, packet.cosmicHeartActive,
                packet.cosmicHeartProgress, packet.cosmicHeartComplete, packet.cosmicHeartBatchDisplay,
                packet.queuedCosmicHeartDisplay, packet.cosmicHeartBeamDisplay, packet.cosmicHeartSailDisplay,
                packet.powerDisplay, packet.storedEnergyDisplay, packet.powerCalculation,
                packet.storedEnergyCalculation, StarTextureManager.getTexture(star));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel. For example, a 854-wide window gives left = (854 - 580) / 2 = 137.
        left = (f_96543_ - WIDTH) / 2;
        top = (f_96544_ - HEIGHT) / 2;
        m_142416_(DCPButton.create(left + 500, top + 8, 68, 20,
                Component.m_237115_("guide.dysoncubeproject.close"), button -> m_7379_()));
        // The label is read when the button is built, so the toggle callback must relabel it
        // explicitly after the mode changes.
        unitButton = m_142416_(DCPButton.create(left + 12, top + 44, 116, 18, NumberUtils.getDisplayModeLabel(),
                button -> {
                    // Strings are formatted only once when data arrives, so after flipping the
                    // mode the bridge has to push fresh data. Otherwise the old mode's text would
                    // stay on screen.
                    NumberUtils.toggleDisplayMode();
                    unitButton.m_93666_(NumberUtils.getDisplayModeLabel());
                    DCPUiBridge.refreshOpenDysonHub();
                }, DCPUiTheme.GOLD));
        // Page switches only flip showHeart. render picks the draw method on the next frame, and
        // the left column is the same on both pages.
        m_142416_(DCPButton.create(left + 12, top + 68, 116, 22,
                Component.m_237115_("gui.dysoncubeproject.nav.overview"), button -> showHeart = false));
        m_142416_(DCPButton.create(left + 12, top + 94, 116, 22,
                Component.m_237115_("gui.dysoncubeproject.nav.cosmic_heart"), button -> showHeart = true, DCPUiTheme.PURPLE));
        m_142416_(DCPButton.create(left + 12, top + 120, 116, 22,
                Component.m_237115_("gui.dysoncubeproject.nav.settings"), button -> {
                    // Must run before the screen swap: closing this screen calls screenClosed in
                    // m_7861_, which would otherwise end the realtime subscription.
                    SubscribeDysonGuiAddon.preserveSubscriptionOnNextClose();
                    DCPUiBridge.openSettings(this);
                }));
        m_142416_(DCPButton.create(left + 12, top + 146, 116, 22,
                Component.m_237115_("gui.dysoncubeproject.nav.guide"), button -> {
                    SubscribeDysonGuiAddon.preserveSubscriptionOnNextClose();
                    DCPUiBridge.openGuide();
                }, DCPUiTheme.PURPLE));
        // The server steps the hub to the next sphere and sends the hub screen again.
        m_142416_(DCPButton.create(left + 12, top + 172, 116, 22,
                Component.m_237115_("gui.dysoncubeproject.nav.energy_source"), button -> DysonCubeProject.sendToServer(
                        new ServerboundDysonHubPacket(blockPos, "energy_source_next", "")), DCPUiTheme.GOLD));
        // Kept inside a window shorter than the layout, so it can still be clicked.
        actionButton = m_142416_(DCPButton.create(left + 152, Math.min(top + 306, f_96544_ - 26), 416, 22,
                actionLabel(), button -> act()));
        // Needed because updateData may already have run while actionButton was still null, which
        // left the label and active state unapplied.
        updateButtons();
    }

    /** Complete settles the reward on the server; active opens the feed view; otherwise nothing. */
    private void act() {
        // Complete is checked first, so a heart that reports both complete and active is settled
        // rather than fed.
        if (heartComplete) {
            DysonCubeProject.sendToServer(new ServerboundOpenCosmicHeartRewardPacket());
        } else if (heartActive) {
            // The feed view gets a copy of the current heart values. The bridge swaps screens
            // without dropping the Dyson sync that this screen relies on.
            CosmicHeartFeedTab feed = new CosmicHeartFeedTab();
            feed.updateData(star, heartProgress, heartActive, heartComplete, heartBeams, heartSails, starTexture);
            DCPUiBridge.setScreenPreservingDysonSync(feed);
        }
    }

    private void updateButtons() {
        if (actionButton == null) return;
        actionButton.m_93666_(actionLabel());
        // The button is clickable exactly in the two cases act handles. In the waiting state it
        // shows the wait label and stays inert.
        actionButton.f_93623_ = heartActive || heartComplete;
    }

    private Component actionLabel() {
        // Uses the same complete, then active, then waiting priority as act and heartStatus, so
        // the label always matches what a click would do.
        return Component.m_237115_(heartComplete ? "gui.dysoncubeproject.cosmic_heart.settle_btn"
                : heartActive ? "gui.dysoncubeproject.cosmic_heart.feed_btn"
                : "gui.dysoncubeproject.cosmic_heart.wait_btn");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills the whole panel cyan, then an inset dark rectangle one pixel smaller on every
        // side, which leaves a one-pixel cyan border.
        m_280273_(graphics);
        graphics.m_280509_(left, top, left + WIDTH, top + HEIGHT, DCPUiTheme.CYAN);
        graphics.m_280509_(left + 1, top + 1, left + WIDTH - 1, top + HEIGHT - 1, 0xF0121820);
        graphics.m_280614_(f_96547_, f_96539_, left + 12, top + 14, TEXT, false);
        // Both page methods start at top + 44 in the content column, so the page body never
        // overlaps the left button column.
        if (showHeart) drawHeart(graphics); else drawOverview(graphics);
        // Widgets are drawn after the panel, so buttons appear on top of the background fill.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOverview(GuiGraphics graphics) {
        int y = top + 44;
        y = line(graphics, y, TEXT, "gui.dysoncubeproject.current_star", star.localizedDisplayName());
        y = line(graphics, y, MUTED, "gui.dysoncubeproject.star_type", star.type());
        // Mass is shown with two decimals, for example 1.0 becomes "1.00".
        y = line(graphics, y, MUTED, "gui.dysoncubeproject.star_mass", String.format("%.2f", star.massInMSun()));
        // Draws the whole 42x42 star texture at its native size near the right edge. With no
        // texture, nothing is drawn there.
        if (starTexture != null) graphics.m_280411_(starTexture, left + 510, top + 44, 42, 42, 0, 0, 42, 42, 42, 42);
        // The extra 6 pixels separate the star group from the energy group. The same gap is used
        // before the hierarchy and heart groups.
        y = line(graphics, y + 6, DCPUiTheme.GOLD, "gui.dysoncubeproject.total_power", totalPower);
        y = line(graphics, y, DCPUiTheme.CYAN, "gui.dysoncubeproject.energy_buffer", storedEnergy);
        // Resonance is shown as an exponent of two. For example, a formatted value of "12" is
        // shown as "2^(12)".
        y = line(graphics, y, DCPUiTheme.PURPLE, "gui.dysoncubeproject.dark_matter_resonance", "2^(" + darkMatterResonance + ")");
        // The translation key comes from the lowercased level name, so "STAR_HUB" uses
        // "...hierarchy.star_hub" and is ranked 5 by rank().
        y = line(graphics, y + 6, TEXT, "gui.dysoncubeproject.hierarchy_level", rank(),
                Component.m_237115_("gui.dysoncubeproject.hierarchy." + hierarchyLevel.toLowerCase(Locale.ROOT)));
        y = line(graphics, y, MUTED, "gui.dysoncubeproject.wrapped_count", totalWrapped);
        // Both keys receive the batch and the next threshold. Only the chosen text differs once
        // the batch is capped.
        y = line(graphics, y, MUTED, hierarchyBatchCapped ? "gui.dysoncubeproject.hierarchy_batch_capped"
                : "gui.dysoncubeproject.hierarchy_batch_next", hierarchyBatch, hierarchyNextThreshold);
        y = line(graphics, y, universeAwakened ? DCPUiTheme.PURPLE : MUTED, "gui.dysoncubeproject.universe_awakened_status",
                Component.m_237115_(universeAwakened ? "gui.dysoncubeproject.status.active"
                        : "gui.dysoncubeproject.status.inactive"));
        // The heart line turns green once complete and is purple otherwise. Progress is shown with
        // four decimals on the next line.
        y = line(graphics, y + 6, heartComplete ? DCPUiTheme.GREEN : DCPUiTheme.PURPLE,
                "gui.dysoncubeproject.cosmic_heart_status_count", heartStatus(), heartBatch, queuedHearts);
        line(graphics, y, MUTED, "gui.dysoncubeproject.cosmic_heart_progress", String.format("%.4f", heartProgress));
    }

    private void drawHeart(GuiGraphics graphics) {
        int y = top + 44;
        y = line(graphics, y, DCPUiTheme.PURPLE, "gui.dysoncubeproject.card.cosmic_heart");
        y = line(graphics, y, TEXT, "gui.dysoncubeproject.cosmic_heart_status_count", heartStatus(), heartBatch,
                queuedHearts);
        y = line(graphics, y, MUTED, "gui.dysoncubeproject.cosmic_heart_progress", String.format("%.4f", heartProgress));
        // The bar is 400 pixels wide; 25 percent fills 100 of them.
        graphics.m_280509_(left + 152, y, left + 552, y + 8, 0xFF30363D);
        // The fill width is round(4 * progress), so 100 percent fills exactly the 400-pixel grey
        // track from left+152 to left+552.
        graphics.m_280509_(left + 152, y, left + 152 + (int) Math.round(4.0 * heartProgress), y + 8,
                heartComplete ? DCPUiTheme.GREEN : DCPUiTheme.PURPLE);
        // The 14-pixel step clears the 8-pixel-tall bar drawn at y before the next line starts.
        y = line(graphics, y + 14, DCPUiTheme.BLUE, "gui.dysoncubeproject.cosmic_heart.beams", heartBeams);
        y = line(graphics, y, DCPUiTheme.BLUE, "gui.dysoncubeproject.cosmic_heart.sails", heartSails);
        y = line(graphics, y + 6, MUTED, "gui.dysoncubeproject.cosmic_heart.manual_hint");
        line(graphics, y, DCPUiTheme.GOLD, "gui.dysoncubeproject.cosmic_heart.no_auto");
    }

    /** Draws one translated line in the content column and returns the y of the next one. */
    private int line(GuiGraphics graphics, int y, int color, String key, Object... args) {
        // Translates the key with the given arguments. Every line advances y by a fixed 14 pixels,
        // whatever the text length.
        graphics.m_280614_(f_96547_, Component.m_237110_(key, args), left + 152, y, color, false);
        return y + 14;
    }

    /**
     * Same priority as the action button: complete wins over active, and anything else reads as
     * inactive.
     */
    private Component heartStatus() {
        return Component.m_237115_(heartComplete ? "gui.dysoncubeproject.status.complete"
                : heartActive ? "gui.dysoncubeproject.status.active" : "gui.dysoncubeproject.status.inactive");
    }

    /** 1-based rank of the hierarchy level; an unknown name ranks 1. */
    private int rank() {
        // The order of this array defines the rank. STAR_UNIVERSE ranks 8, and matching is
        // case-sensitive, so "galaxy" would fall through to 1.
        String[] levels = {"SINGLE_STAR", "STAR_CLUSTER", "GALAXY", "STAR_RIVER", "STAR_HUB", "STAR_DOME",
                "STAR_DOMAIN", "STAR_UNIVERSE"};
        for (int index = 0; index < levels.length; index++) {
            if (levels[index].equals(hierarchyLevel)) return index + 1;
        }
        return 1;
    }

    /** Closing the hub ends the realtime subscription unless the close is a screen swap. */
    @Override
    public void m_7861_() {
        // Called before super so the subscription addon can decide, from any earlier preserve
        // flag, whether this close ends the realtime feed.
        SubscribeDysonGuiAddon.screenClosed();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the open hub.
        return false;
    }

    private static String orElse(String value, String fallback) {
        // Whitespace-only strings count as missing too. For example, "  " takes the fallback, just
        // like null.
        return value == null || value.isBlank() ? fallback : value;
    }
}
