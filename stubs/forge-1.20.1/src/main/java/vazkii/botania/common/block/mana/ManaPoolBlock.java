// Stand-in for Botania (1.20.1): only the members this mod's mana bridge reaches, and a pool to place.
package vazkii.botania.common.block.mana;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import vazkii.botania.common.block.block_entity.mana.ManaPoolBlockEntity;

/** A mana pool; its block entity holds the mana. */
public class ManaPoolBlock extends Block implements EntityBlock {
    public ManaPoolBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ManaPoolBlockEntity(pos, state);
    }
}
