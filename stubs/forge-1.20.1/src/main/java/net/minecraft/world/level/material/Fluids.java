// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla fluids. */
public final class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid(new ResourceLocation("minecraft", "air")));
    public static final Fluid EMPTY = f_76191_;
    public static final FlowingFluid f_76192_ = register("flowing_water",
            new FlowingFluid(new ResourceLocation("minecraft", "water_bucket"), () -> Fluids.f_76193_, () -> Fluids.f_76192_));
    public static final FlowingFluid f_76193_ = register("water",
            new FlowingFluid(new ResourceLocation("minecraft", "water_bucket"), () -> Fluids.f_76193_, () -> Fluids.f_76192_));
    public static final FlowingFluid f_76194_ = register("flowing_lava",
            new FlowingFluid(new ResourceLocation("minecraft", "lava_bucket"), () -> Fluids.f_76195_, () -> Fluids.f_76194_));
    public static final FlowingFluid f_76195_ = register("lava",
            new FlowingFluid(new ResourceLocation("minecraft", "lava_bucket"), () -> Fluids.f_76195_, () -> Fluids.f_76194_));

    private Fluids() {}

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.f_257020_, new ResourceLocation("minecraft", name), fluid);
    }
}
