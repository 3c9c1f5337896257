/*
 * Connects a mining grid block entity to an AE2 grid through a managed grid node that the entity
 * owns. The constructor sets the node up as an in-world node exposed on every side. It registers
 * this object as the node's wireless-connection and tickable services, and as its storage provider
 * only when a storage is given. Node creation waits for the owner's first tick through
 * scheduleCreation, and a ticket object guards that callback. destroy clears the ticket, drops the
 * wireless link and tears the node down. load only takes effect while the node is not yet ready,
 * so saved state must be loaded before creation.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.util.AECableType;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningGridBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

final class MiningGridBridge implements MiningGridBlockEntity.GridBridge, IInWorldGridNodeHost,
        IStorageProvider, AE2WirelessGridConnection {
    private final MiningGridBlockEntity owner;
    private final MEStorage storage;
    private final IManagedGridNode node;
    private final AE2WirelessGridLink wirelessLink = new AE2WirelessGridLink();
    private Object scheduled;

    MiningGridBridge(MiningGridBlockEntity owner, MEStorage storage) {
        this.owner = owner;
        this.storage = storage;
        // The listener lambda calls the owner's m_6596_ whenever the managed node signals it.
        this.node = GridHelper.createManagedNode(owner, (entity, ignored) -> entity.m_6596_())
                .setInWorldNode(true)
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setVisualRepresentation(owner.m_58900_().m_60734_())
                .setTagName("dyson_mining_node")
                .addService(AE2WirelessGridConnection.class, this)
                .addService(IGridTickable.class, this);
        // Without a storage the node has no storage provider service, and mountInventories checks
        // the null again.
        if (storage != null) {
            node.addService(IStorageProvider.class, this);
        }
    }

    @Override public IGridNode getGridNode(Direction direction) { return node.getNode(); }
    @Override public AECableType getCableConnectionType(Direction direction) { return AE2GridConnectionPolicy.cableType(direction); }
    @Override public boolean connectWireless(IGridNode other) { return wirelessLink.connect(node.getNode(), other); }
    @Override public boolean hasWirelessConnection() { return wirelessLink.isConnected(node.getNode()); }
    @Override public void disconnectWireless() { wirelessLink.disconnect(); }

    @Override
    public void mountInventories(IStorageMounts mounts) {
        if (storage != null) mounts.mount(storage);
    }

    @Override
    public void scheduleCreation() {
        // A pending request or an existing node stops the call, so repeated calls queue at most
        // one first-tick callback.
        if (scheduled != null || node.isReady()) return;
        // The callback compares this fresh object with the current one, so a callback that destroy
        // has cleared returns without creating a node.
        Object ticket = new Object();
        scheduled = ticket;
        GridHelper.onFirstTick(owner, entity -> {
            if (scheduled != ticket) return;
            scheduled = null;
            Level level = entity.m_58904_();
            // The node is created only if the level is present and passes the f_46443_ check, and
            // the entity is not m_58901_. Its position must also pass m_46805_, and the block
            // entity there must still be this owner, so a replaced owner never gets a node.
            if (level != null && !level.f_46443_ && !entity.m_58901_() && level.m_46805_(entity.m_58899_())
                    && level.m_7702_(entity.m_58899_()) == entity) {
                node.create(level, entity.m_58899_());
            }
        });
    }

    @Override
    public void destroy() {
        scheduled = null;
        wirelessLink.disconnect();
        if (node.isReady()) node.destroy();
    }

    @Override
    public void refreshStorage() {
        node.ifPresent(grid -> grid.getStorageService().invalidateCache());
    }

    @Override
    public void load(CompoundTag tag) {
        // Once the node is ready, later loads are ignored.
        if (!node.isReady()) node.loadFromNBT(tag);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        node.saveToNBT(tag);
        return tag;
    }
}
