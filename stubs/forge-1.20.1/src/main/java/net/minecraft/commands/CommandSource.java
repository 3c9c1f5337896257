// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Something that runs commands and receives their replies (the console, a player). */
public interface CommandSource {
    void m_213846_(Component message);

    default void sendSystemMessage(Component message) {
        m_213846_(message);
    }
}
