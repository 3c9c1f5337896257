/*
 * Connects a block entity to an AE2 grid through one managed in-world node, which also acts as the
 * wireless-connection and tick services. Node creation is deferred: onLoad and the methods that
 * call it take a ticket from the creation schedule and ask GridHelper to create the node on the
 * owner's first tick. Unload and removal cancel the ticket, drop the wireless link and destroy the
 * node. The ticket stays held after a successful creation, so later load calls do nothing until a
 * destroy releases it.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.util.AECableType;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.AE2GridNodeBridge;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningGridBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class AE2MachineGridBridge implements
        AE2GridNodeBridge,
        MiningGridBlockEntity.GridBridge,
        IInWorldGridNodeHost,
        AE2WirelessGridConnection {
    /**
     * Marks the owning block entity changed whenever the node reports changes to save, so the
     * node's state is written out with the block entity.
     */
    private static final IGridNodeListener<BlockEntity> NODE_LISTENER = (nodeOwner,
            ignored) -> nodeOwner.setChanged();

    private final BlockEntity owner;
    private final IManagedGridNode node;
    private final AE2NodeCreationSchedule creationSchedule =
            new AE2NodeCreationSchedule();
    private final AE2WirelessGridLink wirelessLink = new AE2WirelessGridLink();

    AE2MachineGridBridge(BlockEntity owner, ItemLike visualRepresentation) {
        this.owner = owner;
        // The node is only configured here, not created; creation waits for onLoad. This one
        // instance is registered for both services, so the grid reaches the wireless and ticking
        // behaviour through the same object.
        this.node = GridHelper
                .createManagedNode(owner, NODE_LISTENER)
                .setInWorldNode(true)
                .setVisualRepresentation(visualRepresentation)
                .setTagName("dyson_machine")
                .setExposedOnSides(AE2GridConnectionPolicy.exposedSides())
                .addService(
                        AE2WirelessGridConnection.class,
                        this
                )
                .addService(IGridTickable.class, this);
    }

    @Override
    public Object capability() {
        return this;
    }

    @Override
    public IGridNode getGridNode(@Nullable Direction direction) {
        // Every side gets the same node: whatever the managed node currently holds.
        return node.getNode();
    }

    @Override
    public boolean connectWireless(IGridNode controller) {
        return wirelessLink.connect(node.getNode(), controller);
    }

    @Override
    public boolean hasWirelessConnection() {
        return wirelessLink.isConnected(node.getNode());
    }

    @Override
    public void disconnectWireless() {
        wirelessLink.disconnect();
    }

    public AECableType getCableConnectionType(Direction direction) {
        return AE2GridConnectionPolicy.cableType(direction);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        node.saveToNBT(tag);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        node.loadFromNBT(tag);
    }

    @Override
    public void onLoad() {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        // A null ticket means a creation is already pending or done. Repeated calls from
        // clearRemoved or scheduleCreation therefore never queue a second callback.
        Object ticket = creationSchedule.schedule();
        if (ticket == null) {
            return;
        }

        GridHelper.onFirstTick(owner, blockEntity -> {
            // A newer schedule or a destroy call makes this ticket stale.
            if (!creationSchedule.isCurrent(ticket)) {
                return;
            }

            Level currentLevel = blockEntity.getLevel();
            if (blockEntity != owner
                    || blockEntity.isRemoved()
                    || currentLevel == null
                    || currentLevel.isClientSide) {
                // Releasing the ticket here lets a later onLoad schedule again, instead of being
                // blocked by a creation that never happened.
                creationSchedule.cancel(ticket);
                return;
            }

            node.create(currentLevel, blockEntity.getBlockPos());
        });
    }

    @Override
    public void onChunkUnloaded() {
        destroyNode();
    }

    @Override
    public void setRemoved() {
        destroyNode();
    }

    @Override
    public void clearRemoved() {
        onLoad();
    }

    @Override
    public void refreshStorage() {
    }

    /** As the bridge of a MiningGridBlockEntity: creation follows its load, destruction its unload or removal. */
    @Override
    public void scheduleCreation() {
        onLoad();
    }

    @Override
    public void destroy() {
        setRemoved();
    }

    private void destroyNode() {
        // Cancelling first makes any first-tick callback still in the queue stale and frees the
        // schedule for the next load. The wireless link is dropped before the node it uses is
        // destroyed.
        creationSchedule.cancel();
        wirelessLink.disconnect();
        node.destroy();
    }
}
