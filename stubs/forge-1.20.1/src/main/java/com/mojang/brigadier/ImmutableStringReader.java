// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier;

/** A command line and a read position. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
