// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.grid;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.blockentity.AEBaseBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity with a grid node. The node is created at the first grid tick after the block
 * entity joined a server level, and destroyed when it is removed.
 */
public class AENetworkBlockEntity extends AEBaseBlockEntity implements IInWorldGridNodeHost, IActionHost {
    private final IManagedGridNode mainNode = GridHelper
            .createManagedNode(this, (AENetworkBlockEntity owner, IGridNode node) -> owner.saveChanges())
            .setInWorldNode(true)
            .setTagName("proxy");

    public AENetworkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        GridHelper.onFirstTick(this, AENetworkBlockEntity::onReady);
    }

    /** Creates the node in the level (server side only). */
    protected void onReady() {
        Level level = m_58904_();
        if (level != null && !level.f_46443_ && !mainNode.isReady()) {
            mainNode.create(level, m_58899_());
        }
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public IGridNode getGridNode(Direction dir) {
        return mainNode.getNode();
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        mainNode.loadFromNBT(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        mainNode.saveToNBT(tag);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        mainNode.destroy();
    }
}
