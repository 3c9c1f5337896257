// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.nbt;

/** A byte limit for a decompressed read. */
public class NBTSizeTracker {
    final long limit;

    public NBTSizeTracker(long limit) { this.limit = limit; }
}
