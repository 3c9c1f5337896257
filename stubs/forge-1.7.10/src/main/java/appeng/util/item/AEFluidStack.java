// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util.item;

import java.util.Objects;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEStackType;

import net.minecraftforge.fluids.FluidStack;

/** A fluid key (fluid, tag) with a long size in mB; equal when the keys are. */
public final class AEFluidStack extends AEStack<IAEFluidStack> implements IAEFluidStack {
    private final FluidStack definition;

    private AEFluidStack(FluidStack definition) {
        this.definition = definition;
    }

    /** An AE stack of the given stack's fluid, tag and amount; null for a null stack. */
    public static AEFluidStack create(FluidStack stack) {
        if (stack == null || stack.getFluid() == null) return null;
        AEFluidStack result = new AEFluidStack(stack.copy());
        result.setStackSize(stack.amount);
        return result;
    }

    @Override public FluidStack getFluidStack() {
        return new FluidStack(definition, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, getStackSize())));
    }

    @Override public String getDisplayName() { return definition.getLocalizedName(); }

    @Override public AEFluidStack copy() {
        AEFluidStack copy = new AEFluidStack(definition);
        copy.copyCounts(this);
        return copy;
    }

    @Override public boolean isFluid() { return true; }

    @Override public IAEStackType<IAEFluidStack> getStackType() { return AEFluidStackType.FLUID_STACK_TYPE; }

    @Override public boolean equals(Object o) {
        return o instanceof AEFluidStack other && definition.isFluidEqual(other.definition);
    }

    @Override public int hashCode() {
        return Objects.hash(System.identityHashCode(definition.getFluid()), definition.tag);
    }

    @Override public String toString() { return getStackSize() + "mB " + definition.getFluid().getName(); }
}
