// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;

/** The item form of a block, made by GameRegistry.registerBlock. */
public class ItemBlock extends Item {
    /** the block */
    protected final Block field_150939_a;

    public ItemBlock(Block block) {
        field_150939_a = block;
        BLOCK_ITEMS.put(block, this);
    }

    @Override public String func_77658_a() { return field_150939_a.func_149739_a(); }
}
