/*
 * Registers three rail ejector model locations as extra models on the client mod bus, then copies
 * the baked results into public static slots once baking completes. Renderers read the slots
 * directly, so they depend on registerModels running before assignModels, which the event order
 * guarantees.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static baked-model slots. Each is null until something assigns it, so render code must tolerate
 * null. The rail ejector's parts are loaded as extra models and assigned once baked.
 */
@Mod.EventBusSubscriber(modid = "dysoncubeproject_addon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class DCPExtraModels {
    /**
     * These locations are not tied to a block state, so they are baked only because registerModels
     * adds them.
     */
    private static final ResourceLocation RAILEJECTOR_GUN =
            new ResourceLocation("dysoncubeproject_addon", "block/em_railejector_gun");
    private static final ResourceLocation RAILEJECTOR_BASE =
            new ResourceLocation("dysoncubeproject_addon", "block/em_railejector_base");
    private static final ResourceLocation RAILEJECTOR_PROJECTILE =
            new ResourceLocation("dysoncubeproject_addon", "block/em_railejector_projectile");

    public static BakedModel EM_RAILEJECTOR_GUN;
    public static BakedModel EM_RAILEJECTOR_BASE;
    public static BakedModel EM_RAILEJECTOR_PROJECTILE;
    /**
     * The ray receiver slots are not written by either handler here and stay null until other code
     * assigns them.
     */
    public static BakedModel RAY_RECEIVER_BASE;
    public static BakedModel RAY_RECEIVER_PLATE;
    public static BakedModel RAY_RECEIVER_LENS;
    public static BakedModel RAY_RECEIVER_LENS_STANDS;

    /**
     * Without this registration the locations would be absent from the baked model map and the
     * lookups in assignModels would return null.
     */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(RAILEJECTOR_GUN);
        event.register(RAILEJECTOR_BASE);
        event.register(RAILEJECTOR_PROJECTILE);
    }

    /**
     * Runs after baking; Map.get returns null for any location that was not baked, so a slot can
     * still end up null.
     */
    @SubscribeEvent
    public static void assignModels(ModelEvent.BakingCompleted event) {
        EM_RAILEJECTOR_GUN = event.getModels().get(RAILEJECTOR_GUN);
        EM_RAILEJECTOR_BASE = event.getModels().get(RAILEJECTOR_BASE);
        EM_RAILEJECTOR_PROJECTILE = event.getModels().get(RAILEJECTOR_PROJECTILE);
    }
}
