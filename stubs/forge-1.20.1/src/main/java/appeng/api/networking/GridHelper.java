// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking;

import java.util.function.Consumer;

import appeng.capabilities.Capabilities;
import appeng.me.GridConnection;
import appeng.me.GridNode;
import appeng.me.ManagedGridNode;
import appeng.me.Grid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridHelper {
    private GridHelper() {
    }

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }

    /**
     * Runs the callback at the first grid tick at which the block entity sits in a level; dropped if it is
     * removed before.
     */
    public static <T extends BlockEntity> void onFirstTick(T blockEntity, Consumer<? super T> callback) {
        Grid.runOnNextTick(new Runnable() {
            @Override
            public void run() {
                if (blockEntity.m_58901_()) return;
                if (blockEntity.m_58904_() == null) Grid.runOnNextTick(this);
                else callback.accept(blockEntity);
            }
        });
    }

    /** The node host at the position: its block entity, or the host that block entity offers as a capability; or null. */
    public static IInWorldGridNodeHost getNodeHost(Level level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) return null;
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof IInWorldGridNodeHost host) return host;
        return blockEntity == null ? null
                : blockEntity.getCapability(Capabilities.IN_WORLD_GRID_NODE_HOST, null).orElse(null);
    }

    /** Links two nodes directly (not through the world), joining their grids. */
    public static IGridConnection createConnection(IGridNode a, IGridNode b) {
        return GridConnection.create((GridNode) a, (GridNode) b, null);
    }
}
