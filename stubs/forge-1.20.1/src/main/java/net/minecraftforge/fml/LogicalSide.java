// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
}
