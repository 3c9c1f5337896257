// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; like rendering, playing leaves no trace here. */
public class SoundManager {
    public void m_120367_(SoundInstance sound) {
    }
}
