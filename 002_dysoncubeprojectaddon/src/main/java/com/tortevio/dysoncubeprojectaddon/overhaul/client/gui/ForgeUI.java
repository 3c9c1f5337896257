/*
 * A small retained-mode UI toolkit: each UIElement carries a Layout, Style, Transform and child
 * list, and ModularUI centres a root canvas on screen and calls arrange, which measures and places
 * every descendant with flex-like rules (fixed, percent or natural size, then grow or shrink along
 * the main axis). Arrange stores absolute x, y, width and height on each element, and render,
 * click, wheel, drag and release all read those stored boxes, so arrange has to run before them
 * and again whenever sizes change. Labels wrap and scale text through the client font, Buttons run
 * a callback on left click, and ScrollerView offsets a content element by a clamped scroll value
 * driven by wheel, track clicks and thumb dragging.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

public final class ForgeUI {
    private ForgeUI() {}

    public enum FlexDirection { ROW, COLUMN }
    public enum Horizontal { LEFT, CENTER, RIGHT }
    public enum Vertical { TOP, CENTER, BOTTOM }
    /**
     * TextWrap, ScrollerMode and the horizontal ScrollDisplay are only taken by setters that
     * ignore them: labels wrap at their content width in every case, and ScrollerView scrolls only
     * vertically.
     */
    public enum TextWrap { WRAP }
    public enum ScrollDisplay { ALWAYS, NEVER }
    public enum ScrollerMode { VERTICAL }

    /**
     * Receives an integer top-left corner and size; elements round their float boxes before
     * calling draw.
     */
    public interface Texture { void draw(GuiGraphics g, int x, int y, int w, int h); }

    /**
     * The fill covers the whole box first, then four strips of stroke thickness in the border
     * colour go over the edges. With the default stroke of 0 only the fill is drawn. For a 50x20
     * box at 10,10 with stroke 2, the strips are y 10..12, y 28..30, x 10..12 and x 58..60, so the
     * corners are covered twice.
     */
    public static final class RectTexture implements Texture {
        private final int fill; private int stroke; private int border;
        private RectTexture(int fill) { this.fill = fill; }
        public static RectTexture of(int fill) { return new RectTexture(fill); }
        public RectTexture setStroke(int w) { stroke = w; return this; }
        public RectTexture setBorderColor(int color) { border = color; return this; }
        @Override public void draw(GuiGraphics g, int x, int y, int w, int h) {
            g.m_280509_(x, y, x + w, y + h, fill);
            if (stroke > 0) {
                g.m_280509_(x, y, x + w, y + stroke, border); g.m_280509_(x, y + h - stroke, x + w, y + h, border);
                g.m_280509_(x, y, x + stroke, y + h, border); g.m_280509_(x + w - stroke, y, x + w, y + h, border);
            }
        }
    }

    public static final class SpriteTexture implements Texture {
        private final ResourceLocation texture;
        private SpriteTexture(ResourceLocation texture) { this.texture = texture; }
        public static SpriteTexture of(ResourceLocation texture) { return new SpriteTexture(texture); }
        @Override public void draw(GuiGraphics g, int x, int y, int w, int h) { g.m_280411_(texture, x, y, w, h, 0.0F, 0.0F, 128, 128, 128, 128); }
    }

    public static final class Layout {
        /**
         * NaN means unset; the code tests these with isNaN or isFinite. Each absolute setter
         * clears the matching percent and the reverse, so the later call wins.
         */
        private float width = Float.NaN, height = Float.NaN, widthPercent = Float.NaN, heightPercent = Float.NaN;
        /**
         * Shrink defaults to 1, so children give up space on overflow unless set to 0; grow
         * defaults to 0. The bottom padding can only be set through paddingAll, and only left and
         * top margins exist.
         */
        private float minWidth, minHeight, grow, shrink = 1, left, right, top, bottom, marginLeft, marginTop, gap;
        private FlexDirection direction = FlexDirection.COLUMN;
        public Layout width(float value) { width = value; widthPercent = Float.NaN; return this; }
        public Layout height(float value) { height = value; heightPercent = Float.NaN; return this; }
        public Layout widthPercent(float value) { widthPercent = value; width = Float.NaN; return this; }
        public Layout heightPercent(float value) { heightPercent = value; height = Float.NaN; return this; }
        /**
         * Clearing both fields makes the element fall back to its natural height in a column, or
         * to the parent's cross size in a row.
         */
        public Layout heightAuto() { heightPercent = Float.NaN; height = Float.NaN; return this; }
        public Layout minWidth(float value) { minWidth = value; return this; }
        public Layout minHeight(float value) { minHeight = value; return this; }
        public Layout flexGrow(float value) { grow = value; return this; }
        public Layout flexShrink(float value) { shrink = value; return this; }
        public Layout flexDirection(FlexDirection value) { direction = value; return this; }
        public Layout paddingAll(float value) { left = right = top = bottom = value; return this; }
        public Layout paddingHorizontal(float value) { left = right = value; return this; }
        public Layout paddingTop(float value) { top = value; return this; }
        public Layout paddingRight(float value) { right = value; return this; }
        public Layout marginLeft(float value) { marginLeft = value; return this; }
        public Layout marginTop(float value) { marginTop = value; return this; }
        public Layout gapRow(float value) { gap = value; return this; }
    }

    public static final class Style {
        /**
         * A null background means nothing is drawn behind the element.
         */
        private Texture background;
        public Style backgroundTexture(Texture value) { background = value; return this; }
    }

    /**
     * Translation is added to the position given by the parent at arrange, and descendants follow
     * it because they are placed from this element's x and y. Scale multiplies only this element's
     * arranged width and height, keeping the top-left corner fixed; children's fixed sizes,
     * paddings and fonts are not multiplied.
     */
    public static final class Transform {
        private float x, y, scale = 1;
        public Transform translate(float x, float y) { this.x = x; this.y = y; return this; }
        public Transform pivot(float x, float y) {
            // Scaling is always anchored at the top-left, so any pivot other than 0,0 is rejected.
            if (x != 0 || y != 0) throw new IllegalArgumentException("Only the page origin pivot is used");
            return this;
        }
        public Transform scale(float value) { scale = value; return this; }
    }

    public static class UIElement {
        protected final Layout layout = new Layout();
        protected final Style style = new Style();
        protected final Transform transform = new Transform();
        protected final List<UIElement> children = new ArrayList<>();
        /**
         * Absolute screen coordinates written by the last arrange; they stay 0 until the first
         * arrange.
         */
        protected float x, y, width, height;

        public UIElement layout(Consumer<Layout> action) { action.accept(layout); return this; }
        public UIElement style(Consumer<Style> action) { action.accept(style); return this; }
        public UIElement transform(Consumer<Transform> action) { action.accept(transform); return this; }
        public void addChild(UIElement child) { children.add(child); }
        public void addChildren(UIElement... elements) { children.addAll(List.of(elements)); }
        /**
         * Returns a copy, so changes to the returned list never reach the tree; only addChild and
         * addChildren change it.
         */
        public List<UIElement> children() { return List.copyOf(children); }
        public float getSizeHeight() { return height; }

        /**
         * Width the content needs with no outside limit. A child with a fixed width uses it,
         * otherwise its own natural width, plus its left margin. A row sums these and adds gap
         * between neighbours, and a column takes the widest, then padding is added and the result
         * raised to minWidth. A row with fixed children of 20 and 30, gap 4 and padding 2 on both
         * sides gives 20+30+4+2+2 = 58.
         */
        protected float naturalWidth() {
            float measured = 0;
            for (UIElement child : children) {
                float cw = (Float.isNaN(child.layout.width) ? child.naturalWidth() : child.layout.width) + child.layout.marginLeft;
                measured = layout.direction == FlexDirection.ROW ? measured + cw : Math.max(measured, cw);
            }
            if (layout.direction == FlexDirection.ROW) measured += Math.max(0, children.size() - 1) * layout.gap;
            return Math.max(layout.minWidth, measured + layout.left + layout.right);
        }

        /**
         * Height the content needs at a given outer width. For a row, a first pass totals the grow
         * factors and the natural widths of children that do not grow, and the second pass gives
         * each growing child a share of what is left. With content width 100, one fixed 30-wide
         * child and two children of grow 1, each grower is measured at (100-30)*1/2 = 35. Because
         * the divisor is at least 1, a lone child with grow 0.5 is measured at half the leftover.
         * Column children are measured at resolveWidth of the content width.
         */
        protected float naturalHeight(float available) {
            float contentWidth = Math.max(1, available - layout.left - layout.right), measured = 0, rowGrow = 0, rowAutoWidths = 0;
            int count = 0;
            if (layout.direction == FlexDirection.ROW) {
                for (UIElement child : children) {
                    rowGrow += child.layout.grow;
                    if (child.layout.grow <= 0) rowAutoWidths += child.rowWidth(contentWidth);
                }
            }
            for (UIElement child : children) {
                float cw = layout.direction == FlexDirection.ROW && child.layout.grow > 0
                    ? Math.max(1, contentWidth - rowAutoWidths) * child.layout.grow / Math.max(1, rowGrow)
                    : layout.direction == FlexDirection.ROW ? child.rowWidth(contentWidth) : child.resolveWidth(contentWidth);
                // A fixed height is used as is, otherwise the child is measured recursively at the
                // width just chosen; minHeight and the top margin are applied after either case.
                float ch = Float.isNaN(child.layout.height) ? child.naturalHeight(cw) : child.layout.height;
                ch = Math.max(ch, child.layout.minHeight) + child.layout.marginTop;
                measured = layout.direction == FlexDirection.ROW ? Math.max(measured, ch) : measured + ch;
                count++;
            }
            // Gaps count only in a column. A row takes its tallest child, and a column sums its
            // children.
            if (layout.direction == FlexDirection.COLUMN) measured += Math.max(0, count - 1) * layout.gap;
            return Math.max(layout.minHeight, measured + layout.top + layout.bottom);
        }
        /**
         * Order is fixed width, then percent of available, then the whole available width, always
         * at least minWidth. With 200 available, 25 percent and minWidth 60, the result is max(60,
         * 50) = 60.
         */
        private float resolveWidth(float available) {
            if (Float.isFinite(layout.width)) return Math.max(layout.minWidth, layout.width);
            if (Float.isFinite(layout.widthPercent)) return Math.max(layout.minWidth, available * layout.widthPercent / 100);
            return Math.max(layout.minWidth, available);
        }
        private float rowWidth(float available) {
            // In a row, a child with neither fixed nor percent width takes its natural width.
            if (Float.isFinite(layout.width) || Float.isFinite(layout.widthPercent)) return resolveWidth(available);
            return Math.max(layout.minWidth, naturalWidth());
        }

        /**
         * The stored box is the given box moved by the translation, with its size scaled and
         * clamped to zero or more. Children are then laid out inside the padding of that stored
         * box.
         */
        protected void arrange(float X, float Y, float w, float h) {
            x = X + transform.x; y = Y + transform.y; width = Math.max(0, w * transform.scale); height = Math.max(0, h * transform.scale);
            arrangeChildren(x + layout.left, y + layout.top, Math.max(0, width - layout.left - layout.right), Math.max(0, height - layout.top - layout.bottom));
        }
        /**
         * The main axis is x for a row and y for a column. The first pass gives each child a base
         * size: fixed, else percent of the main-axis space, else just its minimum if it grows,
         * else its natural size. Natural height in a column is measured at the width the child
         * will get across. The running total counts gaps between children and each child's leading
         * margin.
         */
        protected void arrangeChildren(float cx, float cy, float cw, float ch) {
            boolean row = layout.direction == FlexDirection.ROW;
            float[] sizes = new float[children.size()]; float total = Math.max(0, children.size() - 1) * layout.gap, grow = 0; float avail = row ? cw : ch;
            for (int i = 0; i < children.size(); i++) {
                UIElement c = children.get(i);
                float main = row ? c.layout.width : c.layout.height;
                float percent = row ? c.layout.widthPercent : c.layout.heightPercent;
                float min = row ? c.layout.minWidth : c.layout.minHeight;
                float margin = row ? c.layout.marginLeft : c.layout.marginTop;
                sizes[i] = Float.isFinite(main) ? Math.max(min, main) : Float.isFinite(percent) ? Math.max(min, avail * percent / 100)
                    : c.layout.grow > 0 ? min : Math.max(min, row ? c.naturalWidth() : c.naturalHeight(c.resolveWidth(cw)));
                total += sizes[i] + margin; grow += c.layout.grow;
            }
            // Free space goes to growing children by their share of the total grow. With 80 free
            // and grow factors 1 and 3, they gain 20 and 60. If nothing grows, free space stays
            // after the last child because placement starts at the content origin.
            float extra = avail - total;
            if (extra > 0 && grow > 0) {
                for (int i = 0; i < sizes.length; i++) sizes[i] += extra * children.get(i).layout.grow / grow;
            } else if (extra < 0) {
                // Shrink children proportionally to shrink factor and size, never below their minimum, over several passes
                float remaining = -extra;
                // Each pass takes the remaining excess from every child that is still above its
                // minimum, in proportion to shrink times current size, and never below the
                // minimum. A child that reaches its minimum drops out of the weight, so later
                // passes give its share to the others. With sizes 80 and 40 and 20 to remove, pass
                // one takes 13.33 and 6.67. If the first has minWidth 75, it loses only 5, and
                // pass two takes the other 8.33 from the second, leaving 75 and 25. Whatever is
                // still left after children.size() passes, or once no child can shrink, overflows
                // the parent.
                for (int pass = 0; pass < children.size() && remaining > .01f; pass++) {
                    float weight = 0;
                    for (int i = 0; i < sizes.length; i++) {
                        UIElement c = children.get(i); float min = row ? c.layout.minWidth : c.layout.minHeight;
                        if (sizes[i] > min + .01f) weight += c.layout.shrink * sizes[i];
                    }
                    if (weight <= 0) break;
                    float removed = 0;
                    for (int i = 0; i < sizes.length; i++) {
                        UIElement c = children.get(i); float min = row ? c.layout.minWidth : c.layout.minHeight;
                        float delta = Math.min(sizes[i] - min, remaining * c.layout.shrink * sizes[i] / weight); delta = Math.max(0, delta);
                        sizes[i] -= delta; removed += delta;
                    }
                    remaining -= removed;
                }
            }
            // Placement walks the main axis, adding each child's leading margin before it and its
            // size plus gap after it. Across the axis, row children take a fixed height, else a
            // percent of the content height, else the full content height, raised to minHeight and
            // moved down by the top margin. Column children take resolveWidth and are moved right
            // by the left margin.
            float offset = row ? cx : cy;
            for (int i = 0; i < children.size(); i++) {
                UIElement c = children.get(i);
                offset += row ? c.layout.marginLeft : c.layout.marginTop;
                float cross = row
                    ? Float.isFinite(c.layout.height) ? c.layout.height : Float.isFinite(c.layout.heightPercent) ? ch * c.layout.heightPercent / 100 : ch
                    : c.resolveWidth(cw);
                if (row) c.arrange(offset, cy + c.layout.marginTop, sizes[i], Math.max(c.layout.minHeight, cross));
                else c.arrange(cx + c.layout.marginLeft, offset, cross, sizes[i]);
                offset += sizes[i] + layout.gap;
            }
        }

        /**
         * Hit box is half-open: the right and bottom edges are outside. It uses the last arranged
         * box, so translation and scale are included.
         */
        public boolean isMouseOver(double X, double Y) { return X >= x && X < x + width && Y >= y && Y < y + height; }
        /**
         * The background is drawn before the children, and children draw in list order, so later
         * children cover earlier ones. The mouse position is passed down for hover states.
         */
        protected void render(GuiGraphics g, double X, double Y) {
            if (style.background != null) style.background.draw(g, Math.round(x), Math.round(y), Math.round(width), Math.round(height));
            for (UIElement c : children) c.render(g, X, Y);
        }
        /**
         * Walks children last to first so the child drawn on top is asked first, and stops at the
         * first one that handles the click. A plain UIElement never handles a click itself.
         */
        protected boolean click(double X, double Y, int button) {
            for (int i = children.size() - 1; i >= 0; i--) if (children.get(i).click(X, Y, button)) return true;
            return false;
        }
        /**
         * Unlike click, wheel and drag ask children in list order and stop at the first that
         * returns true.
         */
        protected boolean wheel(double X, double Y, double amount) {
            for (UIElement c : children) if (c.wheel(X, Y, amount)) return true;
            return false;
        }
        protected boolean drag(double X, double Y, int button) {
            for (UIElement c : children) if (c.drag(X, Y, button)) return true;
            return false;
        }
        /**
         * Every descendant is released and none can stop it, so presses and drags end everywhere
         * at once.
         */
        protected void release() { children.forEach(UIElement::release); }
    }

    public static final class TextStyle {
        /**
         * fontSize is measured against 9: fontScale divides it by 9. spacing is extra space
         * between lines but not after the last one. textWrap and adaptiveHeight are accepted and
         * ignored.
         */
        private int color = DCPUiTheme.TEXT; private float fontSize = 9, spacing; private Horizontal horizontal = Horizontal.LEFT; private Vertical vertical = Vertical.CENTER;
        public TextStyle textColor(int value) { color = value; return this; }
        public TextStyle fontSize(float value) { fontSize = value; return this; }
        public TextStyle textWrap(TextWrap value) { return this; }
        public TextStyle adaptiveHeight(boolean value) { return this; }
        public TextStyle lineSpacing(float value) { spacing = value; return this; }
        public TextStyle textAlignHorizontal(Horizontal value) { horizontal = value; return this; }
        public TextStyle textAlignVertical(Vertical value) { vertical = value; return this; }
    }

    public static class Label extends UIElement {
        protected Component text = Component.m_237119_(); protected final TextStyle textStyle = new TextStyle();
        public void setText(Component value) { text = value; }
        public Label textStyle(Consumer<TextStyle> action) { action.accept(textStyle); return this; }
        public Component getText() { return text; }
        /**
         * fontSize 9 gives scale 1 and 18 gives 2. Anything below 1 is raised to 1, giving 1/9.
         */
        private float fontScale() { return Math.max(1, textStyle.fontSize) / 9; }
        /**
         * Ignores children. The value the font returns for the whole text on one line is
         * multiplied by the scale, then padding is added and the result raised to minWidth.
         */
        @Override protected float naturalWidth() { return Math.max(layout.minWidth, Minecraft.m_91087_().f_91062_.m_92852_(text) * fontScale() + layout.left + layout.right); }
        @Override protected float naturalHeight(float w) {
            // The wrap limit given to the font is the content width divided by the scale, at least
            // 1, so text at scale 2 in a 90-wide box wraps at 45 unscaled units. The height is
            // lines times (f_92710_ times scale plus spacing), minus one spacing. So 3 lines with
            // spacing 2 count two gaps of spacing, not three.
            Font font = Minecraft.m_91087_().f_91062_; float s = fontScale(); int wrap = Math.max(1, Math.round((w - layout.left - layout.right) / s));
            int lines = Math.max(1, font.m_92923_(text, wrap).size());
            return Math.max(layout.minHeight, lines * (font.f_92710_ * s + textStyle.spacing) - textStyle.spacing + layout.top + layout.bottom);
        }
        @Override protected void render(GuiGraphics g, double X, double Y) {
            // super.render draws the background and any children before the text. The wrap width
            // is worked out the same way as in naturalHeight, so the drawn lines match the
            // measured height when the arranged width equals the width it was measured at.
            super.render(g, X, Y); Font font = Minecraft.m_91087_().f_91062_; float s = fontScale(), cw = Math.max(1, width - layout.left - layout.right);
            List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(1, Math.round(cw / s)));
            float lineHeight = font.f_92710_ * s + textStyle.spacing, th = lines.size() * lineHeight - textStyle.spacing;
            float contentHeight = Math.max(0, height - layout.top - layout.bottom), contentY = y + layout.top, innerY = switch (textStyle.vertical) {
                // Offsets below zero are clamped, so text taller than the box starts at the top
                // instead of rising above it. Centring 9 units of text in 20 of content height
                // gives an offset of 5.5.
                case TOP -> 0; case CENTER -> Math.max(0, (contentHeight - th) / 2); case BOTTOM -> Math.max(0, contentHeight - th); }, ty = contentY + innerY;
            g.m_280588_(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
            for (FormattedCharSequence line : lines) {
                float tw = font.m_92724_(line) * s;
                // Horizontal alignment is worked out for each line from that line's own scaled
                // width, so centred lines of different lengths each centre on their own.
                float contentX = x + layout.left, innerX = switch (textStyle.horizontal) { case LEFT -> 0; case CENTER -> Math.max(0, (cw - tw) / 2); case RIGHT -> Math.max(0, cw - tw); }, tx = contentX + innerX;
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(tx, ty, 0.0F); g.m_280168_().m_85841_(s, s, 1.0F); g.m_280649_(font, line, 0, 0, textStyle.color, false); g.m_280168_().m_85849_(); ty += lineHeight;
            }
            g.m_280618_();
        }
    }

    public static final class ButtonStyle {
        /**
         * Any of the three textures may be null, and then nothing is drawn behind the label in
         * that state.
         */
        private Texture base, hover, pressed;
        public ButtonStyle baseTexture(Texture texture) { base = texture; return this; }
        public ButtonStyle hoverTexture(Texture texture) { hover = texture; return this; }
        public ButtonStyle pressedTexture(Texture texture) { pressed = texture; return this; }
    }

    public record ClickEvent(double x, double y, int button) {}

    public static final class Button extends Label {
        /**
         * The default action does nothing, so a button with no setOnClick still takes clicks and
         * plays its sound.
         */
        private final ButtonStyle buttonStyle = new ButtonStyle(); private Consumer<ClickEvent> action = event -> {}; private boolean active = true;
        private boolean pressed;
        public Button buttonStyle(Consumer<ButtonStyle> action) { action.accept(buttonStyle); return this; }
        public void setOnClick(Consumer<ClickEvent> value) { action = value; }
        public void setActive(boolean active) { this.active = active; }
        public boolean isActive() { return active; }
        @Override protected void render(GuiGraphics g, double X, double Y) {
            // Pressed wins over hover, and hover wins over base. An inactive button always shows
            // base. The texture is drawn before super.render, so the label background and text
            // land on top of it.
            Texture texture = pressed && active ? buttonStyle.pressed : active && isMouseOver(X, Y) ? buttonStyle.hover : buttonStyle.base;
            if (texture != null) texture.draw(g, Math.round(x), Math.round(y), Math.round(width), Math.round(height));
            super.render(g, X, Y);
        }
        @Override protected boolean click(double X, double Y, int button) {
            // Only button 0, an active button and a point inside the box start a press. Button
            // does not call super here, so its own children never receive clicks.
            if (button != 0 || !active || !isMouseOver(X, Y)) return false;
            // Stays true until release(), which is what keeps the pressed texture showing while
            // the mouse is held.
            pressed = true;
            Minecraft client = Minecraft.m_91087_();
            if (client != null) client.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            action.accept(new ClickEvent(X, Y, button)); return true;
        }
        /**
         * Clears only this button's state and does not forward to children.
         */
        @Override protected void release() { pressed = false; }
    }

    public static final class ScrollerStyle {
        /**
         * In a ScrollerView, the track is shown according to the view's own scrollerStyle, while
         * the least thumb height comes from the vertical scroller's style.
         */
        private boolean visible = true; private float thumbMinimum = 18;
        public ScrollerStyle mode(ScrollerMode mode) { return this; }
        /**
         * ALWAYS shows the track, and NEVER gives it width 0, which hides it and lets the content
         * use the full width.
         */
        public ScrollerStyle verticalScrollDisplay(ScrollDisplay display) { visible = display == ScrollDisplay.ALWAYS; return this; }
        public ScrollerStyle horizontalScrollDisplay(ScrollDisplay display) { return this; }
        public ScrollerStyle adaptiveWidth(boolean value) { return this; }
        public ScrollerStyle adaptiveHeight(boolean value) { return this; }
        public ScrollerStyle scrollBarSize(float value) { thumbMinimum = value; return this; }
    }
    /**
     * Holds settings only. ScrollerView reads its layout width as the track width, falling back to
     * 10, its style for the least thumb height, and thumb as the element placed and drawn on the
     * track.
     */
    public static final class Scroller {
        private final Layout layout = new Layout(); private final ScrollerStyle style = new ScrollerStyle(); private final Button thumb = new Button();
        public Scroller layout(Consumer<Layout> action) { action.accept(layout); return this; }
        public Scroller scrollerStyle(Consumer<ScrollerStyle> action) { action.accept(style); return this; }
        public Scroller scrollBar(Consumer<Button> action) { action.accept(thumb); return this; }
    }

    public static final class ScrollerView extends UIElement {
        private final UIElement view = new UIElement(); private final ScrollerStyle scrollerStyle = new ScrollerStyle(); private final Scroller verticalScroller = new Scroller();
        /**
         * scroll stays within 0 to maxScroll, and viewHeight is the content height, never less
         * than the view's own height. dragStart and scrollStart hold the pointer Y and scroll at
         * the moment a track press began.
         */
        private float scroll, maxScroll, viewHeight, trackWidth = 10, thumbHeight; private boolean dragging; private double dragStart; private float scrollStart;
        public ScrollerView scrollerStyle(Consumer<ScrollerStyle> action) { action.accept(scrollerStyle); return this; }
        public ScrollerView verticalScroller(Consumer<Scroller> action) { action.accept(verticalScroller); return this; }
        public ScrollerView viewContainer(Consumer<UIElement> action) { action.accept(view); return this; }
        public void addScrollViewChild(UIElement child) { view.addChild(child); }
        public float scroll() { return scroll; }
        /**
         * Before the first arrange maxScroll is 0, so every value set then becomes 0.
         */
        public void setScroll(float value) { scroll = Math.max(0, Math.min(maxScroll, value)); }
        /**
         * The content does not size the view, so a parent must give it a fixed height, a percent
         * or grow, or it gets only minHeight.
         */
        @Override protected float naturalHeight(float w) { return layout.minHeight; }
        /**
         * Padding and the transform are ignored here. The content is measured at the width left
         * beside the track. Calling setScroll again re-clamps the scroll when the content has
         * become shorter. The thumb height is h*h/viewHeight, raised to the minimum and capped at
         * h: with h 100, content 400 gives 25 and maxScroll 300, and content 1000 gives 10, raised
         * to 18 by default.
         */
        @Override protected void arrange(float X, float Y, float w, float h) {
            x = X; y = Y; width = w; height = h; trackWidth = scrollerStyle.visible ? (Float.isFinite(verticalScroller.layout.width) ? verticalScroller.layout.width : 10) : 0;
            viewHeight = Math.max(h, view.naturalHeight(Math.max(1, w - trackWidth))); maxScroll = Math.max(0, viewHeight - h); setScroll(scroll);
            thumbHeight = Math.min(h, Math.max(verticalScroller.style.thumbMinimum, h * h / Math.max(1, viewHeight)));
            arrangeView();
        }
        /**
         * Places only the content and thumb from the current scroll without measuring again, which
         * makes it cheap enough to run on every wheel or drag step. With scroll 150 of 300, height
         * 100 and thumb 25, the thumb sits 37.5 below the top.
         */
        private void arrangeView() {
            view.arrange(x, y - scroll, Math.max(1, width - trackWidth), viewHeight);
            verticalScroller.thumb.arrange(x + width - trackWidth, y + (maxScroll > 0 ? scroll / maxScroll * (height - thumbHeight) : 0), trackWidth, thumbHeight);
        }
        @Override protected void render(GuiGraphics g, double X, double Y) {
            // The content area passed around view.render leaves out the track strip. The track
            // strip then goes to the graphics with DCPUiTheme.SURFACE, and the thumb is drawn over
            // it only when the track is shown.
            g.m_280588_(Math.round(x), Math.round(y), Math.round(x + width - trackWidth), Math.round(y + height)); view.render(g, X, Y); g.m_280618_();
            if (trackWidth > 0) { g.m_280509_(Math.round(x + width - trackWidth), Math.round(y), Math.round(x + width), Math.round(y + height), DCPUiTheme.SURFACE); verticalScroller.thumb.render(g, X, Y); }
        }
        @Override protected boolean click(double X, double Y, int button) {
            if (!isMouseOver(X, Y)) return false;
            if (button == 0 && trackWidth > 0 && X >= x + width - trackWidth) {
                // A left press on the track but off the thumb moves the scroll so the thumb
                // centres on the pointer: with top 0, height 100, thumb 25 and maxScroll 300, Y 50
                // gives (50-12.5)/75*300 = 150. Dragging then starts from the new value, and the
                // thumb's own click is never called.
                if (!verticalScroller.thumb.isMouseOver(X, Y)) { setScroll((float)((Y - y - thumbHeight / 2) / Math.max(1, height - thumbHeight) * maxScroll)); arrangeView(); }
                dragging = true; dragStart = Y; scrollStart = scroll; return true;
            }
            return view.click(X, Y, button);
        }
        @Override protected boolean wheel(double X, double Y, double amount) {
            if (!isMouseOver(X, Y)) return false;
            if (view.wheel(X, Y, amount)) return true;
            // Nested content gets the wheel first. Otherwise each wheel unit moves 24 pixels, and
            // a positive amount lowers scroll. The wheel is taken whenever the pointer is over the
            // view, even at either limit.
            setScroll(scroll - (float)amount * 24); arrangeView(); return true;
        }
        @Override protected boolean drag(double X, double Y, int button) {
            // Pointer travel is scaled by maxScroll over the thumb's travel, so the content keeps
            // pace with the thumb: 15 pixels with ratio 300/75 moves scroll by 60. This works even
            // after the pointer leaves the view, until release.
            if (dragging && button == 0) { setScroll(scrollStart + (float)(Y - dragStart) / Math.max(1, height - thumbHeight) * maxScroll); arrangeView(); return true; }
            return view.drag(X, Y, button);
        }
        @Override protected void release() { dragging = false; view.release(); }
    }

    public static final class ModularUI {
        private final UIElement canvas; private final int preferredWidth, preferredHeight; private final boolean fitViewport; private int width, height;
        public ModularUI(UIElement canvas, int width, int height, boolean fitViewport) { this.canvas = canvas; this.preferredWidth = width; this.preferredHeight = height; this.fitViewport = fitViewport; }
        public int getWidth() { return width; } public int getHeight() { return height; } public UIElement canvas() { return canvas; }
        /**
         * Must run before rendering or input and again when the screen size changes. Without
         * fitViewport, 12 pixels are held back on each axis, which leaves 6 on each side after
         * centring. On a 400x300 screen a 500x200 UI becomes 388 wide at x 6 and stays 200 high at
         * y 50.
         */
        public void arrange(int screenWidth, int screenHeight) {
            int margin = fitViewport ? 0 : 12;
            width = Math.max(1, Math.min(preferredWidth, screenWidth - margin));
            height = Math.max(1, Math.min(preferredHeight, screenHeight - margin));
            canvas.arrange((screenWidth - width) / 2f, (screenHeight - height) / 2f, width, height);
        }
        /**
         * Input is forwarded with no bounds test at the root; each element in the tree decides for
         * itself whether the point concerns it.
         */
        public void render(GuiGraphics graphics, double mouseX, double mouseY) { canvas.render(graphics, mouseX, mouseY); }
        public boolean click(double x, double y, int button) { return canvas.click(x, y, button); }
        public boolean wheel(double x, double y, double amount) { return canvas.wheel(x, y, amount); }
        public boolean drag(double x, double y, int button) { return canvas.drag(x, y, button); }
        public void release() { canvas.release(); }
    }
}
