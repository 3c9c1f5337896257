// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled code points one by one; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int position, Style style, int codePoint);

    default boolean accept(int position, Style style, int codePoint) {
        return m_6411_(position, style, codePoint);
    }
}
