// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

/** Whether tooltips show advanced details (F3+H). */
public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;
    TooltipFlag NORMAL = f_256752_;
    TooltipFlag f_256730_ = () -> true;
    TooltipFlag ADVANCED = f_256730_;

    boolean m_7050_();

    default boolean isAdvanced() {
        return m_7050_();
    }
}
