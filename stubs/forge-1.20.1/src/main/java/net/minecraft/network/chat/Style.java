// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

/** Text style: colour, bold, italic and an insertion string; unset parts come from the parent style. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null);
    public static final Style EMPTY = f_131099_;

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final String insertion;

    private Style(Integer color, Boolean bold, Boolean italic, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.insertion = insertion;
    }

    public Integer getColor() {
        // The game returns a TextColor, not an Integer.
        return color;
    }

    public String m_131189_() {
        return insertion;
    }

    public boolean m_131179_() {
        // Value comparison here; the game checks identity with the empty constant, so a copy with
        // every part unset is not empty there.
        return this.equals(f_131099_);
    }

    public boolean isEmpty() {
        return m_131179_();
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, bold, italic, insertion);
    }

    public Style m_131136_(Boolean value) {
        return new Style(color, value, italic, insertion);
    }

    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, insertion);
    }

    public Style m_131138_(String value) {
        return new Style(color, bold, italic, value);
    }

    /** Applies a colour or a format; RESET clears the style. */
    public Style m_131157_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return f_131099_;
        if (format.m_126665_()) return m_178520_(format.getColor());
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            default -> this;
        };
    }

    /** This style with its unset parts taken from {@code parent}. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.insertion, insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, insertion);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", insertion=" + insertion + "}";
    }
}
