/*
 * Builds a paged guide screen with a title bar, a sidebar of page buttons and a number-display
 * toggle, and a content card. The card shows one page's title, wrapped body text and previous/next
 * navigation. The page shown is fixed when the UI is built, and every navigation action hands the
 * client a brand-new screen built for the target page instead of changing the current widgets. The
 * only state that outlives one screen is the display mode kept in NumberUtils, which the toggle
 * flips before rebuilding. Pages 9 and 10 also get a three-column table of large-number suffixes
 * built from hard-coded suffix/exponent pairs.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class DysonGuideLDLib2Screen extends DCPModularUIScreen {
    /**
     * Design size of the root panel; with its 8-pixel padding on every side the usable area is 584
     * by 324.
     */
    private static final int GUI_WIDTH = 600;
    private static final int GUI_HEIGHT = 340;
    /**
     * Used as both width and minWidth on a sidebar that never shrinks, so the content card gets
     * the rest of the row: 584 - 158 = 426 pixels.
     */
    private static final int SIDEBAR_WIDTH = 158;

    /**
     * Public entry point, always opening the first page.
     */
    public DysonGuideLDLib2Screen() {
        this(0);
    }

    /**
     * Every page change goes through this constructor; the page index is baked into the element
     * tree at build time and stored nowhere else.
     */
    private DysonGuideLDLib2Screen(int initialPage) {
        super(createUi(initialPage), Component.m_237115_("guide.dysoncubeproject.title"),
                DCPUiTheme.PURPLE);
    }

    /**
     * Assembles the whole tree for one page; the button callbacks capture initialPage so previous,
     * next and the toggle can rebuild relative to it.
     */
    private static ForgeUI.ModularUI createUi(int initialPage) {
        ForgeUI.UIElement root = new ForgeUI.UIElement();
        // Column layout: a 30-pixel title bar above a body that takes the rest, 324 - 30 = 294
        // pixels including the body's 6-pixel top padding.
        root.layout(layout -> layout.width(GUI_WIDTH).height(GUI_HEIGHT).paddingAll(8)
                .flexDirection(ForgeUI.FlexDirection.COLUMN));
        root.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(DCPUiTheme.SURFACE, DCPUiTheme.PURPLE)));

        ForgeUI.UIElement title = new ForgeUI.UIElement();
        title.layout(layout -> layout.widthPercent(100).height(30).paddingHorizontal(8)
                .flexDirection(ForgeUI.FlexDirection.ROW));
        title.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(DCPUiTheme.SURFACE_RAISED, DCPUiTheme.PURPLE)));

        ForgeUI.Label titleLabel = DCPUiComponents
                .label(Component.m_237115_("guide.dysoncubeproject.title"),
                        DCPUiTheme.TEXT, 12);
        // The title label grows into what the 164-wide hint and the 68-wide close button leave:
        // 584 - 16 - 164 - 68 = 336 pixels.
        titleLabel.layout(layout -> layout.flexGrow(1).heightPercent(100));

        ForgeUI.Label subtitle = DCPUiComponents
                .label(Component.m_237115_("guide.dysoncubeproject.scroll_hint"),
                        DCPUiTheme.TEXT_MUTED, 7);
        subtitle.layout(layout -> layout.width(164).heightPercent(100));

        // Closing passes null instead of a new screen, so the guide is left rather than replaced.
        ForgeUI.Button closeButton = DCPUiComponents.button(
                Component.m_237115_("guide.dysoncubeproject.close"),
                DCPUiTheme.PURPLE,
                () -> Minecraft.m_91087_().m_91152_(null));
        closeButton.layout(layout -> layout.width(68).height(20));
        title.addChildren(titleLabel, subtitle, closeButton);
        root.addChild(title);

        ForgeUI.UIElement body = new ForgeUI.UIElement();
        // Height 0 with flexGrow 1 and minHeight 0 makes the body take exactly the space under the
        // title bar instead of sizing to its children, which keeps the inner scrollers bounded.
        body.layout(layout -> layout.widthPercent(100).height(0).flexGrow(1).flexShrink(1)
                .minHeight(0).paddingTop(6).flexDirection(ForgeUI.FlexDirection.ROW));

        ForgeUI.UIElement sidebar = DCPUiComponents.card(
                DCPUiTheme.PURPLE);
        sidebar.layout(layout -> layout.width(SIDEBAR_WIDTH).heightPercent(100).minWidth(SIDEBAR_WIDTH)
                .minHeight(0).flexShrink(0).paddingAll(6).flexDirection(ForgeUI.FlexDirection.COLUMN));

        ForgeUI.Label navigationLabel = DCPUiComponents
                .label(Component.m_237115_("guide.dysoncubeproject.navigation"),
                        DCPUiTheme.TEXT, 9);
        navigationLabel.layout(layout -> layout.widthPercent(100).height(18));

        // The label is read from the current display mode at build time, so it only shows a new
        // mode after the rebuild below.
        ForgeUI.Button unitToggle = DCPUiComponents.button(
                NumberUtils.getDisplayModeLabel(),
                DCPUiTheme.GOLD,
                () -> {
                    // The mode is flipped first and the same page is then rebuilt, so every label,
                    // this button included, is regenerated under the new mode.
                    NumberUtils.toggleDisplayMode();
                    Minecraft.m_91087_().m_91152_(new DysonGuideLDLib2Screen(initialPage));
                });
        unitToggle.layout(layout -> layout.widthPercent(100).height(18));

        ForgeUI.ScrollerView navigationScroller = new ForgeUI.ScrollerView();
        // Same zero-basis growth as the body: the list fills the sidebar below the 18-pixel label
        // and toggle, and scrolls once the page buttons exceed that space.
        navigationScroller.layout(layout -> layout.widthPercent(100).height(0).flexGrow(1).flexShrink(1)
                .minWidth(0).minHeight(0).marginTop(4));
        // Vertical scrolling only, with the bar always drawn; adaptive sizing is off so the view
        // keeps the size the layout gives it instead of following its content.
        navigationScroller.scrollerStyle(style -> style.mode(ForgeUI.ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ForgeUI.ScrollDisplay.ALWAYS)
                .horizontalScrollDisplay(ForgeUI.ScrollDisplay.NEVER)
                .adaptiveWidth(false)
                .adaptiveHeight(false));
        navigationScroller.verticalScroller(scroller -> {
            // The track is 10 pixels wide and never shrinks, and the thumb is 18 pixels; the thumb
            // texture is cyan at rest, blue on hover and purple when pressed.
            scroller.layout(layout -> layout.width(10).heightPercent(100).flexShrink(0));
            scroller.scrollerStyle(style -> style.scrollBarSize(18));
            scroller.scrollBar(button -> button.buttonStyle(buttonStyle -> buttonStyle
                    .baseTexture(DCPUiComponents
                            .borderedTexture(DCPUiTheme.CYAN,
                                    DCPUiTheme.CYAN))
                    .hoverTexture(DCPUiComponents
                            .borderedTexture(DCPUiTheme.BLUE,
                                    DCPUiTheme.TEXT))
                    .pressedTexture(DCPUiComponents
                            .borderedTexture(DCPUiTheme.PURPLE,
                                    DCPUiTheme.TEXT))));
        });
        installScrollbarDragFix(navigationScroller);
        // The container's auto height follows its children, which gives the scroller something to
        // scroll; 2 pixels of right padding keep the buttons off the bar.
        navigationScroller.viewContainer(container -> container
                .layout(layout -> layout.widthPercent(100).heightAuto()
                        .flexDirection(ForgeUI.FlexDirection.COLUMN).gapRow(3).paddingRight(2)));
        for (int pageIndex = 0; pageIndex < DysonGuidePages.PAGE_COUNT; pageIndex++) {
            // A copy of the loop index, because a lambda can only capture effectively final
            // locals.
            int targetPage = pageIndex;
            ForgeUI.Button page = DCPUiComponents.button(
                    Component.m_237115_("guide.dysoncubeproject.page."
                            + pageIndex + ".title"),
                    DCPUiTheme.PURPLE,
                    () -> Minecraft.m_91087_()
                            .m_91152_(new DysonGuideLDLib2Screen(targetPage)));
            // flexShrink 0 keeps each button at 18 pixels, so overflow is scrolled rather than
            // squeezed.
            page.layout(layout -> layout.widthPercent(100).height(18).flexShrink(0));
            // Only the button whose index equals the shown page gets the selected state.
            DCPUiComponents.setNavigationState(page, DCPUiTheme.PURPLE, pageIndex == initialPage);
            navigationScroller.addScrollViewChild(page);
        }

        sidebar.addChildren(navigationLabel, unitToggle, navigationScroller);
        body.addChild(sidebar);

        ForgeUI.UIElement content = DCPUiComponents.card(
                DCPUiTheme.CYAN);
        // Width 0 plus flexGrow lets the card take all remaining row width; minWidth 0 allows it
        // to shrink below the width of its text.
        content.layout(layout -> layout.width(0).flexGrow(1).flexShrink(1).heightPercent(100)
                .minWidth(0).minHeight(0).paddingAll(9).flexDirection(ForgeUI.FlexDirection.COLUMN));

        ForgeUI.Label pageTitle = DCPUiComponents
                .label(Component.m_237115_("guide.dysoncubeproject.page."
                        + initialPage + ".title"), DCPUiTheme.CYAN, 11);
        pageTitle.layout(layout -> layout.widthPercent(100).height(22));
        ForgeUI.ScrollerView scrollArea = new ForgeUI.ScrollerView();
        scrollArea.layout(layout -> layout.widthPercent(100).height(0).flexGrow(1).flexShrink(1)
                .minWidth(0).minHeight(0));
        // Styled the same way as the navigation list, so both scrollbars look and behave alike.
        scrollArea.scrollerStyle(style -> style.mode(ForgeUI.ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ForgeUI.ScrollDisplay.ALWAYS)
                .horizontalScrollDisplay(ForgeUI.ScrollDisplay.NEVER)
                .adaptiveWidth(false)
                .adaptiveHeight(false));
        scrollArea.verticalScroller(scroller -> {
            scroller.layout(layout -> layout.width(10).heightPercent(100).flexShrink(0));
            scroller.scrollerStyle(style -> style.scrollBarSize(18));
            scroller.scrollBar(button -> button.buttonStyle(buttonStyle -> buttonStyle
                    .baseTexture(DCPUiComponents
                            .borderedTexture(DCPUiTheme.CYAN,
                                    DCPUiTheme.CYAN))
                    .hoverTexture(DCPUiComponents
                            .borderedTexture(DCPUiTheme.BLUE,
                                    DCPUiTheme.TEXT))
                    .pressedTexture(DCPUiComponents
                            .borderedTexture(DCPUiTheme.PURPLE,
                                    DCPUiTheme.TEXT))));
        });
        installScrollbarDragFix(scrollArea);
        scrollArea.viewContainer(container -> container
                .layout(layout -> layout.widthPercent(100).heightAuto()
                        .flexDirection(ForgeUI.FlexDirection.COLUMN)));
        ForgeUI.Label bodyText = DCPUiComponents
                .wrappedLabel(Component.m_237115_("guide.dysoncubeproject.page."
                        + initialPage + ".body"), DCPUiTheme.TEXT, 9);
        bodyText.layout(layout -> layout.widthPercent(100).paddingAll(3));
        // Wrapping plus adaptive height makes the label as tall as its wrapped lines, and the
        // auto-height wrapper passes that height on to the scroll view.
        bodyText.textStyle(style -> style.textWrap(ForgeUI.TextWrap.WRAP)
                .adaptiveHeight(true)
                .lineSpacing(3)
                .textAlignVertical(ForgeUI.Vertical.TOP));
        // A column wrapper with a 5-pixel gap between the body text and the optional table, so
        // both scroll together.
        ForgeUI.UIElement pageBody = new ForgeUI.UIElement();
        pageBody.layout(layout -> layout.widthPercent(100).heightAuto()
                .flexDirection(ForgeUI.FlexDirection.COLUMN).gapRow(5));
        pageBody.addChild(bodyText);
        // Pages 9 and 10 list the large-number suffixes
        if (initialPage == 9 || initialPage == 10) {
            pageBody.addChild(createFluxSuffixTable(initialPage));
        }
        scrollArea.addScrollViewChild(pageBody);

        ForgeUI.UIElement footer = new ForgeUI.UIElement();
        footer.layout(layout -> layout.widthPercent(100).height(24).paddingTop(4)
                .flexDirection(ForgeUI.FlexDirection.ROW));

        // The target is clamped at 0, and the button is also disabled on the first page, so a
        // negative page is never requested.
        ForgeUI.Button previousButton = DCPUiComponents.button(
                Component.m_237115_("guide.dysoncubeproject.previous"),
                DCPUiTheme.CYAN,
                () -> Minecraft.m_91087_().m_91152_(new DysonGuideLDLib2Screen(Math.max(0, initialPage - 1))));
        previousButton.layout(layout -> layout.width(94).height(20));
        previousButton.setActive(initialPage > 0);

        // The indicator is one-based: page index 0 shows as 1 of PAGE_COUNT.
        ForgeUI.Label pageIndicator = DCPUiComponents
                .label(Component.m_237110_("guide.dysoncubeproject.page_number",
                        initialPage + 1, DysonGuidePages.PAGE_COUNT), DCPUiTheme.TEXT_MUTED, 8);
        pageIndicator.layout(layout -> layout.flexGrow(1).height(20));
        pageIndicator.textStyle(style -> style.textAlignHorizontal(ForgeUI.Horizontal.CENTER));

        // The target is clamped to 17, and the button is disabled once page 17 is shown.
        ForgeUI.Button nextButton = DCPUiComponents.button(
                Component.m_237115_("guide.dysoncubeproject.next"),
                DCPUiTheme.CYAN,
                () -> Minecraft.m_91087_().m_91152_(new DysonGuideLDLib2Screen(Math.min(17, initialPage + 1))));
        nextButton.layout(layout -> layout.width(94).height(20));
        nextButton.setActive(initialPage < 17);

        footer.addChildren(previousButton, pageIndicator, nextButton);
        content.addChildren(pageTitle, scrollArea, footer);
        body.addChild(content);
        root.addChild(body);
        // The finished tree is handed over together with its 600 by 340 design size.
        return DCPModularUIScreen.responsiveUi(root, GUI_WIDTH, GUI_HEIGHT, true);
    }

    /**
     * Builds the table for page 9 or 10: one header row, then one row per suffix pair.
     */
    private static ForgeUI.UIElement createFluxSuffixTable(int initialPage) {
        ForgeUI.UIElement table = new ForgeUI.UIElement();
        table.layout(layout -> layout.widthPercent(100).heightAuto()
                .flexDirection(ForgeUI.FlexDirection.COLUMN).gapRow(2).paddingAll(3));
        table.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(DCPUiTheme.SURFACE, DCPUiTheme.PURPLE)));
        table.addChild(createSuffixTableRow(
                Component.m_237115_("guide.dysoncubeproject.suffix_table.suffix"),
                Component.m_237115_("guide.dysoncubeproject.suffix_table.exponent"),
                Component.m_237115_("guide.dysoncubeproject.suffix_table.example"),
                true));

        // Any page other than 9 gets the second list; the only caller reaches this for pages 9 and
        // 10.
        String[][] rows = initialPage == 9 ? firstSuffixTableRows() : secondSuffixTableRows();
        for (String[] row : rows) {
            // The suffix is shown literally, the exponent is prefixed with 10^, and the example
            // fills a two-argument key; for {"Dc","33"} the cells read Dc, 10^33 and the key
            // filled with 1Dc and 33.
            table.addChild(createSuffixTableRow(
                    Component.m_237113_(row[0]),
                    Component.m_237113_("10^" + row[1]),
                    Component.m_237110_("guide.dysoncubeproject.suffix_table.value",
                            "1" + row[0], row[1]),
                    false));
        }
        return table;
    }

    /**
     * One 18-pixel row of three cells; the header flag picks the selected surface, a purple border
     * and centred text, while data rows use the raised surface, the plain border and left
     * alignment.
     */
    private static ForgeUI.UIElement createSuffixTableRow(Component suffix,
                                                          Component exponent,
                                                          Component example,
                                                          boolean header) {
        ForgeUI.UIElement row = new ForgeUI.UIElement();
        row.layout(layout -> layout.widthPercent(100).height(18).flexDirection(ForgeUI.FlexDirection.ROW)
                .flexShrink(0));
        int background = header ? DCPUiTheme.SURFACE_SELECTED : DCPUiTheme.SURFACE_RAISED;
        int border = header ? DCPUiTheme.PURPLE : DCPUiTheme.BORDER;
        // The cell widths of 20, 30 and 50 percent add up to the full row.
        row.addChildren(
                createSuffixTableCell(suffix, 20, background, border, header),
                createSuffixTableCell(exponent, 30, background, border, header),
                createSuffixTableCell(example, 50, background, border, header));
        return row;
    }

    private static ForgeUI.Label createSuffixTableCell(Component text,
                                                       float widthPercent,
                                                       int background,
                                                       int border,
                                                       boolean centered) {
        ForgeUI.Label cell = DCPUiComponents.label(text, DCPUiTheme.TEXT, 8);
        // flexShrink 0 keeps the percentage widths exact instead of letting the row squeeze cells.
        cell.layout(layout -> layout.widthPercent(widthPercent).height(18)
                .paddingHorizontal(3).flexShrink(0));
        cell.style(style -> style.backgroundTexture(DCPUiComponents.borderedTexture(background, border)));
        cell.textStyle(style -> style.textAlignHorizontal(
                centered ? ForgeUI.Horizontal.CENTER : ForgeUI.Horizontal.LEFT));
        return cell;
    }

    /**
     * 30 pairs with exponents running from 33 to 120 in steps of 3.
     */
    private static String[][] firstSuffixTableRows() {
        return new String[][]{
                {"Dc", "33"}, {"Ud", "36"}, {"Dd", "39"}, {"Td", "42"},
                {"Qad", "45"}, {"Qid", "48"}, {"Sxd", "51"}, {"Spd", "54"},
                {"Ocdd", "57"}, {"Nod", "60"}, {"Vg", "63"}, {"Uvg", "66"},
                {"Dvg", "69"}, {"Tvg", "72"}, {"Qavg", "75"}, {"Qivg", "78"},
                {"Sxvg", "81"}, {"Spvg", "84"}, {"Ocvg", "87"}, {"Novg", "90"},
                {"Tg", "93"}, {"Utg", "96"}, {"Dtg", "99"}, {"Ttg", "102"},
                {"Qatg", "105"}, {"Qitg", "108"}, {"Sxtg", "111"}, {"Sptg", "114"},
                {"Octg", "117"}, {"Notg", "120"}
        };
    }

    /**
     * 60 pairs continuing from 123 to 300 in steps of 3, so the two tables cover exponents with no
     * gap between them.
     */
    private static String[][] secondSuffixTableRows() {
        return new String[][]{
                {"Qag", "123"}, {"Uqag", "126"}, {"Dqag", "129"}, {"Tqag", "132"},
                {"Qaqag", "135"}, {"Qiqag", "138"}, {"Sxqag", "141"}, {"Spqag", "144"},
                {"Ocqag", "147"}, {"Noqag", "150"}, {"Qig", "153"}, {"UQig", "156"},
                {"DQig", "159"}, {"TQig", "162"}, {"QaQig", "165"}, {"QiQig", "168"},
                {"SxQig", "171"}, {"SpQig", "174"}, {"OcQig", "177"}, {"NoQig", "180"},
                {"Sxg", "183"}, {"USxg", "186"}, {"DSxg", "189"}, {"TSxg", "192"},
                {"QaSxg", "195"}, {"QiSxg", "198"}, {"SxSxg", "201"}, {"SpSxg", "204"},
                {"OcSxg", "207"}, {"NoSxg", "210"}, {"Spg", "213"}, {"USpg", "216"},
                {"DSpg", "219"}, {"TSpg", "222"}, {"QaSpg", "225"}, {"QiSpg", "228"},
                {"SxSpg", "231"}, {"SpSpg", "234"}, {"OcSpg", "237"}, {"NoSpg", "240"},
                {"Ocg", "243"}, {"UOcg", "246"}, {"DOcg", "249"}, {"TOcg", "252"},
                {"QaOcg", "255"}, {"QiOcg", "258"}, {"SxOcg", "261"}, {"SpOcg", "264"},
                {"OcOcg", "267"}, {"NoOcg", "270"}, {"Nog", "273"}, {"UNog", "276"},
                {"DNog", "279"}, {"TNog", "282"}, {"QaNog", "285"}, {"QiNog", "288"},
                {"SxNog", "291"}, {"SpNog", "294"}, {"OcNog", "297"}, {"NoNog", "300"}
        };
    }

}
