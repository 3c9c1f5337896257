// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

/** Whether tooltips show advanced details (F3+H). */
public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;
    TooltipFlag NORMAL = f_256752_;

    boolean m_7050_();
}
