// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** A fixed list of holders; {@link Named} is the list of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int m_203632_() {
        return contents().size();
    }

    default int size() {
        return m_203632_();
    }

    default Stream<Holder<T>> m_203614_() {
        return contents().stream();
    }

    default Stream<Holder<T>> stream() {
        return m_203614_();
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }
    }
}
