// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage.data;

import net.minecraftforge.fluids.FluidStack;

public interface IAEFluidStack extends IAEStack<IAEFluidStack> {
    /** A new FluidStack of this key, sized to min(size, Integer.MAX_VALUE). */
    FluidStack getFluidStack();
}
