// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.fluids;

import net.minecraft.util.IIcon;
import net.minecraft.util.StatCollector;

public class Fluid {
    protected final String fluidName;
    protected String unlocalizedName;
    protected IIcon stillIcon;
    protected int color = 0xFFFFFF;

    public Fluid(String name) {
        fluidName = name.toLowerCase(java.util.Locale.ENGLISH);
        unlocalizedName = name;
    }

    public final String getName() { return fluidName; }

    public String getUnlocalizedName() { return "fluid." + unlocalizedName; }

    public String getUnlocalizedName(FluidStack stack) { return getUnlocalizedName(); }

    public String getLocalizedName(FluidStack stack) { return StatCollector.func_74838_a(getUnlocalizedName(stack)); }

    public Fluid setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() { return color; }

    public int getColor(FluidStack stack) { return getColor(); }

    public IIcon getStillIcon() { return stillIcon; }

    public IIcon getIcon() { return getStillIcon(); }

    public IIcon getIcon(FluidStack stack) { return getIcon(); }

    public final int getID() { return FluidRegistry.getFluidID(fluidName); }
}
