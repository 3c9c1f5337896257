// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** A fluid kind; its bucket is the item registered under {@code bucketId} (air when none). */
public class Fluid {
    private final ResourceLocation bucketId;
    private net.minecraftforge.fluids.FluidType fluidType;

    public Fluid(ResourceLocation bucketId) {
        this.bucketId = bucketId;
    }

    public Item m_6859_() {
        return BuiltInRegistries.f_257033_.m_7745_(bucketId);
    }

    /** Forge: the fluid's type; by default its translation key is its block's, {@code block.<namespace>.<path>}. */
    public net.minecraftforge.fluids.FluidType getFluidType() {
        if (fluidType == null) {
            ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(this);
            fluidType = new net.minecraftforge.fluids.FluidType(net.minecraftforge.fluids.FluidType.Properties.create()
                    .descriptionId("block." + id.m_135827_() + "." + id.m_135815_()));
        }
        return fluidType;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257020_.m_7981_(this));
    }
}
