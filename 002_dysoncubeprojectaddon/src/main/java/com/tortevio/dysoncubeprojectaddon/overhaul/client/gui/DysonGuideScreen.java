/*
 * Draws a paged, scrollable guide inside a fixed 730 by 430 local coordinate space that is scaled
 * and centred in the viewport. updateLayout derives the scale and panel origin from the viewport
 * size and moves the existing buttons only when one of those values changed; it runs before widget
 * creation, at the start of every render and inside the scroll-bar hit tests. Rendering wraps the
 * current page body and stores its line count, so the wheel, click and drag handlers work from the
 * limits of the most recent render. Every page change goes through selectPage, which resets the
 * scroll and refreshes which buttons are active.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public final class DysonGuideScreen extends Screen {
    /**
     * Layout constants are local units, multiplied by uiScale on screen; the body viewport spans
     * BODY_TOP to BODY_BOTTOM, which is 304 local units.
     */
    private static final int GUI_WIDTH = 730;
    private static final int GUI_HEIGHT = 430;
    private static final int SIDEBAR_WIDTH = 174;
    private static final int CONTENT_X = 190;
    private static final int CONTENT_WIDTH = 520;
    private static final int BODY_TOP = 82;
    private static final int BODY_BOTTOM = 386;

    private int page;
    /**
     * Scroll offset in local units, not lines, kept between 0 and bodyMaxScroll().
     */
    private int bodyScroll;
    /**
     * Written only during render, so it stays 0 until the first frame and max scroll is 0 until
     * then.
     */
    private int bodyLineCount;
    private float uiScale = 1.0F;
    private int panelLeft;
    private int panelTop;
    private int viewportWidth;
    private int viewportHeight;
    private final List<Button> navigationButtons = new ArrayList<>();
    private Button unitButton;
    private Button previousButton;
    private Button nextButton;
    private Button closeButton;
    /**
     * Drag state: the mouse Y and scroll value at grab time, so the thumb moves relative to where
     * it was picked up.
     */
    private boolean draggingBodyScroll;
    private double bodyDragStartMouseY;
    private int bodyDragStartScroll;

    public DysonGuideScreen() {
        super(Component.m_237115_("guide.dysoncubeproject.title"));
    }

    @Override
    protected void m_7856_() {
        this.updateLayout();
        this.navigationButtons.clear();

        // The click handler reads this.unitButton, which has been assigned by the time any click
        // can happen, and relabels it after the display mode flips.
        this.unitButton = DCPButton.create(
                this.scaledX(12), this.scaledY(43), this.scaledSize(150), this.scaledSize(17),
                NumberUtils.getDisplayModeLabel(),
                button -> {
                    NumberUtils.toggleDisplayMode();
                    this.unitButton.m_93666_(NumberUtils.getDisplayModeLabel());
                },
                DCPUiTheme.GOLD);
        this.m_142416_(this.unitButton);

        // One sidebar button per page, 18 local units apart and 17 tall, leaving a 1-unit gap;
        // positions must match updateWidgetLayout and the sidebar highlights drawn in render.
        for (int index = 0; index < DysonGuidePages.PAGE_COUNT; index++) {
            // A final copy of the loop index so each lambda captures its own page.
            final int targetPage = index;
            Button button = DCPButton.create(
                    this.scaledX(12), this.scaledY(64 + index * 18), this.scaledSize(150), this.scaledSize(17),
                    Component.m_237115_("guide.dysoncubeproject.page." + index + ".title"),
                    clicked -> this.selectPage(targetPage));
            this.navigationButtons.add(this.m_142416_(button));
        }

        this.previousButton = this.m_142416_(DCPButton.create(
                this.scaledX(190), this.scaledY(398), this.scaledSize(100), this.scaledSize(20),
                Component.m_237115_("guide.dysoncubeproject.previous"),
                button -> this.selectPage(this.page - 1)));
        this.nextButton = this.m_142416_(DCPButton.create(
                this.scaledX(298), this.scaledY(398), this.scaledSize(100), this.scaledSize(20),
                Component.m_237115_("guide.dysoncubeproject.next"),
                button -> this.selectPage(this.page + 1)));
        this.closeButton = this.m_142416_(DCPButton.create(
                this.scaledX(618), this.scaledY(398), this.scaledSize(100), this.scaledSize(20),
                Component.m_237115_("guide.dysoncubeproject.close"),
                button -> this.m_7379_()));
        // Sets the initial active state of all buttons for the current page.
        this.updateButtons();
    }

    private void updateLayout() {
        int nextViewportWidth = DCPUiScale.guiScaledWidth(this.f_96543_);
        int nextViewportHeight = DCPUiScale.guiScaledHeight(this.f_96544_);
        // The 12 units leave a 6-unit margin on each side, and the floor of 0.1 keeps tiny
        // viewports positive. For an 854 by 480 viewport: 842/730 ≈ 1.153 and 468/430 ≈ 1.088, so
        // 1.088 goes to responsiveScale. If it comes back unchanged, panelLeft = (854 − 794) / 2 =
        // 30 and panelTop = (480 − 468) / 2 = 6.
        float widthScale = Math.max(0.1F, (nextViewportWidth - 12.0F) / GUI_WIDTH);
        float heightScale = Math.max(0.1F, (nextViewportHeight - 12.0F) / GUI_HEIGHT);
        float nextUiScale = DCPUiScale.responsiveScale(Math.min(widthScale, heightScale));
        // Falls back to 0.1 if responsiveScale yields NaN, infinity or a non-positive value,
        // because later code divides by uiScale.
        if (!Float.isFinite(nextUiScale) || nextUiScale <= 0.0F) {
            nextUiScale = 0.1F;
        }
        int nextPanelLeft = (nextViewportWidth - Math.round(GUI_WIDTH * nextUiScale)) / 2;
        int nextPanelTop = (nextViewportHeight - Math.round(GUI_HEIGHT * nextUiScale)) / 2;
        // Scale is compared with a small tolerance so float noise does not trigger a relayout on
        // every frame.
        boolean changed = this.viewportWidth != nextViewportWidth
                || this.viewportHeight != nextViewportHeight
                || Math.abs(this.uiScale - nextUiScale) > 0.0001F
                || this.panelLeft != nextPanelLeft
                || this.panelTop != nextPanelTop;

        this.viewportWidth = nextViewportWidth;
        this.viewportHeight = nextViewportHeight;
        this.uiScale = nextUiScale;
        this.panelLeft = nextPanelLeft;
        this.panelTop = nextPanelTop;

        if (changed) {
            this.updateWidgetLayout();
        }
    }

    /**
     * Repeats the local coordinates used at creation, so both places must change together.
     */
    private void updateWidgetLayout() {
        this.setBounds(this.unitButton, 12, 43, 150, 17);
        for (int index = 0; index < this.navigationButtons.size(); index++) {
            this.setBounds(this.navigationButtons.get(index), 12, 64 + index * 18, 150, 17);
        }
        this.setBounds(this.previousButton, 190, 398, 100, 20);
        this.setBounds(this.nextButton, 298, 398, 100, 20);
        this.setBounds(this.closeButton, 618, 398, 100, 20);
    }

    private void setBounds(
            @Nullable Button button,
            int x,
            int y,
            int buttonWidth,
            int buttonHeight) {
        // Buttons are still null when updateLayout first runs at the top of widget creation.
        if (button == null) {
            return;
        }
        button.m_264152_(this.scaledX(x), this.scaledY(y));
        button.m_93674_(this.scaledSize(buttonWidth));
        button.setHeight(this.scaledSize(buttonHeight));
    }

    /**
     * Maps a local coordinate to the screen; with panelLeft 30 and uiScale 1.088, local 190
     * becomes 30 + round(206.72) = 237.
     */
    private int scaledX(int value) {
        return this.panelLeft + Math.round(value * this.uiScale);
    }

    private int scaledY(int value) {
        return this.panelTop + Math.round(value * this.uiScale);
    }

    /**
     * Never returns 0, so very small scales still give widgets a visible size.
     */
    private int scaledSize(int value) {
        return Math.max(1, Math.round(value * this.uiScale));
    }

    /**
     * Uses 1.0 when pixelAlignedScale returns zero or less.
     */
    private float guideTextScale() {
        float alignedScale = DCPUiScale.pixelAlignedScale(1.0F);
        return alignedScale > 0.0F ? alignedScale : 1.0F;
    }

    /**
     * Draws at a local position but scales by textScale / uiScale, which cancels the panel's
     * uiScale, so glyphs appear at textScale on screen whatever the panel scale. The push and pop
     * keep that scale from leaking into later drawing.
     */
    private void drawGuideText(
            GuiGraphics graphics,
            Component text,
            float x,
            float y,
            int color,
            boolean shadow) {
        float textScale = this.guideTextScale();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(textScale / this.uiScale, textScale / this.uiScale, 1.0F);
        graphics.m_280614_(this.f_96547_, text, 0, 0, color, shadow);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Same as above for already-wrapped body lines.
     */
    private void drawGuideText(
            GuiGraphics graphics,
            FormattedCharSequence text,
            float x,
            float y,
            int color,
            boolean shadow) {
        float textScale = this.guideTextScale();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(textScale / this.uiScale, textScale / this.uiScale, 1.0F);
        graphics.m_280649_(this.f_96547_, text, 0, 0, color, shadow);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Converts font pixels to local units. A width of 60 with textScale 1 and uiScale 1.5 is 40
     * local units.
     */
    private int guideTextWidth(Component text) {
        return Math.round(this.f_96547_.m_92852_(text) * this.guideTextScale() / this.uiScale);
    }

    /**
     * A 12-pixel screen line height expressed in local units: uiScale 0.5 gives 24 and uiScale 1.5
     * gives 8.
     */
    private int bodyLineHeightLocal() {
        return Math.max(1, Math.round(12.0F / Math.max(0.1F, this.uiScale)));
    }

    /**
     * With line height 12, 304 / 12 = 25 lines fit. A 40-line page gives (40 − 25) × 12 = 180. A
     * page that fits gives 0.
     */
    private int bodyMaxScroll() {
        int lineHeight = this.bodyLineHeightLocal();
        int visibleLines = Math.max(1, (BODY_BOTTOM - BODY_TOP) / lineHeight);
        return Math.max(0, (this.bodyLineCount - visibleLines) * lineHeight);
    }

    /**
     * The thumb length is the visible fraction of the track with a minimum of 12; 304 × 25 / 40 =
     * 190 for the 40-line example.
     */
    private int bodyScrollBarHeightLocal() {
        int visibleLines = Math.max(1, (BODY_BOTTOM - BODY_TOP) / this.bodyLineHeightLocal());
        return Math.max(12, (BODY_BOTTOM - BODY_TOP) * visibleLines / Math.max(1, this.bodyLineCount));
    }

    /**
     * Maps the scroll value linearly onto the free track length. With travel 304 − 190 = 114,
     * scroll 90 of 180 puts the top at 82 + 57 = 139.
     */
    private int bodyScrollBarTopLocal() {
        int maxScroll = this.bodyMaxScroll();
        if (maxScroll <= 0) {
            return BODY_TOP;
        }
        int travel = (BODY_BOTTOM - BODY_TOP) - this.bodyScrollBarHeightLocal();
        return BODY_TOP + travel * this.bodyScroll / maxScroll;
    }

    /**
     * Refreshes the layout first so the hit box matches the current panel position. The thumb is
     * at least 6 screen pixels wide.
     */
    private boolean isMouseOverBodyScrollBar(double mouseX, double mouseY) {
        if (this.bodyMaxScroll() <= 0) {
            return false;
        }
        this.updateLayout();
        int barX = this.scaledX(CONTENT_X + CONTENT_WIDTH - 8);
        int barWidth = Math.max(6, this.scaledSize(8));
        int barY = this.scaledY(this.bodyScrollBarTopLocal());
        int barHeight = this.scaledSize(this.bodyScrollBarHeightLocal());
        return mouseX >= barX
                && mouseX < barX + barWidth
                && mouseY >= barY
                && mouseY < barY + barHeight;
    }

    /**
     * The track is 10 units wide, wider than the 8-unit thumb hit box, and at least 8 screen
     * pixels.
     */
    private boolean isMouseOverBodyScrollTrack(double mouseX, double mouseY) {
        if (this.bodyMaxScroll() <= 0) {
            return false;
        }
        this.updateLayout();
        int trackX = this.scaledX(CONTENT_X + CONTENT_WIDTH - 10);
        int trackWidth = Math.max(8, this.scaledSize(10));
        int trackY = this.scaledY(BODY_TOP);
        int trackHeight = this.scaledSize(BODY_BOTTOM - BODY_TOP);
        return mouseX >= trackX
                && mouseX < trackX + trackWidth
                && mouseY >= trackY
                && mouseY < trackY + trackHeight;
    }

    /**
     * Clamps to pages 0 through 17. Scroll resets only when the page actually changes, so
     * reselecting the current page keeps its position.
     */
    private void selectPage(int targetPage) {
        int nextPage = Math.max(0, Math.min(17, targetPage));
        if (nextPage != this.page) {
            this.bodyScroll = 0;
        }
        this.page = nextPage;
        this.updateButtons();
    }

    /**
     * Sets f_93623_ false on Previous at page 0, on Next at page 17, and on the sidebar button of
     * the current page.
     */
    private void updateButtons() {
        if (this.previousButton != null) {
            this.previousButton.f_93623_ = this.page > 0;
        }
        if (this.nextButton != null) {
            this.nextButton.f_93623_ = this.page < 17;
        }
        for (int index = 0; index < this.navigationButtons.size(); index++) {
            this.navigationButtons.get(index).f_93623_ = index != this.page;
        }
    }

    @Override
    protected void m_267719_() {
        this.updateLayout();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop covers the whole viewport in screen space before the panel transform is
        // pushed.
        this.m_280273_(graphics);
        this.updateLayout();
        DCPUiTheme.drawBackdrop(graphics, this.viewportWidth, this.viewportHeight);

        graphics.m_280262_();
        // From here until the matching pop, drawing uses local units: translated to the panel
        // origin and scaled by uiScale.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(this.panelLeft, this.panelTop, 0.0F);
        graphics.m_280168_().m_85841_(this.uiScale, this.uiScale, 1.0F);
        DCPUiTheme.drawPanel(graphics, 0, 0, GUI_WIDTH, GUI_HEIGHT, DCPUiTheme.CYAN);

        // Sidebar fill from x 1 to SIDEBAR_WIDTH, then a 1-unit divider column at SIDEBAR_WIDTH.
        graphics.m_280509_(1, 1, 1 + SIDEBAR_WIDTH - 1, GUI_HEIGHT - 1, -267578083);
        graphics.m_280509_(SIDEBAR_WIDTH, 1, SIDEBAR_WIDTH + 1, GUI_HEIGHT - 1, DCPUiTheme.BORDER);

        Component title = Component.m_237115_("guide.dysoncubeproject.title");
        this.drawGuideText(graphics, title, 18, 14, DCPUiTheme.TEXT, false);
        this.drawGuideText(
                graphics,
                Component.m_237115_("guide.dysoncubeproject.navigation"),
                18,
                31,
                DCPUiTheme.TEXT_MUTED,
                false);

        for (int index = 0; index < this.navigationButtons.size(); index++) {
            DCPUiTheme.drawSidebarItem(graphics, 12, 64 + index * 18, 150, 17, index == this.page, DCPUiTheme.CYAN);
        }

        DCPUiTheme.drawCard(graphics, CONTENT_X, 14, CONTENT_WIDTH, 52, DCPUiTheme.BLUE);
        Component pageTitle = Component.m_237115_("guide.dysoncubeproject.page." + this.page + ".title");
        this.drawGuideText(graphics, pageTitle, CONTENT_X + 16, 26, DCPUiTheme.TEXT, false);
        Component pageNumber = Component.m_237110_(
                "guide.dysoncubeproject.page_number", this.page + 1, DysonGuidePages.PAGE_COUNT);
        // Right-aligns the page number 16 units inside the header card, using its width in local
        // units.
        this.drawGuideText(
                graphics,
                pageNumber,
                CONTENT_X + CONTENT_WIDTH - this.guideTextWidth(pageNumber) - 16,
                27,
                DCPUiTheme.TEXT_MUTED,
                false);
        this.drawGuideText(
                graphics,
                Component.m_237115_("guide.dysoncubeproject.scroll_hint"),
                CONTENT_X + 16,
                46,
                DCPUiTheme.TEXT_MUTED,
                false);

        // The wrap width is in font pixels. The 488-unit inner width is multiplied by uiScale and
        // divided by textScale to undo the text transform; uiScale 1.5 with textScale 1 gives 732.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
                Component.m_237115_("guide.dysoncubeproject.page." + this.page + ".body"),
                Math.max(1, Math.round((CONTENT_WIDTH - 32) * this.uiScale / this.guideTextScale())));
        // Scroll limits in the input handlers depend on this value, so they follow the last
        // rendered page.
        this.bodyLineCount = lines.size();
        int visibleBodyLines = Math.max(1, (BODY_BOTTOM - BODY_TOP) / this.bodyLineHeightLocal());
        int maxScroll = this.bodyMaxScroll();
        // Re-clamps scroll after a page change or resize has shrunk the maximum.
        this.bodyScroll = Math.max(0, Math.min(this.bodyScroll, maxScroll));

        graphics.m_280509_(CONTENT_X, BODY_TOP - 6, CONTENT_X + CONTENT_WIDTH, BODY_BOTTOM + 4, -435482088);
        graphics.m_280637_(CONTENT_X, BODY_TOP - 6, CONTENT_WIDTH, BODY_BOTTOM - BODY_TOP + 10, DCPUiTheme.BORDER);
        // These bounds are given in screen coordinates via scaledX and scaledY, inset one unit
        // inside the border drawn above.
        graphics.m_280588_(
                this.scaledX(CONTENT_X + 1),
                this.scaledY(BODY_TOP - 5),
                this.scaledX(CONTENT_X + CONTENT_WIDTH - 1),
                this.scaledY(BODY_BOTTOM + 3));
        // The first line starts above BODY_TOP by the scroll offset, and every line is drawn, not
        // only the visible ones.
        int textY = BODY_TOP - this.bodyScroll;
        for (FormattedCharSequence line : lines) {
            this.drawGuideText(graphics, line, CONTENT_X + 16, textY, DCPUiTheme.TEXT, false);
            textY += this.bodyLineHeightLocal();
        }
        graphics.m_280618_();

        // The thumb is drawn only when the content overflows; it is 6 units wide inside the
        // 10-unit track.
        if (maxScroll > 0) {
            int barHeight = this.bodyScrollBarHeightLocal();
            int barY = this.bodyScrollBarTopLocal();
            graphics.m_280509_(
                    CONTENT_X + CONTENT_WIDTH - 8,
                    barY,
                    CONTENT_X + CONTENT_WIDTH - 2,
                    barY + barHeight,
                    DCPUiTheme.CYAN);
        }
        // Closes the panel transform. Widgets are rendered afterwards in screen coordinates, since
        // setBounds already placed them there.
        graphics.m_280168_().m_85849_();

        for (Renderable renderable : this.f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        this.updateLayout();
        // Converts the pointer to local X. The wheel scrolls the body whenever the pointer is
        // right of CONTENT_X, at any height. One notch at line height 12 moves 24 units, which is
        // two lines.
        double localMouseX = (mouseX - this.panelLeft) / this.uiScale;
        if (delta != 0.0D && localMouseX >= CONTENT_X) {
            int maxScroll = this.bodyMaxScroll();
            this.bodyScroll = Math.max(
                    0,
                    Math.min(
                            maxScroll,
                            this.bodyScroll - (int) Math.round(delta * this.bodyLineHeightLocal() * 2.0D)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks count only on the track and only when the body overflows.
        if (button == 0 && this.bodyMaxScroll() > 0 && this.isMouseOverBodyScrollTrack(mouseX, mouseY)) {
            // Grabbing the thumb starts a drag from the current scroll instead of jumping.
            if (this.isMouseOverBodyScrollBar(mouseX, mouseY)) {
                this.draggingBodyScroll = true;
                this.bodyDragStartMouseY = mouseY;
                this.bodyDragStartScroll = this.bodyScroll;
                return true;
            }

            // Clicking the track centres the thumb on the pointer. With localY 200, thumb 190,
            // travel 114 and max 180: (200 − 82 − 95) / 114 × 180 ≈ 36.
            double localY = (mouseY - this.panelTop) / this.uiScale;
            int barHeight = this.bodyScrollBarHeightLocal();
            int travel = (BODY_BOTTOM - BODY_TOP) - barHeight;
            int maxScroll = this.bodyMaxScroll();
            if (travel > 0) {
                this.bodyScroll = Math.max(
                        0,
                        Math.min(
                                maxScroll,
                                (int) Math.round((localY - BODY_TOP - barHeight / 2.0D) / travel * maxScroll)));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag offset is measured from the grab point. Moving 57 local units with travel 114 and
        // max 180 adds 90 to the starting scroll.
        if (this.draggingBodyScroll && button == 0) {
            int travel = (BODY_BOTTOM - BODY_TOP) - this.bodyScrollBarHeightLocal();
            int maxScroll = this.bodyMaxScroll();
            if (travel > 0 && maxScroll > 0) {
                double deltaLocal = (mouseY - this.bodyDragStartMouseY) / this.uiScale;
                this.bodyScroll = Math.max(
                        0,
                        Math.min(maxScroll, this.bodyDragStartScroll + (int) Math.round(deltaLocal / travel * maxScroll)));
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release is consumed only when it ends a scroll-bar drag, so other releases still
        // reach the widgets.
        if (button == 0 && this.draggingBodyScroll) {
            this.draggingBodyScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The arrow keys page through the guide with the same clamping as the buttons.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
            this.selectPage(this.page - 1);
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
            this.selectPage(this.page + 1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
