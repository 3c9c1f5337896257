// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Base of AE2's block entities. */
public class AEBaseBlockEntity extends BlockEntity {
    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Marks the block entity as changed, so its level saves it. */
    public void saveChanges() {
        m_6596_();
    }

    public boolean isClientSide() {
        return m_58904_() != null && m_58904_().f_46443_;
    }
}
