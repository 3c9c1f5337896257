// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;

/** Fluids by name; water and lava are always there. */
public class FluidRegistry {
    private static final Map<String, Fluid> FLUIDS = new LinkedHashMap<>();
    private static final Map<String, Integer> IDS = new LinkedHashMap<>();

    public static final Fluid WATER = new Fluid("water").setColor(0x3F76E4);
    public static final Fluid LAVA = new Fluid("lava").setColor(0xD96228);

    static {
        registerFluid(WATER);
        registerFluid(LAVA);
    }

    /** false when the name is taken */
    public static boolean registerFluid(Fluid fluid) {
        if (FLUIDS.containsKey(fluid.getName())) return false;
        FLUIDS.put(fluid.getName(), fluid);
        IDS.put(fluid.getName(), IDS.size() + 1);
        return true;
    }

    public static Fluid getFluid(String name) { return FLUIDS.get(name); }

    public static int getFluidID(String name) { return IDS.getOrDefault(name, -1); }

    public static String getFluidName(Fluid fluid) { return fluid == null ? null : fluid.getName(); }

    public static String getFluidName(FluidStack stack) { return stack == null ? null : getFluidName(stack.getFluid()); }
}
