// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.block.networking;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.CableBusBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A cable with parts on its sides; using it uses the part on the side that was hit. */
public class CableBusBlock extends AEBaseEntityBlock<CableBusBlockEntity> {
    public CableBusBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof CableBusBlockEntity bus && bus.getPart(hit.m_82434_()) != null
                && bus.getPart(hit.m_82434_()).onPartActivate(player, hand, hit.m_82450_())) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
