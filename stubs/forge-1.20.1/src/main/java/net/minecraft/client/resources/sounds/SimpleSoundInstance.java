// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A sound event played at a volume and pitch. */
public class SimpleSoundInstance implements SoundInstance {
    private final Holder<SoundEvent> sound;
    private final float volume;
    private final float pitch;

    private SimpleSoundInstance(Holder<SoundEvent> sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A user-interface sound at the given pitch. */
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound, 0.25F, pitch);
    }
}
