// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

/** A plain text. */
public record LiteralContents(String text) implements ComponentContents {
    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.m_7164_(style, text);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
