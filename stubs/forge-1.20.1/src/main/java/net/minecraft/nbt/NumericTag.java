// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

/** A number tag. */
public abstract class NumericTag implements Tag {
    public abstract long getAsLong();
}
