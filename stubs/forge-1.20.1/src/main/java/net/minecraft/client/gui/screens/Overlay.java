// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.gui.screens;

/** Something drawn over everything, such as the resource loading screen. */
public abstract class Overlay {
}
