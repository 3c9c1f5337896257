// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.nbt;

/** One NBT value; its id tells its kind. */
public interface Tag {
    int TAG_BYTE = 1;
    int TAG_LONG = 4;
    int TAG_STRING = 8;
    int TAG_COMPOUND = 10;

    byte getId();
}
