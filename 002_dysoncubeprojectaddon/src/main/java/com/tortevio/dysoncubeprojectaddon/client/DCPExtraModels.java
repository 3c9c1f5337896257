package com.tortevio.dysoncubeprojectaddon.client;

import net.minecraft.client.resources.model.BakedModel;

/**
 * Static baked-model slots. Each is null until something assigns it, so render code must tolerate
 * null.
 */
public class DCPExtraModels {
    public static BakedModel EM_RAILEJECTOR_GUN;
    public static BakedModel EM_RAILEJECTOR_BASE;
    public static BakedModel EM_RAILEJECTOR_PROJECTILE;
    public static BakedModel RAY_RECEIVER_BASE;
    public static BakedModel RAY_RECEIVER_PLATE;
    public static BakedModel RAY_RECEIVER_LENS;
    public static BakedModel RAY_RECEIVER_LENS_STANDS;
}
