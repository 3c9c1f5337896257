// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/** A pickaxe: the right tool for the blocks of {@code minecraft:mineable/pickaxe} (tool tiers are not simulated). */
public class PickaxeItem extends Item {
    public PickaxeItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_8096_(BlockState state) {
        return state.m_204336_(BlockTags.f_144282_);
    }
}
