/*
 * Connects a block entity to an AE2 grid as an in-world node that mounts one MEStorage into the
 * network and can also be joined to another node wirelessly. The constructor builds a managed node
 * whose registered services point back to this object, but the node itself is only created on the
 * server, on the owner's first tick after onLoad. It is destroyed on chunk unload or removal. A
 * creation schedule issues a ticket per onLoad, so a deferred creation that was cancelled or
 * superseded does nothing when it finally runs.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.util.AECableType;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.AE2GridNodeBridge;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningGridBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class OreProcessingGridBridge
        implements AE2GridNodeBridge, MiningGridBlockEntity.GridBridge, IInWorldGridNodeHost, IStorageProvider,
        AE2WirelessGridConnection {
    /**
     * AE2 calls this when the node's saved state changes; marking the owner changed makes the game
     * save it again, which reaches save() below.
     */
    private static final IGridNodeListener<BlockEntity> NODE_LISTENER =
            (blockEntity, node) -> blockEntity.setChanged();

    private final BlockEntity owner;
    private final MEStorage storage;
    private final IManagedGridNode node;
    /**
     * Only a ticket that is still current when the first-tick callback runs may create the node.
     */
    private final AE2NodeCreationSchedule creationSchedule = new AE2NodeCreationSchedule();
    private final AE2WirelessGridLink wirelessLink = new AE2WirelessGridLink();

    OreProcessingGridBridge(BlockEntity owner, MEStorage storage, ItemLike visualRepresentation) {
        this.owner = owner;
        this.storage = storage;
        // The tag name keys the node's data inside the tag built by save(), so renaming it stops
        // existing saves from loading their node data.
        this.node = GridHelper.createManagedNode(owner, NODE_LISTENER)
                .setInWorldNode(true)
                .setVisualRepresentation(visualRepresentation)
                .setTagName("ore_processing_hub")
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

    IGrid grid() {
        IGridNode current = node.getNode();
        // Yields null unless the node exists, is active and is online, so callers must handle a
        // node that is not yet created, unpowered or offline.
        return current != null && current.isActive() && current.isOnline() ? current.getGrid() : null;
    }

    @Override
    public IGridNode getGridNode(@Nullable Direction dir) {
        // The same node is returned for every direction; the exposed sides set in the constructor
        // decide which sides actually connect.
        return node.getNode();
    }

    @Override
    public boolean connectWireless(IGridNode otherSide) {
        return wirelessLink.connect(node.getNode(), otherSide);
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
    public AECableType getCableConnectionType(Direction dir) {
        return AE2GridConnectionPolicy.cableType(dir);
    }

    @Override
    public void mountInventories(IStorageMounts storageMounts) {
        // Only the single storage passed to the constructor is mounted; refreshStorage asks AE2 to
        // mount again when it should be re-read.
        storageMounts.mount(storage);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Only the node's own data is written; the storage's contents are not part of this tag.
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
        // Client levels never get a node.
        if (level == null || level.isClientSide) {
            return;
        }
        Object ticket = creationSchedule.schedule();
        // A null ticket means no creation is scheduled, so no callback is queued.
        if (ticket == null) {
            return;
        }
        // Creation is deferred to the owner's first tick, and by then a later onLoad may have
        // replaced the ticket or an unload may have cancelled it, which the check below catches.
        GridHelper.onFirstTick(owner, blockEntity -> {
            if (!creationSchedule.isCurrent(ticket)) {
                return;
            }
            Level currentLevel = blockEntity.getLevel();
            // If the ticking entity is not the owner, has been removed or has no server level,
            // this ticket is cancelled and no node is created.
            if (blockEntity != owner || blockEntity.isRemoved() || currentLevel == null || currentLevel.isClientSide) {
                creationSchedule.cancel(ticket);
                return;
            }
            node.create(currentLevel, blockEntity.getBlockPos());
        });
    }

    @Override
    public void onChunkUnloaded() {
        // Cancelling first stops a pending first-tick callback from creating a node after it has
        // been destroyed here.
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
        // A block entity that is brought back after removal runs onLoad again, so it gets a fresh
        // ticket and a fresh node.
        onLoad();
    }

    @Override
    public void refreshStorage() {
        IStorageProvider.requestUpdate(node);
    }

    /** As the bridge of a MiningGridBlockEntity: creation follows its load, destruction its unload or removal. */
    @Override
    public void scheduleCreation() {
        onLoad();
    }

    @Override
    public void destroy() {
        // Same teardown as setRemoved: cancel pending creation, drop the wireless link, destroy
        // the node.
        setRemoved();
    }
}
