// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays. */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> f_12490_ = register("ui.button.click");

    private SoundEvents() {}

    private static Holder.Reference<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        SoundEvent sound = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.m_262824_(id));
        return BuiltInRegistries.SOUND_EVENT.holder(sound);
    }
}
