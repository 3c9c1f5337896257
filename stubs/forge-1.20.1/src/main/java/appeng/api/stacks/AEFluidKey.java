// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/** A fluid with its tag (null when it has none). Amounts of fluid keys are in millibuckets. */
public final class AEFluidKey extends AEKey {
    private final Fluid fluid;
    private final CompoundTag tag;

    private AEFluidKey(Fluid fluid, CompoundTag tag) {
        this.fluid = fluid;
        this.tag = tag == null || tag.m_128456_() ? null : tag.m_6426_();
    }

    public static AEFluidKey of(Fluid fluid) {
        return of(fluid, null);
    }

    public static AEFluidKey of(Fluid fluid, CompoundTag tag) {
        return fluid == null ? null : new AEFluidKey(fluid, tag);
    }

    public static AEFluidKey fromTag(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !BuiltInRegistries.f_257020_.m_7804_(id)) return null;
        return of(BuiltInRegistries.f_257020_.m_7745_(id), tag.m_128425_("tag", 10) ? tag.m_128469_("tag") : null);
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("id", getId().toString());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.fluids();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.f_257020_.m_7981_(fluid);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean hasTag() {
        return tag != null;
    }

    @Override
    public boolean hasComponents() {
        return tag != null;
    }

    public CompoundTag getTag() {
        return tag;
    }

    /** A Forge fluid stack of this key's fluid with the given amount in millibuckets. */
    public FluidStack toStack(int amount) {
        return new FluidStack(fluid, amount);
    }

    @Override
    public Object getPrimaryKey() {
        return fluid;
    }

    @Override
    public AEFluidKey dropSecondary() {
        return tag == null ? this : new AEFluidKey(fluid, null);
    }

    @Override
    public Component getDisplayName() {
        return Component.m_237115_("fluid." + getId().m_135827_() + "." + getId().m_135815_());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEFluidKey key && key.fluid == fluid && Objects.equals(key.tag, tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fluid, tag);
    }

    @Override
    public String toString() {
        return tag == null ? getId().toString() : getId() + tag.toString();
    }
}
