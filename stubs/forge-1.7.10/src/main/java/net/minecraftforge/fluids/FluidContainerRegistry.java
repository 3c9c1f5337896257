// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.fluids;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Filled containers by fluid and empty container; the water bucket is known from the start. */
public class FluidContainerRegistry {
    private record Data(FluidStack fluid, ItemStack filled, ItemStack empty) {}

    private static final List<Data> CONTAINERS = new ArrayList<>();

    static {
        registerFluidContainer(new FluidStack(FluidRegistry.WATER, 1000), new ItemStack(Items.field_151131_as), new ItemStack(Items.field_151133_ar));
    }

    public static boolean registerFluidContainer(FluidStack fluid, ItemStack filled, ItemStack empty) {
        CONTAINERS.add(new Data(fluid.copy(), filled.func_77946_l(), empty.func_77946_l()));
        return true;
    }

    /** The filled container, when the empty one is known for the fluid and the amount suffices; else null. */
    public static ItemStack fillFluidContainer(FluidStack fluid, ItemStack empty) {
        if (fluid == null || empty == null) return null;
        for (Data data : CONTAINERS) {
            if (data.empty.func_77969_a(empty) && data.fluid.isFluidEqual(fluid) && fluid.amount >= data.fluid.amount) {
                return data.filled.func_77946_l();
            }
        }
        return null;
    }
}
