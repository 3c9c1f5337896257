// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.networking;

import java.util.EnumMap;
import java.util.Map;

import appeng.api.networking.GridHelper;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.parts.AEBasePart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cable (its in-world node joins the neighbouring nodes) with parts on its sides; each part's own node is
 * linked to the cable's once both exist.
 */
public class CableBusBlockEntity extends AENetworkBlockEntity implements IPartHost {
    private final Map<Direction, AEBasePart> parts = new EnumMap<>(Direction.class);

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Places the part its item makes on the side (replacing none) and returns it, or null when the side is taken. */
    public AEBasePart addPart(IPartItem<?> partItem, Direction side, Player player) {
        if (parts.containsKey(side) || !(partItem.createPart() instanceof AEBasePart part)) return null;
        part.setPartHostInfo(side, this);
        parts.put(side, part);
        if (getMainNode().isReady()) join(part);
        saveChanges();
        return part;
    }

    @Override
    public AEBasePart getPart(Direction side) {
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
    protected void onReady() {
        super.onReady();
        if (getMainNode().isReady()) parts.values().forEach(this::join);
    }

    private void join(AEBasePart part) {
        part.addToWorld();
        GridHelper.createConnection(getMainNode().getNode(), part.getMainNode().getNode());
    }

    @Override
    public void m_7651_() {
        parts.values().forEach(AEBasePart::removeFromWorld);
        super.m_7651_();
    }
}
