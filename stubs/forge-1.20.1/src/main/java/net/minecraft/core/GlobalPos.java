// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in a given dimension. */
public final class GlobalPos {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return m_122643_(dimension, pos);
    }

    public ResourceKey<Level> m_122640_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockPos m_122646_() {
        return pos;
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GlobalPos g && g.dimension == dimension && g.pos.equals(pos);
    }

    @Override
    public int hashCode() {
        return dimension.hashCode() * 31 + pos.hashCode();
    }

    @Override
    public String toString() {
        // This stub prints only the dimension's id before the position; Minecraft prints the whole
        // key, with its registry name, before it.
        return dimension.m_135782_() + " " + pos;
    }
}
