/*
 * Gives wireless bridge nodes a fixed-rate grid tick that asks AE2WirelessTargetResolver to
 * resolve the network around the owning block entity. Implementers supply connect, query and
 * disconnect.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

interface AE2WirelessGridConnection extends IGridTickable {
    boolean connectWireless(IGridNode target);

    boolean hasWirelessConnection();

    void disconnectWireless();

    @Override
    default TickingRequest getTickingRequest(IGridNode node) {
        // Minimum and maximum are both 10 ticks and the node does not start asleep, so the tick
        // interval never varies.
        return new TickingRequest(
                10,
                10,
                false,
                false);
    }

    @Override
    default TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        // The resolver runs only when the owner is a block entity whose m_58904_ is a ServerLevel
        // and whose m_58901_ is false. Otherwise the tick does nothing.
        if (node.getOwner() instanceof BlockEntity owner
                && owner.m_58904_() instanceof ServerLevel level
                && !owner.m_58901_()) {
            AE2WirelessTargetResolver.resolveNetwork(level, owner.m_58899_());
        }
        return TickRateModulation.SAME;
    }
}
