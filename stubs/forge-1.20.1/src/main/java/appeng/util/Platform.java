// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.util;

import java.util.List;

import appeng.api.util.DimensionalBlockPos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Platform {
    private Platform() {
    }

    /** Drops the stacks as item entities at the block's centre (server side only). */
    public static void spawnDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        if (level == null || level.f_46443_) return;
        for (ItemStack stack : drops) {
            if (stack.m_41619_()) continue;
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    stack.m_41777_()));
        }
    }

    /** Whether the player may use the block: the stand-in has no security, so a player in the block's level may. */
    public static boolean hasPermissions(DimensionalBlockPos pos, Player player) {
        return pos.getLevel() != null && player != null && player.m_9236_() == pos.getLevel();
    }
}
