// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Vanilla block tags. */
public final class BlockTags {
    /** The blocks a pickaxe is the right tool for. */
    public static final TagKey<Block> f_144282_ = TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("minecraft", "mineable/pickaxe"));
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = f_144282_;

    private BlockTags() {}
}
