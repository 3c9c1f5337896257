// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.block;

import appeng.blockentity.AEBaseBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block whose block entity type is bound at registration with {@link #setBlockEntity}. */
public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends Block implements EntityBlock {
    private BlockEntityType<? extends T> blockEntityType;
    private BlockEntityTicker<?> clientTicker;
    private BlockEntityTicker<?> serverTicker;

    protected AEBaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Binds the block entity type (a subclass of T is fine) and its tickers (either may be null). */
    public <E extends T> void setBlockEntity(Class<E> blockEntityClass, BlockEntityType<E> blockEntityType,
            BlockEntityTicker<? super E> clientTicker, BlockEntityTicker<? super E> serverTicker) {
        this.blockEntityType = blockEntityType;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return blockEntityType == null ? null : blockEntityType.m_155264_(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityTicker<E> m_142354_(Level level, BlockState state, BlockEntityType<E> type) {
        if (type != blockEntityType) return null;
        return (BlockEntityTicker<E>) (level.f_46443_ ? clientTicker : serverTicker);
    }
}
