// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.gui.screens;

/** The overlay shown while resources load. */
public class LoadingOverlay extends Overlay {
}
