// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

/** The world being decorated when placements are computed. */
public class PlacementContext {
}
