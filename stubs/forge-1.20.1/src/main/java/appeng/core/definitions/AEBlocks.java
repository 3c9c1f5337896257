// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.definitions;

import appeng.block.AEBaseEntityBlock;
import appeng.block.storage.DriveBlock;
import appeng.block.storage.IOPortBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.blockentity.storage.IOPortBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** AE2's own ME drive and IO port, each bound to its block entity type when this class loads (the grid ticks them). */
public final class AEBlocks {
    public static final DriveBlock DRIVE = bind(new DriveBlock(), DriveBlockEntity.class, DriveBlockEntity::new);
    public static final IOPortBlock IO_PORT = bind(new IOPortBlock(), IOPortBlockEntity.class, IOPortBlockEntity::new);

    private AEBlocks() {
    }

    private interface Factory<T> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    @SuppressWarnings("unchecked")
    private static <T extends AEBaseBlockEntity, B extends AEBaseEntityBlock<T>> B bind(B block, Class<T> type,
            Factory<T> factory) {
        BlockEntityType<T>[] bound = new BlockEntityType[1];
        bound[0] = BlockEntityType.Builder.<T>m_155273_((pos, state) -> factory.create(bound[0], pos, state), block)
                .m_58966_(null);
        block.setBlockEntity(type, bound[0], null, null);
        return block;
    }
}
