// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.parts;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** A part on one side of a part host (a cable bus), with its own grid node. */
public abstract class AEBasePart implements IActionHost {
    private final IPartItem<?> partItem;
    private final IManagedGridNode mainNode;
    private IPartHost host;
    private Direction side;
    private Component customName;

    public AEBasePart(IPartItem<?> partItem) {
        this.partItem = partItem;
        this.mainNode = GridHelper.createManagedNode(this, (AEBasePart part, IGridNode node) -> part.markForSave())
                .setTagName("part");
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    public IPartHost getHost() {
        return host;
    }

    public Direction getSide() {
        return side;
    }

    public BlockEntity getBlockEntity() {
        return host == null ? null : host.getBlockEntity();
    }

    public Level getLevel() {
        BlockEntity blockEntity = getBlockEntity();
        return blockEntity == null ? null : blockEntity.m_58904_();
    }

    /** Places the part on a side of a host. */
    public void setPartHostInfo(Direction side, IPartHost host) {
        this.side = side;
        this.host = host;
    }

    /** Creates the part's node where its host stands (the host links it to its cable). */
    public void addToWorld() {
        BlockEntity blockEntity = getBlockEntity();
        if (!mainNode.isReady() && blockEntity != null) mainNode.create(blockEntity.m_58904_(), blockEntity.m_58899_());
    }

    public void removeFromWorld() {
        mainNode.destroy();
    }

    /** A player used the part; false when it does nothing. */
    public boolean onPartActivate(Player player, InteractionHand hand, Vec3 pos) {
        return false;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return customName != null;
    }

    /** getCustomName */
    public Component m_7770_() {
        return customName;
    }

    public void markForSave() {
        if (host != null) host.markForSave();
    }

    public void readFromNBT(CompoundTag data) {
        mainNode.loadFromNBT(data);
        customName = data.m_128441_("customName") ? Component.m_237113_(data.m_128461_("customName")) : null;
    }

    public void writeToNBT(CompoundTag data) {
        mainNode.saveToNBT(data);
        if (customName != null) data.m_128359_("customName", customName.getString());
    }
}
