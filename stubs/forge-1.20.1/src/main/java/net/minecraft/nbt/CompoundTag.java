// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named tags. Getters of a missing or differently typed entry return 0, "" or an empty compound. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Stores {@code value} under {@code key}; returns what was there before. */
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public Tag get(String key) {
        return m_128423_(key);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key) {
        return m_128441_(key);
    }

    /** True when {@code key} holds a tag with id {@code type}. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    public boolean contains(String key, int type) {
        return m_128425_(key, type);
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public Set<String> getAllKeys() {
        return m_128431_();
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value : "";
    }

    public String getString(String key) {
        return m_128461_(key);
    }

    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsLong() : 0L;
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public CompoundTag getCompound(String key) {
        return m_128469_(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
