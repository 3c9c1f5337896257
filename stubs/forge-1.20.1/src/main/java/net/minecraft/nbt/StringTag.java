// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    final String value;

    StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    /** {@code text} in double quotes, with quotes and backslashes escaped (SNBT). */
    public static String m_129297_(String text) {
        // Always double quotes here; the game uses single quotes when a double quote comes before
        // any single quote.
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(java.io.DataOutput out) throws java.io.IOException {
        out.writeUTF(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return m_129297_(value);
    }
}
