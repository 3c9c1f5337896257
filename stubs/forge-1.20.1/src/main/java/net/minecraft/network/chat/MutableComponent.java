// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** A component whose style and siblings can be changed; the changers return this component. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    public static MutableComponent create(ComponentContents contents) {
        return m_237204_(contents);
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent setStyle(Style style) {
        return m_6270_(style);
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(Component sibling) {
        return m_7220_(sibling);
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent append(String text) {
        return m_130946_(text);
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return m_130938_(change);
    }

    public MutableComponent m_130948_(Style applied) {
        return m_6270_(applied.m_131146_(style));
    }

    public MutableComponent withStyle(Style applied) {
        return m_130948_(applied);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return m_130940_(format);
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) m_130940_(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return m_130944_(formats);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style)
                && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return (contents.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        // Plain text here; the game prints a debug form instead: the contents' own toString, then
        // in brackets the style and siblings when they are not empty.
        return getString();
    }
}
