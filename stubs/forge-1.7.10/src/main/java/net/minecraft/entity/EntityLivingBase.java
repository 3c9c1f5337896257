// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.entity;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    public EntityLivingBase(World world) { super(world); }

    /** getHeldItem */
    public abstract ItemStack func_70694_bm();
}
