// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (in millibuckets) of one fluid. */
public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);

    private final Fluid fluid;
    private int amount;

    /**
     * A null fluid reads as empty here; Forge's constructor throws IllegalArgumentException on it.
     */
    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.f_76191_ : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return fluid == null || fluid == Fluids.f_76191_ || amount <= 0;
    }

    public FluidStack copy() {
        return new FluidStack(getFluid(), getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + "mb " + getFluid();
    }
}
