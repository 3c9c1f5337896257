// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named tags. Getters of a missing or differently typed entry return 0, "", an empty array or an empty compound. */
public class CompoundTag implements Tag {
    /**
     * Entries keep insertion order here, so write and toString list keys in the order they were
     * put; the game's compound stores them in a HashMap, whose order differs.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Stores {@code value} under {@code key}; returns what was there before. */
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag put(String key, Tag value) {
        return m_128365_(key, value);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    /** Stores the array itself, as the game does (no copy). */
    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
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
        if (tag == null) return false;
        return tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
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

    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag tag ? (int) tag.getAsLong() : 0;
    }

    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsLong() : 0L;
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.value : new byte[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public CompoundTag getCompound(String key) {
        return m_128469_(key);
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void putInt(String key, int value) {
        m_128405_(key, value);
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    public void putString(String key, String value) {
        m_128359_(key, value);
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /** Stores a UUID as four ints, as the game does. */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public void putUUID(String key, UUID value) {
        m_128362_(key, value);
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.value.length == 4;
    }

    public boolean hasUUID(String key) {
        return m_128403_(key);
    }

    /** The UUID under {@code key}; throws when there is none. */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag tag) || tag.value.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + tags.get(key));
        }
        int[] v = tag.value;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public UUID getUUID(String key) {
        return m_128342_(key);
    }

    public int getInt(String key) {
        return m_128451_(key);
    }

    public byte m_128445_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.m_7063_() : 0;
    }

    public byte getByte(String key) {
        return m_128445_(key);
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public boolean getBoolean(String key) {
        return m_128471_(key);
    }

    public float m_128457_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.m_7057_() : 0F;
    }

    /** The list under {@code key} when its elements have id {@code type}; otherwise an empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    public ListTag getList(String key, int type) {
        return m_128437_(key, type);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public boolean isEmpty() {
        return m_128456_();
    }

    public int m_128440_() {
        return tags.size();
    }

    public int size() {
        return m_128440_();
    }

    /** Copies every entry of {@code other} in; nested compounds are merged, not replaced. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag sub && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(sub);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    public CompoundTag merge(CompoundTag other) {
        return m_128391_(other);
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copy.tags.put(e.getKey(), e.getValue().m_6426_());
        return copy;
    }

    @Override
    public CompoundTag copy() {
        return m_6426_();
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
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
        StringBuilder out = new StringBuilder("{");
        // Keys are printed in insertion order here, while the game's text form sorts them first.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            String key = e.getKey();
            out.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.m_129297_(key)).append(':').append(e.getValue());
        }
        return out.append('}').toString();
    }
}
