// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** How the client draws a fluid: its still texture and tint (ARGB). Fluids register theirs; others get none. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /** Extensions registered by {@link #register}. */
    Map<Fluid, IClientFluidTypeExtensions> REGISTERED = new ConcurrentHashMap<>();

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return REGISTERED.getOrDefault(fluid, DEFAULT);
    }

    static void register(Fluid fluid, IClientFluidTypeExtensions extensions) {
        REGISTERED.put(fluid, extensions);
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
