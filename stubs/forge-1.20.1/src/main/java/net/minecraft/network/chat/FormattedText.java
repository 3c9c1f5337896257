// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of styled string pieces, visited in order; a visitor stops early by returning a value. */
public interface FormattedText {
    FormattedText f_130760_ = new FormattedText() {
        @Override
        public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };
    FormattedText EMPTY = f_130760_;

    <T> Optional<T> m_5651_(ContentConsumer<T> consumer);

    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        return m_5651_(consumer);
    }

    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        return m_7451_(consumer, style);
    }

    /** All pieces joined. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        m_5651_(piece -> {
            out.append(piece);
            return Optional.empty();
        });
        return out.toString();
    }

    static FormattedText m_130775_(String text) {
        return m_130762_(text, Style.f_131099_);
    }

    static FormattedText of(String text) {
        return m_130775_(text);
    }

    static FormattedText m_130762_(String text, Style pieceStyle) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.m_130809_(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                return consumer.m_7164_(pieceStyle.m_131146_(style), text);
            }
        };
    }

    static FormattedText of(String text, Style style) {
        return m_130762_(text, style);
    }

    static FormattedText m_130773_(FormattedText... parts) {
        return m_130768_(List.of(parts));
    }

    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.m_5651_(consumer);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.m_7451_(consumer, style);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> m_130809_(String text);

        default Optional<T> accept(String text) {
            return m_130809_(text);
        }
    }

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);

        default Optional<T> accept(Style style, String text) {
            return m_7164_(style, text);
        }
    }
}
