// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** The root of a command tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Object parse(StringReader reader) {
        return "";
    }
}
