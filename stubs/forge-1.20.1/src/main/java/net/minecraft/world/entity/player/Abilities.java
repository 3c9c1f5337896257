// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.entity.player;

/** What a player may do; instabuild is creative mode's "build without using items". */
public class Abilities {
    public boolean f_35937_;
    public boolean instabuild;
}
