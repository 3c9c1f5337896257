// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.resources.sounds;

/** A sound to play. */
public interface SoundInstance {
}
