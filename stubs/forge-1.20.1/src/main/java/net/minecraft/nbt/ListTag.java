// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one kind; adding a tag of another kind is refused (add returns false / set throws). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int m_7264_() {
        return type;
    }

    public int getElementType() {
        return m_7264_();
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.set(index, tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(index, tag);
    }

    /**
     * A tag of the wrong kind, or an end tag, makes this stub return false and leave the list as
     * it was. Minecraft's ListTag does not override add(tag), so the call goes through add(size(),
     * tag) and throws UnsupportedOperationException instead.
     */
    @Override
    public boolean add(Tag tag) {
        if (!accepts(tag)) return false;
        list.add(tag);
        return true;
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public CompoundTag getCompound(int index) {
        return m_128728_(index);
    }

    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag instanceof StringTag s ? s.value : tag.toString();
    }

    public String getString(int index) {
        return m_128778_(index);
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.m_6434_(out);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag tag && tag.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
