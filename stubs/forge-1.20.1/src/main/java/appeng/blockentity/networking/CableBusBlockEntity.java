// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.networking;

import java.util.EnumMap;
import java.util.Map;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.parts.IPartHost;
import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.parts.AEBasePart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cable bus: a cable node that joins its neighbours, with up to one part per side linked to it.
 * Parts are not saved with the bus.
 */
public class CableBusBlockEntity extends AENetworkBlockEntity implements IPartHost {
    private final Map<Direction, AEBasePart> parts = new EnumMap<>(Direction.class);

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Puts the part on the side; false when the side already holds one. */
    public boolean addPart(AEBasePart part, Direction side) {
        if (parts.putIfAbsent(side, part) != null) return false;
        part.setPartHostInfo(side, this);
        if (getMainNode().isReady()) attach(part);
        saveChanges();
        return true;
    }

    @Override
    protected void onReady() {
        super.onReady();
        parts.values().forEach(this::attach);
    }

    private void attach(AEBasePart part) {
        part.addToWorld();
        IGridNode partNode = part.getMainNode().getNode();
        IGridNode cable = getMainNode().getNode();
        if (partNode != null && cable != null) GridHelper.createConnection(partNode, cable);
    }

    @Override
    public Object getPart(Direction side) {
        return parts.get(side);
    }

    @Override
    public BlockEntity getBlockEntity() {
        return this;
    }

    @Override
    public void markForSave() {
        saveChanges();
    }

    @Override
    public void m_7651_() {
        parts.values().forEach(AEBasePart::removeFromWorld);
        super.m_7651_();
    }
}
