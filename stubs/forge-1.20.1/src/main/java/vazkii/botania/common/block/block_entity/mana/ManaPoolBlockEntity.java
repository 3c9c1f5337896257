// Stand-in for Botania (1.20.1): only the members this mod's mana bridge reaches, and a pool to place.
package vazkii.botania.common.block.block_entity.mana;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import vazkii.botania.api.mana.ManaPool;
import vazkii.botania.common.block.BotaniaBlocks;

/** A mana pool holding up to {@link #MAX_MANA}; mana pushed past that is lost. */
public class ManaPoolBlockEntity extends BlockEntity implements ManaPool {
    public static final int MAX_MANA = 1_000_000;

    private int mana;

    public ManaPoolBlockEntity(BlockPos pos, BlockState state) {
        super(BotaniaBlocks.POOL, pos, state);
    }

    @Override
    public int getCurrentMana() {
        return mana;
    }

    @Override
    public int getMaxMana() {
        return MAX_MANA;
    }

    @Override
    public void receiveMana(int amount) {
        mana = (int) Math.max(0L, Math.min(MAX_MANA, (long) mana + amount));
        m_6596_();
    }
}
