// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component shows by itself (before its siblings): a literal text or a translation. */
public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "empty";
        }
    };
    ComponentContents EMPTY = f_237124_;

    <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
