/*
 * Wraps a BigNumberEnergyBuffer as big-number, Flux and Forge energy storage. collectAndPush
 * charges the buffer from the sphere's saved progress when three level checks pass, then pushes it
 * into the block entity at pos.m_7495_(). The push goes to the first capability that target
 * exposes on Direction.UP, trying big-number, then Flux, then Forge, each with its own cap on the
 * offer. A push that throws is logged, and further pushes wait until m_46467_ advances 200 past
 * the failing value. The flux and forge fields adapt long and int calls onto the same buffer.
 */
package com.tortevio.dysoncubeprojectaddon.util;

import com.tortevio.dysoncubeprojectaddon.Config;
import com.tortevio.dysoncubeprojectaddon.DCPFluxCapabilities;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.mojang.logging.LogUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class RayReceiverEnergy implements IBigNumberEnergyStorage {
    private final BigNumberEnergyBuffer buffer;
    /**
     * Earliest m_46467_ value at which a push may be tried. It starts at 0, so pushes are allowed
     * until the first failure.
     */
    private long nextPushAttempt;

    public RayReceiverEnergy(Runnable onChanged) {
        this.buffer = new BigNumberEnergyBuffer(onChanged);
    }

    public BigNumberEnergyBuffer buffer() {
        return this.buffer;
    }

    public void collectAndPush(Level level, BlockPos pos, String sphereId) {
        if (level.m_46461_()
                && !level.m_46471_()
                && level.m_45527_(pos.m_7494_())) {

            DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(level);
            // Charging is skipped when no saved data is returned.
            if (data != null) {
                data.chargeRayReceiver(sphereId, this.buffer);
            }
        }

        BlockPos targetPos =
                pos.m_7495_();
        // Nothing is pushed from an empty buffer or when m_46805_ is false for the target
        // position.
        if (!this.buffer.isEmpty()
                && level.m_46805_(targetPos)) {

            BlockEntity target = level.m_7702_(targetPos);
            // A missing block entity, or one for which m_58901_ is true, ends the call without
            // touching the backoff.
            if (target == null || target.m_58901_()) {
                return;
            }

            long tick = level.m_46467_();
            if (tick < this.nextPushAttempt) {
                return;
            }
            // Only RuntimeException is caught. It sets the backoff so a failing neighbour is tried
            // at most once per 200 of m_46467_, and the error is logged with both positions.
            try {
                pushTo(target);
            } catch (RuntimeException failure) {
                this.nextPushAttempt = tick + 200L;
                LogUtils.getLogger().error(
                        "Ray receiver output failed at {} towards {}",
                        pos,
                        targetPos,
                        failure);
            }
        }
    }

    /**
     * Only the first matching capability is used. Once an earlier kind exists and can receive,
     * later kinds are not tried, even if the earlier one took nothing.
     */
    private void pushTo(BlockEntity target) {
        IBigNumberEnergyStorage big = target
                .getCapability(
                        DCPFluxCapabilities.BIG_NUMBER_ENERGY,
                        Direction.UP)
                .orElse(null);
        if (big != null && big.canReceive()) {
            // A null maximum offers the whole balance to a receiver that takes BigNumber directly.
            this.buffer.push(null, big::receiveEnergy);
            return;
        }

        IFNEnergyStorage flux = target
                .getCapability(
                        FluxCapabilities.FN_ENERGY_STORAGE,
                        Direction.UP)
                .orElse(null);
        if (flux != null && flux.canReceive()) {
            // Flux offers are limited by Config.RAY_RECEIVER_EXTRACT_POWER and passed on through
            // getEnergyStoredLong; the long result is wrapped back into a BigNumber.
            this.buffer.push(
                    BigNumber.valueOf(Config.RAY_RECEIVER_EXTRACT_POWER),
                    (offered, simulate) -> BigNumber.valueOf(
                            flux.receiveEnergyL(
                                    offered.getEnergyStoredLong(),
                                    simulate)));
            return;
        }

        IEnergyStorage forge = target
                .getCapability(
                        ForgeCapabilities.ENERGY,
                        Direction.UP)
                .orElse(null);
        if (forge != null && forge.canReceive()) {
            // Forge takes int amounts, so the requested maximum is first capped at
            // Integer.MAX_VALUE before the offered value is cast to int.
            this.buffer.push(
                    BigNumber.valueOf(Math.min(
                            Integer.MAX_VALUE,
                            Config.RAY_RECEIVER_EXTRACT_POWER)),
                    (offered, simulate) -> BigNumber.valueOf(
                            forge.receiveEnergy(
                                    (int) offered.getEnergyStoredLong(),
                                    simulate)));
        }
    }

    @Override
    public BigNumber receiveEnergy(BigNumber amount, boolean simulate) {
        return this.buffer.receive(amount, simulate);
    }

    @Override
    public BigNumber extractEnergy(BigNumber amount, boolean simulate) {
        return this.buffer.extract(amount, simulate);
    }

    @Override
    public BigNumber getEnergyStored() {
        return this.buffer.balance();
    }

    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    /**
     * Flux view of the same buffer. Long amounts become BigNumbers, results come back through
     * getEnergyStoredLong, and capacity is reported as Long.MAX_VALUE.
     */
    public final IFNEnergyStorage flux = new IFNEnergyStorage() {
        @Override
        public long receiveEnergyL(long amount, boolean simulate) {
            return RayReceiverEnergy.this.receiveEnergy(
                    BigNumber.valueOf(amount),
                    simulate).getEnergyStoredLong();
        }

        public long extractEnergyL(long amount, boolean simulate) {
            return RayReceiverEnergy.this.extractEnergy(
                    BigNumber.valueOf(amount),
                    simulate).getEnergyStoredLong();
        }

        public long getEnergyStoredL() {
            return RayReceiverEnergy.this.getEnergyStored().getEnergyStoredLong();
        }

        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
        }

        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    /**
     * Forge view of the same buffer. Stored energy is clamped to Integer.MAX_VALUE for reporting,
     * while receive and extract cast their long results to int.
     */
    public final IEnergyStorage forge = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return (int) RayReceiverEnergy.this.receiveEnergy(
                    BigNumber.valueOf(amount),
                    simulate).getEnergyStoredLong();
        }

        public int extractEnergy(int amount, boolean simulate) {
            return (int) RayReceiverEnergy.this.extractEnergy(
                    BigNumber.valueOf(amount),
                    simulate).getEnergyStoredLong();
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(
                    Integer.MAX_VALUE,
                    RayReceiverEnergy.this.getEnergyStored().getEnergyStoredLong());
        }

        public int getMaxEnergyStored() {
            return Integer.MAX_VALUE;
        }

        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };
}
