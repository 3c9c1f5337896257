/*
 * Gives a mining output port block entity an AE2 grid node that mounts one MEStorage on the grid
 * as a storage provider and can be linked wirelessly. The node is created on the first tick after
 * onLoad, guarded by a schedule ticket so that a stale callback does nothing. Unloading the chunk
 * or removing the entity cancels that schedule, drops the wireless link and destroys the node.
 * Node state is saved and loaded through the node's own NBT.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.util.AECableType;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningPortGridBridge;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class MiningOutputPortGridBridge implements MiningPortGridBridge, IInWorldGridNodeHost,
        IStorageProvider, AE2WirelessGridConnection {
    /**
     * Any node change marks the owning block entity as changed so that it gets saved.
     */
    private static final IGridNodeListener<BlockEntity> NODE_LISTENER = (entity, ignored) -> entity.setChanged();

    private final BlockEntity owner;
    private final MEStorage storage;
    private final IManagedGridNode node;
    /**
     * Hands out tickets for a pending node creation. Cancelling a ticket or scheduling a new one
     * makes older tickets stale.
     */
    private final AE2NodeCreationSchedule creationSchedule = new AE2NodeCreationSchedule();
    private final AE2WirelessGridLink wirelessLink = new AE2WirelessGridLink();

    MiningOutputPortGridBridge(BlockEntity owner, MEStorage storage, ItemLike visualRepresentation) {
        this.owner = owner;
        this.storage = storage;
        // The node offers the wireless connection, grid ticking and storage provider services from
        // this object. Its exposed sides and cable type come from the shared connection policy.
        node = GridHelper.createManagedNode(owner, NODE_LISTENER)
                .setInWorldNode(true)
                .setVisualRepresentation(visualRepresentation)
                .setTagName("mining_output_port")
                .setExposedOnSides(AE2GridConnectionPolicy.exposedSides())
                .addService(AE2WirelessGridConnection.class, this)
                .addService(IGridTickable.class, this)
                .addService(IStorageProvider.class, this);
    }

    @Override
    public Object capability() {
        return this;
    }

    MEStorage storage() {
        return storage;
    }

    @Override
    public IGridNode getGridNode(@Nullable Direction direction) {
        return node.getNode();
    }

    @Override
    public boolean connectWireless(IGridNode target) {
        return wirelessLink.connect(node.getNode(), target);
    }

    @Override
    public boolean hasWirelessConnection() {
        return wirelessLink.isConnected(node.getNode());
    }

    @Override
    public void disconnectWireless() {
        wirelessLink.disconnect();
    }

    @Override
    public AECableType getCableConnectionType(Direction direction) {
        return AE2GridConnectionPolicy.cableType(direction);
    }

    @Override
    public void mountInventories(IStorageMounts mounts) {
        // Only the wrapped storage is mounted, so the grid sees the port through it alone.
        mounts.mount(storage);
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
        // A null ticket means no creation was scheduled, so no first-tick callback is registered.
        Object ticket = creationSchedule.schedule();
        if (ticket == null) {
            return;
        }
        GridHelper.onFirstTick(owner, blockEntity -> {
            // A ticket cancelled or replaced before the first tick makes this callback do nothing.
            if (!creationSchedule.isCurrent(ticket)) {
                return;
            }
            Level currentLevel = blockEntity.getLevel();
            // The node is created only if the same entity is still present in a server level;
            // otherwise the ticket is cancelled.
            if (blockEntity == owner && !blockEntity.isRemoved()
                    && currentLevel != null && !currentLevel.isClientSide) {
                node.create(currentLevel, blockEntity.getBlockPos());
            } else {
                creationSchedule.cancel(ticket);
            }
        });
    }

    @Override
    public void onChunkUnloaded() {
        creationSchedule.cancel();
        wirelessLink.disconnect();
        node.destroy();
    }

    @Override
    public void setRemoved() {
        creationSchedule.cancel();
        wirelessLink.disconnect();
        node.destroy();
    }

    @Override
    public void clearRemoved() {
        // Re-running onLoad lets an entity that was removed and then restored schedule a fresh
        // node creation.
        onLoad();
    }

    @Override
    public void refreshStorage() {
        // Asks the grid to refresh what this node's storage provider mounts.
        IStorageProvider.requestUpdate(node);
    }
}
