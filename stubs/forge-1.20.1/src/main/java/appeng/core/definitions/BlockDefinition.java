// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.definitions;

import net.minecraft.world.level.block.Block;

/** One of AE2's blocks. */
public class BlockDefinition<T extends Block> {
    private final T block;

    public BlockDefinition(T block) {
        this.block = block;
    }

    public T block() {
        return block;
    }
}
