/*
 * Builds and shows a two-section hub screen for a Dyson sphere from a server packet. HubState.from
 * turns the packet's raw strings into formatted display text and a clamped progress value.
 * createUi lays out a header, a sidebar and a scrolling content card, and the section index (0 for
 * the overview, anything else for the Cosmic Heart) decides which body fills the card. Sidebar
 * buttons never change the open screen in place; each one opens a new screen built from the same
 * HubState with a different section. refreshOpenFromClientSnapshot rebuilds the open screen from
 * the client's sphere copy and keeps its hub position and section.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.client.DCPUiBridge;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundOpenCosmicHeartRewardPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.render.StarTextureManager;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.ClientDysonSphere;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Main Dyson hub screen with an overview section and a Cosmic Heart section. */
public final class DysonHubLDLib2Screen extends DCPModularUIScreen {
    /**
     * Design size of the root element. The same pair is handed to responsiveUi together with the
     * root at the end of createUi.
     */
    private static final int GUI_WIDTH = 580;
    private static final int GUI_HEIGHT = 340;
    /**
     * Fixed sidebar width; the content card takes what is left through flexGrow(1). For example,
     * 580 minus the root's 8 padding on each side leaves 564, and 564 - 136 = 428 for the content
     * card.
     */
    private static final int SIDEBAR_WIDTH = 136;

    /**
     * Section index. createUi treats 0 as the overview and any other value as the Cosmic Heart;
     * the shown callers pass only 0 or 1.
     */
    private final int section;
    /** The hub shown, kept so a refresh from the client's copy still names it. */
    private final long blockPos;

    /**
     * A screen opened from a packet always starts on the overview section.
     */
    public DysonHubLDLib2Screen(ClientboundOpenDysonHubPacket data) {
        this(HubState.from(data), 0);
    }

    /**
     * createUi runs inside the super call, before any field is assigned, so it builds the UI from
     * the parameters and never from this object's fields.
     */
    private DysonHubLDLib2Screen(HubState state, int section) {
        super(createUi(state, section), Component.m_237115_("gui.dysoncubeproject.dyson_hub.title"), DCPUiTheme.CYAN);
        this.section = section;
        this.blockPos = state.blockPos;
    }

    /**
     * Does nothing unless the open screen is one of these hubs. The snapshot packet gets the open
     * hub's blockPos written into it, so the energy-source button keeps addressing the same hub.
     * The section passed on keeps the user on the tab they were viewing.
     */
    public static void refreshOpenFromClientSnapshot() {
        if (Minecraft.m_91087_().f_91080_ instanceof DysonHubLDLib2Screen screen) {
            ClientboundOpenDysonHubPacket packet = ClientDysonSphere.createHubPacket();
            packet.blockPos = screen.blockPos;
            DCPUiBridge.setScreenPreservingDysonSync(new DysonHubLDLib2Screen(HubState.from(packet), screen.section));
        }
    }

    /**
     * Builds the tree as root → header (title, live tag, close) and body (sidebar card plus
     * content card). Only the content card's scroller body and its title depend on the section.
     */
    private static ForgeUI.ModularUI createUi(HubState state, int section) {
        var root = new ForgeUI.UIElement();
        root.layout(layout -> layout.width(GUI_WIDTH).height(GUI_HEIGHT).paddingAll(8)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        root.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(DCPUiTheme.SURFACE, DCPUiTheme.CYAN)));

        var header = new ForgeUI.UIElement();
        header.layout(layout -> layout.widthPercent(100).height(30).paddingHorizontal(8)
                .flexDirection(ForgeUI.FlexDirection.ROW));
        header.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(DCPUiTheme.SURFACE_RAISED, DCPUiTheme.BORDER)));
        var headerTitle = DCPUiComponents.label(
                Component.m_237115_("gui.dysoncubeproject.dyson_hub.title"), DCPUiTheme.TEXT, 12);
        headerTitle.layout(layout -> layout.flexGrow(1).heightPercent(100));
        // Moves the title 3 units down inside its full-height slot in the 30-high header; the live
        // tag below gets the same shift so the two stay level.
        headerTitle.transform(transform -> transform.translate(0, 3));
        var live = DCPUiComponents.label(Component.m_237115_("gui.dysoncubeproject.nav.live"), DCPUiTheme.GREEN, 8);
        live.layout(layout -> layout.width(72).heightPercent(100));
        live.transform(transform -> transform.translate(0, 3));
        var close = DCPUiComponents.button(Component.m_237115_("guide.dysoncubeproject.close"), DCPUiTheme.CYAN,
                () -> Minecraft.m_91087_().m_91152_(null));
        close.layout(layout -> layout.width(68).height(20));
        header.addChildren(headerTitle, live, close);

        var body = new ForgeUI.UIElement();
        body.layout(layout -> layout.widthPercent(100).flexGrow(1).paddingTop(6)
                .flexDirection(ForgeUI.FlexDirection.ROW));

        var navigation = DCPUiComponents.card(DCPUiTheme.CYAN);
        navigation.layout(layout -> layout.width(SIDEBAR_WIDTH).heightPercent(100).paddingAll(6)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        var navigationTitle = DCPUiComponents.label(
                Component.m_237115_("gui.dysoncubeproject.nav.system"), DCPUiTheme.TEXT, 9);
        navigationTitle.layout(layout -> layout.widthPercent(100).height(18));
        var navigationSubtitle = DCPUiComponents.label(
                Component.m_237115_("gui.dysoncubeproject.nav.subtitle"), DCPUiTheme.TEXT_MUTED, 7);
        navigationSubtitle.layout(layout -> layout.widthPercent(100).height(14));

        // The strings in HubState are formatted once, in HubState.from, so the current state
        // cannot show a new display mode by itself. That is why the refresh call follows the
        // toggle.
        var unitToggle = DCPUiComponents.button(NumberUtils.getDisplayModeLabel(), DCPUiTheme.GOLD, () -> {
            NumberUtils.toggleDisplayMode();
            DCPUiBridge.refreshOpenDysonHub();
        });
        // This button is left out of the loop below, so it stays at 18 high while the navigation
        // buttons are 22.
        unitToggle.layout(layout -> layout.widthPercent(100).height(18));

        // Switching tabs reuses the captured state and fetches nothing new, so the numbers stay as
        // they were when this screen was built.
        var overview = DCPUiComponents.button(Component.m_237115_("gui.dysoncubeproject.nav.overview"), DCPUiTheme.CYAN,
                () -> DCPUiBridge.setScreenPreservingDysonSync(new DysonHubLDLib2Screen(state, 0)));
        var heart = DCPUiComponents.button(Component.m_237115_("gui.dysoncubeproject.nav.cosmic_heart"), DCPUiTheme.PURPLE,
                () -> DCPUiBridge.setScreenPreservingDysonSync(new DysonHubLDLib2Screen(state, 1)));
        var settings = DCPUiComponents.button(Component.m_237115_("gui.dysoncubeproject.nav.settings"), DCPUiTheme.CYAN,
                () -> DCPUiBridge.openSettings(Minecraft.m_91087_().f_91080_));
        var guide = DCPUiComponents.button(Component.m_237115_("gui.dysoncubeproject.nav.guide"), DCPUiTheme.PURPLE,
                DCPUiBridge::openGuide);
        // The server steps the hub to the next sphere and sends the hub screen again.
        var source = DCPUiComponents.button(Component.m_237115_("gui.dysoncubeproject.nav.energy_source"), DCPUiTheme.GOLD,
                () -> DysonCubeProject.sendToServer(
                        new ServerboundDysonHubPacket(state.blockPos, "energy_source_next", "")));
        // Gives all five navigation buttons the same full-width, 22-high layout.
        for (var button : new ForgeUI.Button[]{overview, heart, settings, guide, source}) {
            button.layout(layout -> layout.widthPercent(100).height(22));
        }
        // Only the button that matches the current section is drawn as selected; with section 1
        // the heart button is marked and the overview button is not.
        DCPUiComponents.setNavigationState(overview, DCPUiTheme.CYAN, section == 0);
        DCPUiComponents.setNavigationState(heart, DCPUiTheme.PURPLE, section == 1);

        var footer = DCPUiComponents.wrappedLabel(Component.m_237115_("gui.dysoncubeproject.nav.live_hint"),
                DCPUiTheme.TEXT_MUTED, 7);
        // flexGrow(1) lets the hint take whatever height is left in the sidebar after the buttons.
        footer.layout(layout -> layout.widthPercent(100).flexGrow(1));
        navigation.addChildren(navigationTitle, navigationSubtitle, unitToggle, overview, heart, settings,
                guide, source, footer);

        var content = DCPUiComponents.card(DCPUiTheme.CYAN);
        content.layout(layout -> layout.flexGrow(1).heightPercent(100).paddingAll(8)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        // Any section other than 0 gets the Cosmic Heart title, which matches the body choice
        // further down.
        var contentTitle = DCPUiComponents.label(Component.m_237115_(section == 0
                ? "gui.dysoncubeproject.nav.overview" : "gui.dysoncubeproject.nav.cosmic_heart"), DCPUiTheme.TEXT, 11);
        contentTitle.layout(layout -> layout.widthPercent(100).height(20));
        content.addChild(contentTitle);
        var contentScroller = new ForgeUI.ScrollerView();
        // flexShrink(1) together with minHeight(1) lets the scroller shrink to the space left in
        // the card. Tall sections then scroll instead of stretching the card.
        contentScroller.layout(layout -> layout.widthPercent(100).flexGrow(1).flexShrink(1).minHeight(1)
                .marginTop(4));
        // Only vertical scrolling is used, and the bar is always shown. Adaptive sizing is off, so
        // the scroller keeps the size the layout gives it.
        contentScroller.scrollerStyle(style -> style.mode(ForgeUI.ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ForgeUI.ScrollDisplay.ALWAYS)
                .horizontalScrollDisplay(ForgeUI.ScrollDisplay.NEVER)
                .adaptiveWidth(false).adaptiveHeight(false));
        contentScroller.verticalScroller(vertical -> {
            // A 10-wide bar that does not shrink, so the thumb stays usable when the content is
            // wide.
            vertical.layout(layout -> layout.width(10).heightPercent(100).flexShrink(0));
            vertical.scrollerStyle(style -> style.scrollBarSize(18f));
            vertical.scrollBar(bar -> bar.buttonStyle(buttonStyle -> buttonStyle
                    .baseTexture(DCPUiComponents.borderedTexture(DCPUiTheme.CYAN, DCPUiTheme.CYAN))
                    .hoverTexture(DCPUiComponents.borderedTexture(DCPUiTheme.BLUE, DCPUiTheme.TEXT))
                    .pressedTexture(DCPUiComponents.borderedTexture(DCPUiTheme.PURPLE, DCPUiTheme.TEXT))));
        });
        installScrollbarDragFix(contentScroller);
        // paddingRight(2) keeps the content from touching the scroll bar.
        contentScroller.viewContainer(container -> container.layout(layout -> layout.widthPercent(100)
                .heightAuto().flexDirection(ForgeUI.FlexDirection.COLUMN).gapRow(6).paddingRight(2)));
        var contentBody = new ForgeUI.UIElement();
        contentBody.layout(layout -> layout.widthPercent(100).heightAuto()
                .flexDirection(ForgeUI.FlexDirection.COLUMN).gapRow(6));
        // The body is built fresh for each screen, so a screen only ever holds one section's
        // elements.
        if (section == 0) {
            addOverview(contentBody, state);
        } else {
            addCosmicHeart(contentBody, state);
        }
        contentScroller.addScrollViewChild(contentBody);
        content.addChild(contentScroller);
        // Below the scroller, so the button stays in view however far the section reaches.
        addActionButton(content, state);

        body.addChildren(navigation, content);
        root.addChildren(header, body);
        return responsiveUi(root, GUI_WIDTH, GUI_HEIGHT);
    }

    /**
     * Lays out a row with a star card and an energy card, then a progress card, then the short
     * heart summary, all stacked in the scroller body.
     */
    private static void addOverview(ForgeUI.UIElement content, HubState state) {
        var statistics = new ForgeUI.UIElement();
        statistics.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(88)
                .flexDirection(ForgeUI.FlexDirection.ROW));

        var starCard = DCPUiComponents.card(DCPUiTheme.BLUE);
        starCard.layout(layout -> layout.flexGrow(1).heightAuto().minHeight(88).paddingAll(7)
                .flexDirection(ForgeUI.FlexDirection.ROW));
        var starText = new ForgeUI.UIElement();
        starText.layout(layout -> layout.flexGrow(1).heightAuto().flexDirection(ForgeUI.FlexDirection.COLUMN));
        addCardHeading(starText, "gui.dysoncubeproject.card.star", DCPUiTheme.BLUE);
        addLine(starText, "gui.dysoncubeproject.current_star", DCPUiTheme.TEXT, state.starData.localizedDisplayName());
        addLine(starText, "gui.dysoncubeproject.star_type", DCPUiTheme.TEXT_MUTED, state.starData.type());
        // The mass is shown with two decimals, so 1.0 becomes "1.00".
        addLine(starText, "gui.dysoncubeproject.star_mass", DCPUiTheme.TEXT_MUTED,
                String.format("%.2f", state.starData.massInMSun()));
        starCard.addChild(starText);
        // StarTextureManager may return no texture for a star; in that case the card shows only
        // the text column.
        if (state.starTexture != null) {
            var starIcon = new ForgeUI.UIElement();
            starIcon.layout(layout -> layout.width(42).height(42));
            starIcon.style(style -> style.backgroundTexture(ForgeUI.SpriteTexture.of(state.starTexture)));
            starCard.addChild(starIcon);
        }

        var energyCard = DCPUiComponents.card(DCPUiTheme.GOLD);
        energyCard.layout(layout -> layout.flexGrow(1).heightAuto().minHeight(88).paddingAll(7)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        addCardHeading(energyCard, "gui.dysoncubeproject.card.energy", DCPUiTheme.GOLD);
        addLine(energyCard, "gui.dysoncubeproject.total_power", DCPUiTheme.GOLD, state.totalPowerDisplay);
        addLine(energyCard, "gui.dysoncubeproject.energy_buffer", DCPUiTheme.CYAN, state.storedEnergyDisplay);
        // The wrapped count is shown as a power of ten; see powerOfTen for when parentheses are
        // added.
        addLine(energyCard, "gui.dysoncubeproject.universe_power", DCPUiTheme.GREEN,
                powerOfTen(state.totalWrappedDisplay));
        // The resonance always sits in parentheses as an exponent of 2, so "40" is shown as
        // "2^(40)".
        addLine(energyCard, "gui.dysoncubeproject.dark_matter_resonance", DCPUiTheme.PURPLE,
                "2^(" + state.darkMatterResonance + ")");
        statistics.addChildren(starCard, energyCard);
        content.addChild(statistics);

        var progressCard = DCPUiComponents.card(DCPUiTheme.GREEN);
        progressCard.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(54).paddingAll(7)
                .flexDirection(ForgeUI.FlexDirection.ROW));
        var progressLeft = new ForgeUI.UIElement();
        progressLeft.layout(layout -> layout.flexGrow(1).heightAuto().flexDirection(ForgeUI.FlexDirection.COLUMN));
        addCardHeading(progressLeft, "gui.dysoncubeproject.card.progress", DCPUiTheme.GREEN);
        // Fills two arguments: the level number and a key built from the lower-cased level name.
        // For example, "STAR_RIVER" gives 4 and ".hierarchy.star_river". Locale.ROOT keeps the
        // lower-casing the same whatever the player's locale is.
        addLine(progressLeft, "gui.dysoncubeproject.hierarchy_level", DCPUiTheme.TEXT, state.hierarchyLevelNumber(),
                Component.m_237115_("gui.dysoncubeproject.hierarchy." + state.hierarchyLevel.toLowerCase(Locale.ROOT)));
        addLine(progressLeft, "gui.dysoncubeproject.wrapped_count", DCPUiTheme.TEXT_MUTED, state.totalWrappedDisplay);
        var progressRight = new ForgeUI.UIElement();
        progressRight.layout(layout -> layout.flexGrow(1).heightAuto().flexDirection(ForgeUI.FlexDirection.COLUMN));
        // A capped batch uses a different key, but both keys get the same two arguments: the batch
        // size and the next threshold.
        addLine(progressRight, state.hierarchyBatchCapped
                ? "gui.dysoncubeproject.hierarchy_batch_capped" : "gui.dysoncubeproject.hierarchy_batch_next", DCPUiTheme.TEXT_MUTED,
                state.hierarchyBatchDisplay, state.hierarchyNextThresholdDisplay);
        // The purple colour and the active text are tied to the same flag, so they always agree.
        addLine(progressRight, "gui.dysoncubeproject.universe_awakened_status",
                state.universeAwakened ? DCPUiTheme.PURPLE : DCPUiTheme.TEXT_MUTED, state.status(state.universeAwakened));
        progressCard.addChildren(progressLeft, progressRight);
        content.addChild(progressCard);

        addHeartSummary(content, state);
    }

    /**
     * Compact heart card for the overview. It repeats the status/count and progress lines of the
     * Cosmic Heart section but leaves out the beams, sails and hints. The card turns green once
     * the heart is complete.
     */
    private static void addHeartSummary(ForgeUI.UIElement content, HubState state) {
        var heartCard = DCPUiComponents.card(state.cosmicHeartComplete ? DCPUiTheme.GREEN : DCPUiTheme.PURPLE);
        heartCard.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(54).paddingAll(7)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        addLine(heartCard, "gui.dysoncubeproject.cosmic_heart_status_count",
                state.cosmicHeartComplete ? DCPUiTheme.GREEN : DCPUiTheme.PURPLE, state.heartStatus(),
                state.cosmicHeartBatchDisplay, state.queuedCosmicHeartDisplay);
        // Four decimals of the progress, which HubState has already clamped to 0–100. For example,
        // 37.5 is shown as "37.5000".
        addLine(heartCard, "gui.dysoncubeproject.cosmic_heart_progress", DCPUiTheme.TEXT_MUTED,
                String.format("%.4f", state.cosmicHeartProgress));
        content.addChild(heartCard);
    }

    /**
     * Full heart card. The minHeight of 214 and flexShrink(0) stop the scroller from squeezing it.
     * The heading stays purple even when a complete heart turns the card border green.
     */
    private static void addCosmicHeart(ForgeUI.UIElement content, HubState state) {
        var heartCard = DCPUiComponents.card(state.cosmicHeartComplete ? DCPUiTheme.GREEN : DCPUiTheme.PURPLE);
        heartCard.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(214)
                .flexGrow(0).flexShrink(0)
                .paddingAll(10).flexDirection(ForgeUI.FlexDirection.COLUMN));
        addCardHeading(heartCard, "gui.dysoncubeproject.card.cosmic_heart", DCPUiTheme.PURPLE);
        addLine(heartCard, "gui.dysoncubeproject.cosmic_heart_status_count", DCPUiTheme.TEXT, state.heartStatus(),
                state.cosmicHeartBatchDisplay, state.queuedCosmicHeartDisplay);
        addLine(heartCard, "gui.dysoncubeproject.cosmic_heart_progress", DCPUiTheme.TEXT_MUTED,
                String.format("%.4f", state.cosmicHeartProgress));
        addLine(heartCard, "gui.dysoncubeproject.cosmic_heart.beams", DCPUiTheme.BLUE,
                state.cosmicHeartBeamDisplay);
        addLine(heartCard, "gui.dysoncubeproject.cosmic_heart.sails", DCPUiTheme.BLUE,
                state.cosmicHeartSailDisplay);
        var manualHint = DCPUiComponents.wrappedLabel(
                Component.m_237115_("gui.dysoncubeproject.cosmic_heart.manual_hint"), DCPUiTheme.TEXT_MUTED, 8);
        // flexGrow(1) lets the manual hint take any spare height of the 214-minimum card, which
        // pushes the gold notice to the bottom.
        manualHint.layout(layout -> layout.widthPercent(100).heightAuto().flexGrow(1));
        heartCard.addChild(manualHint);
        var noAutomation = DCPUiComponents.wrappedLabel(
                Component.m_237115_("gui.dysoncubeproject.cosmic_heart.no_auto"), DCPUiTheme.GOLD, 8);
        noAutomation.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(28));
        heartCard.addChild(noAutomation);
        content.addChild(heartCard);
    }

    /**
     * The branches are checked in the same order as actionLabel, completion first and then
     * activity, so the colour, label and click action always match. When neither flag is set the
     * button is inactive and its handler does nothing.
     */
    private static void addActionButton(ForgeUI.UIElement content, HubState state) {
        int accent = state.cosmicHeartComplete ? DCPUiTheme.GREEN : state.cosmicHeartActive ? DCPUiTheme.PURPLE : DCPUiTheme.CYAN;
        // The handler keeps the state from when the screen was built; a change on the server only
        // reaches it after the screen is rebuilt.
        var action = DCPUiComponents.button(state.actionLabel(), accent, () -> {
            if (state.cosmicHeartComplete) {
                DysonCubeProject.sendToServer(new ServerboundOpenCosmicHeartRewardPacket());
            } else if (state.cosmicHeartActive) {
                openHeartFeed(state);
            }
        });
        action.layout(layout -> layout.widthPercent(100).height(22).flexGrow(0).flexShrink(0).marginTop(6));
        action.setActive(state.cosmicHeartActive || state.cosmicHeartComplete);
        content.addChild(action);
    }

    /**
     * Replaces the hub with a new feed tab that holds copies of the state's star, progress, flags,
     * beam and sail text and texture. The hub position is not handed over.
     */
    private static void openHeartFeed(HubState state) {
        var screen = new CosmicHeartFeedTab();
        screen.updateData(state.starData, state.cosmicHeartProgress, state.cosmicHeartActive,
                state.cosmicHeartComplete, state.cosmicHeartBeamDisplay, state.cosmicHeartSailDisplay,
                state.starTexture);
        Minecraft.m_91087_().m_91152_(screen);
    }

    /**
     * Headings use size 8 with a minimum height of 15, so a heading keeps its spacing even when
     * its text is short.
     */
    private static void addCardHeading(ForgeUI.UIElement parent, String key, int color) {
        var label = DCPUiComponents.label(Component.m_237115_(key), color, 8);
        label.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(15));
        parent.addChild(label);
    }

    /**
     * The args fill the key's placeholders in order. Both plain values and nested Components are
     * passed, for example the status Component in the heart lines.
     */
    private static void addLine(ForgeUI.UIElement parent, String key, int color, Object... args) {
        var label = DCPUiComponents.label(Component.m_237110_(key, args), color, 8);
        label.layout(layout -> layout.widthPercent(100).heightAuto().minHeight(13));
        parent.addChild(label);
    }

    /**
     * Only a plain run of 1 to 9 digits is written bare: "300" gives "1E300". Anything else gets
     * parentheses, so "1234567890" (ten digits) gives "1E(1234567890)" and "1.5e12" gives
     * "1E(1.5e12)".
     */
    private static String powerOfTen(String exponent) {
        return exponent.matches("[0-9]{1,9}") ? "1E" + exponent : "1E(" + exponent + ")";
    }

    /**
     * Snapshot of one hub with its values already formatted for display. It never changes after it
     * is built, so tab switches and the action button can share one instance.
     */
    private static final class HubState {
        private final StarData starData;
        private final String totalPowerDisplay;
        private final String storedEnergyDisplay;
        private final String totalWrappedDisplay;
        private final String hierarchyLevel;
        private final String hierarchyBatchDisplay;
        private final String hierarchyNextThresholdDisplay;
        private final boolean hierarchyBatchCapped;
        private final boolean universeAwakened;
        /**
         * Already in compact form. It is shown only inside the "2^(…)" text.
         */
        private final String darkMatterResonance;
        private final boolean cosmicHeartActive;
        /**
         * Always within 0–100 because of the clamp in the constructor.
         */
        private final double cosmicHeartProgress;
        private final boolean cosmicHeartComplete;
        private final String cosmicHeartBatchDisplay;
        private final String queuedCosmicHeartDisplay;
        private final String cosmicHeartBeamDisplay;
        private final String cosmicHeartSailDisplay;
        /**
         * May be null; addOverview checks for that, and the feed tab receives it as it is.
         */
        private final ResourceLocation starTexture;
        /**
         * The hub position as a packed long. It is sent back in the energy-source request and
         * carried over by refreshOpenFromClientSnapshot.
         */
        private final long blockPos;

        private HubState(StarData starData, String totalPowerDisplay, String storedEnergyDisplay,
                         String totalWrappedDisplay, String hierarchyLevel, String hierarchyBatchDisplay,
                         String hierarchyNextThresholdDisplay, boolean hierarchyBatchCapped,
                         boolean universeAwakened, String darkMatterResonance, boolean cosmicHeartActive,
                         double cosmicHeartProgress, boolean cosmicHeartComplete,
                         String cosmicHeartBatchDisplay, String queuedCosmicHeartDisplay,
                         String cosmicHeartBeamDisplay, String cosmicHeartSailDisplay,
                         ResourceLocation starTexture, long blockPos) {
            this.starData = starData;
            this.totalPowerDisplay = totalPowerDisplay;
            this.storedEnergyDisplay = storedEnergyDisplay;
            this.totalWrappedDisplay = totalWrappedDisplay;
            this.hierarchyLevel = hierarchyLevel;
            this.hierarchyBatchDisplay = hierarchyBatchDisplay;
            this.hierarchyNextThresholdDisplay = hierarchyNextThresholdDisplay;
            this.hierarchyBatchCapped = hierarchyBatchCapped;
            this.universeAwakened = universeAwakened;
            this.darkMatterResonance = darkMatterResonance;
            this.cosmicHeartActive = cosmicHeartActive;
            // Clamps the progress into 0–100, so -5 becomes 0.0 and 250 becomes 100.0 before
            // anything is shown or handed to the feed tab.
            this.cosmicHeartProgress = Math.max(0.0, Math.min(100.0, cosmicHeartProgress));
            this.cosmicHeartComplete = cosmicHeartComplete;
            this.cosmicHeartBatchDisplay = cosmicHeartBatchDisplay;
            this.queuedCosmicHeartDisplay = queuedCosmicHeartDisplay;
            this.cosmicHeartBeamDisplay = cosmicHeartBeamDisplay;
            this.cosmicHeartSailDisplay = cosmicHeartSailDisplay;
            this.starTexture = starTexture;
            this.blockPos = blockPos;
        }

        /**
         * Reads the packet into display form. A star that fails to parse falls back to the sun,
         * and the texture is looked up for the star that was actually chosen. Blank numeric fields
         * become "0", the hierarchy batch becomes "1", beams and sails become "0 / 0", and the
         * level becomes "SINGLE_STAR", which hierarchyLevelNumber maps to 1.
         */
        private static HubState from(ClientboundOpenDysonHubPacket data) {
            StarData star = StarData.deserializeFromString(data.serializedStar);
            if (star == null) star = StarData.SUN;
            // Uses the exact wrapped string when one is present; otherwise it falls back to the
            // long field, so a null exact value with totalWrapped 12 gives "12".
            String exactWrapped = nonBlank(data.totalWrappedExact, Long.toString(data.totalWrapped));
            return new HubState(star, NumberUtils.getDisplayAmount(nonBlank(data.powerDisplay)),
                    NumberUtils.getDisplayAmount(nonBlank(data.storedEnergyDisplay)),
                    NumberUtils.getCompactAbsoluteCalculation(exactWrapped),
                    nonBlank(data.hierarchyLevel, "SINGLE_STAR"),
                    NumberUtils.getDisplayAmount(nonBlank(data.hierarchyBatchDisplay, "1")),
                    NumberUtils.getDisplayAmount(nonBlank(data.hierarchyNextThresholdDisplay)),
                    data.hierarchyBatchCapped,
                    data.universeAwakened, NumberUtils.getCompactAbsoluteCalculation(nonBlank(data.darkMatterResonanceExact)),
                    data.cosmicHeartActive, data.cosmicHeartProgress, data.cosmicHeartComplete,
                    NumberUtils.getDisplayAmount(nonBlank(data.cosmicHeartBatchDisplay)),
                    NumberUtils.getDisplayAmount(nonBlank(data.queuedCosmicHeartDisplay)),
                    NumberUtils.getDisplayProgressPair(nonBlank(data.cosmicHeartBeamDisplay, "0 / 0")),
                    NumberUtils.getDisplayProgressPair(nonBlank(data.cosmicHeartSailDisplay, "0 / 0")),
                    StarTextureManager.getTexture(star), data.blockPos);
        }

        /**
         * Short form whose fallback is "0".
         */
        private static String nonBlank(String value) { return nonBlank(value, "0"); }

        private static String nonBlank(String value, String fallback) {
            // Null, empty and whitespace-only values all give the fallback, so "   " becomes the
            // fallback just like null.
            return value == null || value.isBlank() ? fallback : value;
        }

        /**
         * Any name not listed, including "SINGLE_STAR", maps to 1. hierarchyLevel is never null
         * because from passes it through nonBlank, so the switch cannot be handed null.
         */
        private int hierarchyLevelNumber() {
            return switch (hierarchyLevel) {
                case "STAR_CLUSTER" -> 2;
                case "GALAXY" -> 3;
                case "STAR_RIVER" -> 4;
                case "STAR_HUB" -> 5;
                case "STAR_DOME" -> 6;
                case "STAR_DOMAIN" -> 7;
                case "STAR_UNIVERSE" -> 8;
                default -> 1;
            };
        }

        /**
         * Shared by the universe line and the heart status; the flag alone picks between the
         * active and inactive keys.
         */
        private Component status(boolean active) {
            return Component.m_237115_(active
                    ? "gui.dysoncubeproject.status.active"
                    : "gui.dysoncubeproject.status.inactive");
        }

        /**
         * Completion takes priority, so a heart that is both complete and active shows as
         * complete.
         */
        private Component heartStatus() {
            return cosmicHeartComplete
                    ? Component.m_237115_("gui.dysoncubeproject.status.complete")
                    : status(cosmicHeartActive);
        }

        /**
         * Same priority as the click handler: settle when complete, feed when active, and wait
         * otherwise, which is also the case where the button is inactive.
         */
        private Component actionLabel() {
            return Component.m_237115_(cosmicHeartComplete
                    ? "gui.dysoncubeproject.cosmic_heart.settle_btn"
                    : cosmicHeartActive
                    ? "gui.dysoncubeproject.cosmic_heart.feed_btn"
                    : "gui.dysoncubeproject.cosmic_heart.wait_btn");
        }
    }
}
