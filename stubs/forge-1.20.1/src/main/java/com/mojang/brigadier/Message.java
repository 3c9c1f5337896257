// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier;

/** A text shown to a command's user. */
public interface Message {
    String getString();
}
