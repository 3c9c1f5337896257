// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** How a player acts on blocks in the server's world. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * The player breaks the block: it is removed, and outside creative mode it drops its loot when the block needs
     * no tool or the held item is the right one. False when there is no block.
     */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        BlockEntity entity = level.m_7702_(pos);
        level.m_7731_(pos, Blocks.AIR.m_49966_(), 3);
        if (!player.m_7500_() && player.m_36298_(state)) {
            Block.m_49881_(state, level, pos, entity, player, player.m_21205_());
        }
        return true;
    }
}
