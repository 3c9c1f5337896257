// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.definitions;

import com.google.common.base.Optional;

import net.minecraft.block.Block;

/** One AE2 block with its item. */
public interface IBlockDefinition extends IItemDefinition {
    Optional<Block> maybeBlock();
}
