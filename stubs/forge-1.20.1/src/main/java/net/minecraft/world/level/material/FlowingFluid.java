// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

import java.util.function.Supplier;

/** A fluid with a source form and a flowing form. */
public class FlowingFluid extends Fluid {
    private final Supplier<FlowingFluid> source;
    private final Supplier<FlowingFluid> flowing;

    public FlowingFluid(ResourceLocation bucketId, Supplier<FlowingFluid> source, Supplier<FlowingFluid> flowing) {
        super(bucketId);
        this.source = source;
        this.flowing = flowing;
    }

    public Fluid m_5613_() {
        return source.get();
    }

    public Fluid getSource() {
        return m_5613_();
    }
}
