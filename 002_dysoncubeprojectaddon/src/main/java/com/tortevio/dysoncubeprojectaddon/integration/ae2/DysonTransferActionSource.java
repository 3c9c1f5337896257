package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

/**
 * The action source of a hub's export into a grid: it acts for the wrapped source (same player,
 * same machine) and marks the request as a Dyson transfer.
 */
record DysonTransferActionSource(IActionSource source) implements IActionSource {
    /** A source that is already a Dyson transfer is returned as it is, never wrapped twice. */
    static IActionSource wrap(IActionSource source) {
        return source instanceof DysonTransferActionSource ? source : new DysonTransferActionSource(source);
    }

    @Override
    public Optional<Player> player() {
        return source.player();
    }

    @Override
    public Optional<IActionHost> machine() {
        return source.machine();
    }
}
