// Stand-in for Botania (1.20.1): only the members this mod's mana bridge reaches, and a pool to place.
package vazkii.botania.common.block;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import vazkii.botania.common.block.block_entity.mana.ManaPoolBlockEntity;
import vazkii.botania.common.block.mana.ManaPoolBlock;

/** Botania's mana pool block and its block entity type. */
public final class BotaniaBlocks {
    public static final ManaPoolBlock manaPool = new ManaPoolBlock(BlockBehaviour.Properties.m_284310_());
    public static final BlockEntityType<ManaPoolBlockEntity> POOL =
            BlockEntityType.Builder.m_155273_(ManaPoolBlockEntity::new, manaPool).m_58966_(null);

    private BotaniaBlocks() {
    }
}
