/*
 * Builds and later re-checks the energy sources an ore processing hub may draw on: the Dyson
 * sphere's processing account, the hub's own local upgrade energy, and laser energy input ports on
 * any of its six faces. capture runs on the server and takes a snapshot of each source that
 * currently exposes an account id. Each snapshot pairs a Source key (kind, dimension, packed
 * position, sphere id, account UUID) with the stored amount. resolve takes such a key back, checks
 * that it still points at the same live holder and account, and wraps that holder's receipt, apply
 * and retain calls in an Account adapter built by account.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingEnergyReservations;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

final class OreProcessingHubEnergySources {
    private OreProcessingHubEnergySources() {
    }

    /**
     * Returns an empty list on the client or when the hub has no level. Otherwise the order is the
     * sphere, then the hub, then ports in Direction.values() order, and the result is an immutable
     * copy.
     */
    static List<OreProcessingEnergyReservations.Snapshot> capture(CosmicMiningHubBlockEntity hub) {
        List<OreProcessingEnergyReservations.Snapshot> result = new ArrayList<>();
        Level level = hub.getLevel();
        if (level == null || level.isClientSide()) {
            return List.of();
        }
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.getExisting(level);
        String sphereId = hub.previewProcessingEnergySphereId();
        // With no saved data, or no account for this sphere id, the sphere source is left out
        // instead of failing.
        UUID sphereAccount = data == null ? null : data.processingEnergyAccountId(sphereId);
        if (sphereAccount != null) {
            // A sphere source is keyed by sphere id and account, so its dimension and position are
            // fixed placeholders that resolve never compares.
            result.add(new OreProcessingEnergyReservations.Snapshot(
                    new OreProcessingEnergyReservations.Source(OreProcessingEnergyReservations.Kind.SPHERE,
                            Level.OVERWORLD.location(), 0, sphereId, sphereAccount),
                    CraftingQuantity.from(data.getStoredEnergy(sphereId))));
        }
        UUID hubAccount = hub.localProcessingEnergyAccountId();
        if (hubAccount != null) {
            result.add(new OreProcessingEnergyReservations.Snapshot(
                    new OreProcessingEnergyReservations.Source(OreProcessingEnergyReservations.Kind.HUB,
                            level.dimension().location(), hub.getBlockPos().asLong(), "", hubAccount),
                    CraftingQuantity.from(hub.getLocalUpgradeEnergy())));
        }
        // Probes all six neighbours. A port counts only if its chunk is loaded, it is not removed,
        // it belongs to this level and it currently reports an account.
        for (Direction direction : Direction.values()) {
            BlockPos position = hub.getBlockPos().relative(direction);
            if (!level.hasChunkAt(position)
                    || !(level.getBlockEntity(position) instanceof LaserEnergyInputPortBlockEntity port)
                    || port.isRemoved() || port.getLevel() != level) {
                continue;
            }
            UUID account = port.processingEnergyAccountId();
            if (account != null) {
                result.add(new OreProcessingEnergyReservations.Snapshot(
                        new OreProcessingEnergyReservations.Source(OreProcessingEnergyReservations.Kind.PORT,
                                level.dimension().location(), position.asLong(), "", account),
                        CraftingQuantity.from(port.getStoredEnergy())));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns null on the client, for a removed hub, or when the key no longer matches. The stored
     * account UUID must equal the holder's current one, so a snapshot taken before the account id
     * changed cannot be spent.
     */
    static OreProcessingEnergyReservations.Account resolve(
            CosmicMiningHubBlockEntity hub, OreProcessingEnergyReservations.Source source) {
        Level level = hub.getLevel();
        if (level == null || level.isClientSide() || hub.isRemoved()) {
            return null;
        }
        // The sphere branch checks only the account against the saved data, which matches how
        // capture built the key.
        if (source.kind() == OreProcessingEnergyReservations.Kind.SPHERE) {
            DysonSphereProgressSavedData data = DysonSphereProgressSavedData.getExisting(level);
            if (data == null || !source.account().equals(data.processingEnergyAccountId(source.sphere()))) {
                return null;
            }
            return account(transaction -> data.processingEnergyReceipt(source.sphere(), source.account(), transaction),
                    (transaction, amount, action) -> data.applyProcessingEnergy(
                            source.sphere(), source.account(), transaction, amount, action),
                    (transaction, keep) -> data.retainProcessingEnergy(
                            source.sphere(), source.account(), transaction, keep));
        }
        // Hub and port keys are only valid in the hub's current dimension, and only while the
        // chunk at their position is loaded.
        if (!level.dimension().location().equals(source.dimension())) {
            return null;
        }
        BlockPos position = BlockPos.of(source.position());
        if (!level.hasChunkAt(position)) {
            return null;
        }
        // The key must name this exact hub: same position, the same block entity instance there,
        // and the same local account.
        if (source.kind() == OreProcessingEnergyReservations.Kind.HUB) {
            if (!position.equals(hub.getBlockPos()) || level.getBlockEntity(position) != hub
                    || !source.account().equals(hub.localProcessingEnergyAccountId())) {
                return null;
            }
            return account(transaction -> hub.localProcessingEnergyReceipt(source.account(), transaction),
                    (transaction, amount, action) -> hub.applyLocalProcessingEnergy(
                            source.account(), transaction, amount, action),
                    (transaction, keep) -> hub.retainLocalProcessingEnergy(source.account(), transaction, keep));
        }
        // A port must be directly adjacent. For a hub at (0,64,0), a port at (0,65,0) has
        // Manhattan distance 1 and is accepted; one at (1,65,0) has distance 2 and is rejected.
        if (hub.getBlockPos().distManhattan(position) != 1
                || !(level.getBlockEntity(position) instanceof LaserEnergyInputPortBlockEntity port)
                || port.isRemoved() || port.getLevel() != level
                || !source.account().equals(port.processingEnergyAccountId())) {
            return null;
        }
        return account(transaction -> port.processingEnergyReceipt(source.account(), transaction),
                (transaction, amount, action) -> port.applyProcessingEnergy(
                        source.account(), transaction, amount, action),
                (transaction, keep) -> port.retainProcessingEnergy(source.account(), transaction, keep));
    }

    /**
     * Adapts three holder callbacks to Account: protect calls retain with true and release calls
     * it with false, so a holder needs only one retain method.
     */
    private static OreProcessingEnergyReservations.Account account(
            Function<UUID, OreProcessingInputTransactions.Receipt> receipts,
            Apply apply,
            BiPredicate<UUID, Boolean> retain) {
        return new OreProcessingEnergyReservations.Account() {
            @Override
            public OreProcessingInputTransactions.Receipt receipt(UUID transactionId) {
                return receipts.apply(transactionId);
            }

            @Override
            public boolean apply(UUID transactionId, BigNumber amount,
                    OreProcessingInputTransactions.Action action) {
                return apply.apply(transactionId, amount, action);
            }

            @Override
            public boolean protect(UUID transactionId) {
                return retain.test(transactionId, true);
            }

            @Override
            public boolean release(UUID transactionId) {
                return retain.test(transactionId, false);
            }
        };
    }

    /**
     * A three-argument callback returning boolean, which java.util.function does not provide.
     */
    @FunctionalInterface
    private interface Apply {
        boolean apply(UUID transactionId, BigNumber amount,
                OreProcessingInputTransactions.Action action);
    }
}
