// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/** A fluid with its tag (null when it has none). Amounts of fluid keys are in millibuckets. */
public final class AEFluidKey extends AEKey {
    private final Fluid fluid;

    private AEFluidKey(Fluid fluid, CompoundTag tag) {
        super(tag);
        this.fluid = fluid;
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
        return of(BuiltInRegistries.f_257020_.m_7745_(id), tag.m_128425_("tag", Tag.TAG_COMPOUND) ? tag.m_128469_("tag") : null);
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
        return !hasTag() ? this : new AEFluidKey(fluid, null);
    }

    @Override
    public Component getDisplayName() {
        return Component.m_237115_("fluid." + getId().m_135827_() + "." + getId().m_135815_());
    }
}
