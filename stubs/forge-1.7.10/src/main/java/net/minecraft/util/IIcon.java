// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

/** A texture region; rendering does nothing, so it only carries its name. */
public interface IIcon {
}
