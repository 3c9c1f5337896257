// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.inventory.tooltip;

/** Extra (non-text) content of an item tooltip. */
public interface TooltipComponent {
}
