// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.api.distmarker;

/** Which side of the game a class or subscriber belongs to. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
