// Stand-in for Minecraft 1.21 (Mojang names): only the members this mod calls.
package net.minecraft.world;

/** The outcome of using an item on a block (1.21). */
public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    FAIL
}
