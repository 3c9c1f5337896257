// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

/** A reference to a value, registered (knows its tags) or direct. */
public interface Holder<T> {
    T m_203334_();

    default T value() {
        return m_203334_();
    }

    /** True when the value is in {@code tag}; a direct holder is in no tag. */
    boolean m_203656_(TagKey<T> tag);

    default boolean is(TagKey<T> tag) {
        return m_203656_(tag);
    }

    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    static <T> Holder<T> direct(T value) {
        return m_205709_(value);
    }

    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }
    }

    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return registry.isInTag(tag, value);
        }

        @Override
        public String toString() {
            return "Reference{" + registry.m_7981_(value) + "}";
        }
    }
}
