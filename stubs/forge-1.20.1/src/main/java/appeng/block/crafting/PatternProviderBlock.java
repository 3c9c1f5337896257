// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The pattern provider block; a right click goes to onActivated. */
public class PatternProviderBlock extends AEBaseEntityBlock<PatternProviderBlockEntity> {
    public PatternProviderBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        ItemStack held = hand == InteractionHand.MAIN_HAND ? player.m_150109_().m_36056_()
                : player.m_150109_().f_35976_.get(0);
        return onActivated(level, pos, player, hand, held, hit);
    }

    /** Handles a right click with the held stack; the plain provider opens nothing. */
    public InteractionResult onActivated(Level level, BlockPos pos, Player player, InteractionHand hand,
            ItemStack heldItem, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
