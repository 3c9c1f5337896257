// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The item form of a block; the block then answers {@link Block#m_5456_()} with it. */
public class BlockItem extends Item {
    static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block m_40614_() {
        return block;
    }

    public Block getBlock() {
        return m_40614_();
    }

    /** The item of {@code block}, or air when it has none. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.f_41852_;
    }

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}
