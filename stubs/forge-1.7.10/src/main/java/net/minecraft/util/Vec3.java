// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

public class Vec3 {
}
