// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.fluids;

public final class FluidTankInfo {
    public final int capacity;

    public FluidTankInfo(FluidStack fluid, int capacity) {
        this.capacity = capacity;
    }
}
