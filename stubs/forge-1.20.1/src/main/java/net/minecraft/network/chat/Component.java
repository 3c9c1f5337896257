// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;
import java.util.Optional;

/**
 * A chat text: own contents (literal or translatable), a style and sibling components shown after it.
 * {@link #getString()} gives the readable text.
 */
public interface Component extends Message, FormattedText {
    Style m_7383_();

    default Style getStyle() {
        return m_7383_();
    }

    ComponentContents m_214077_();

    default ComponentContents getContents() {
        return m_214077_();
    }

    List<Component> m_7360_();

    default List<Component> getSiblings() {
        return m_7360_();
    }

    /** A shallow copy that can be changed. */
    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.m_237204_(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    default MutableComponent copy() {
        return m_6881_();
    }

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        return m_7451_((style, text) -> consumer.m_130809_(text), Style.f_131099_);
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> result = m_214077_().m_7451_(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : m_7360_()) {
            result = sibling.m_7451_(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return m_264568_(key, fallback);
    }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return m_264642_(key, fallback, args);
    }
}
