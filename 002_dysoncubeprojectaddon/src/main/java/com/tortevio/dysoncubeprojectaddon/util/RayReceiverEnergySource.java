/*
 * Presents a ray receiver as one big-number energy storage over an ordered list of sources: its
 * local buffer first, then an optional shared source. Extraction draws from the sources in that
 * order, and receiving always goes into the local buffer. A push to the block below runs through
 * BigNumberEnergyTransfer with a per-push TransferStorage. That storage records each real
 * withdrawal, so energy the target did not accept is refunded to the sources that gave it, newest
 * first. sphereSource wraps a sphere, or a delegate, as extract-only storage whose refunds go back
 * to the sphere.
 */
package com.tortevio.dysoncubeprojectaddon.util;

import com.tortevio.dysoncubeprojectaddon.world.DysonSphereStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class RayReceiverEnergySource implements IBigNumberEnergyStorage {
    private final BigNumberEnergyBuffer buffer;
    /**
     * Queried on every outputSources call, so the shared source can change between calls; null
     * means the local buffer is the only source.
     */
    private final Supplier<Source> sharedSource;

    public RayReceiverEnergySource(BigNumberEnergyBuffer buffer,
            Supplier<Source> sharedSource) {
        this.buffer = buffer;
        this.sharedSource = sharedSource;
    }

    /**
     * Refund is how energy taken from storage, but not accepted by a target, is returned to this
     * particular source.
     */
    public record Source(Object key, IBigNumberEnergyStorage storage, Consumer<BigNumber> refund) {
    }

    public Source localSource(Object key) {
        // Refunds go back into the local buffer as a real receive.
        return new Source(key, buffer, amount -> buffer.receiveEnergy(amount, false));
    }

    public List<Source> outputSources(Object localKey) {
        Source shared = sharedSource.get();
        // The local buffer is always listed first, so it is drained before the shared source.
        return shared == null ? List.of(localSource(localKey)) : List.of(localSource(localKey), shared);
    }

    public static Source sphereSource(Object key,
            DysonSphereStructure sphere,
            Runnable onChange) {
        // Uses the sphere directly, with no delegate, and is always available.
        return sphereSource(key, null, sphere, onChange, () -> true);
    }

    public static Source sphereSource(Object key,
            IBigNumberEnergyStorage delegate,
            DysonSphereStructure sphere,
            Runnable onChange,
            BooleanSupplier available) {
        IBigNumberEnergyStorage storage = new IBigNumberEnergyStorage() {
            @Override
            public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) {
                return new BigNumber(0L);
            }

            @Override
            public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
                // When unavailable, returns zero without calling the sphere or the delegate.
                if (!canExtract()) {
                    return new BigNumber(0L);
                }
                BigNumber extracted = delegate == null
                        ? sphere.extractEnergy(maxExtract, simulate)
                        : delegate.extractEnergy(maxExtract, simulate);
                // Notifies only on a real, positive extraction; simulations and empty results do
                // not trigger onChange.
                if (!simulate && extracted != null && extracted.signum() > 0) {
                    onChange.run();
                }
                return extracted;
            }

            @Override
            public BigNumber getEnergyStored() {
                if (!canExtract()) {
                    return new BigNumber(0L);
                }
                return delegate == null ? sphere.getStoredEnergy() : delegate.getEnergyStored();
            }

            @Override
            public boolean canExtract() {
                // Requires the availability check and, if present, the delegate's own ability to
                // extract.
                return available.getAsBoolean() && (delegate == null || delegate.canExtract());
            }

            @Override
            public boolean canReceive() {
                // Extract-only; energy comes back only through the refund consumer below.
                return false;
            }
        };
        // Refunds always go into the sphere, even when a delegate supplied the energy.
        return new Source(key, storage, amount -> {
            sphere.refundEnergy(amount);
            onChange.run();
        });
    }

    public BigNumber tick(Level level, BlockPos pos, long maxTransfer) {
        // Only the block directly below is a target, and its capabilities are requested for its
        // upper face.
        BlockPos targetPos = pos.below();
        BlockState targetState = level.getBlockState(targetPos);
        BlockEntity blockEntity = level.getBlockEntity(targetPos);
        IBigNumberEnergyStorage bigTarget = level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK,
                targetPos, targetState, blockEntity, Direction.UP);
        IFNEnergyStorage fluxTarget = level.getCapability(FluxCapabilities.BLOCK,
                targetPos, targetState, blockEntity, Direction.UP);
        IEnergyStorage forgeTarget = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                targetPos, targetState, blockEntity, Direction.UP);
        // All three lookups are passed on, and BigNumberEnergyTransfer uses the first suitable
        // one.
        return push(bigTarget, fluxTarget, forgeTarget, maxTransfer);
    }

    public BigNumber push(IBigNumberEnergyStorage bigTarget,
            IFNEnergyStorage fluxTarget,
            IEnergyStorage forgeTarget,
            long legacyForgeTickLimit) {
        // This receiver serves as the key of its own local source.
        return push(outputSources(this), bigTarget, fluxTarget, forgeTarget, legacyForgeTickLimit);
    }

    @Override
    public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) {
        return buffer.receiveEnergy(maxReceive, simulate);
    }

    @Override
    public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
        // Passes no withdrawal list, so energy extracted through this method is never refunded to
        // its sources.
        return extract(outputSources(this), maxExtract, simulate, null);
    }

    @Override
    public BigNumber getEnergyStored() {
        // Sums each source's simulated availability rather than adding up the raw reported values.
        return total(outputSources(this));
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    public static BigNumber push(List<Source> sources,
            IBigNumberEnergyStorage bigTarget,
            IFNEnergyStorage fluxTarget,
            IEnergyStorage forgeTarget,
            long legacyForgeTickLimit) {
        // A fresh TransferStorage for each push keeps the withdrawals of different pushes
        // separate.
        TransferStorage storage = new TransferStorage(sources);
        return BigNumberEnergyTransfer.push(storage, bigTarget, fluxTarget, forgeTarget,
                legacyForgeTickLimit, storage::refund);
    }

    private static BigNumber extract(List<Source> sources,
            BigNumber maxExtract, boolean simulate, List<Withdrawal> withdrawals) {
        if (maxExtract == null || maxExtract.signum() <= 0) {
            return new BigNumber(0L);
        }
        BigNumber total = new BigNumber(0L);
        for (Source reserve : sources) {
            // Asks each source only for what is still missing; for example, with a maximum of
            // 1000, if the local buffer gives 300, the shared source is asked for at most 700.
            BigNumber requested = maxExtract.deepCopy().subtract(total.deepCopy());
            if (requested.signum() <= 0) {
                break;
            }
            // Sources that cannot extract are skipped, not treated as the end of the list.
            if (!reserve.storage().canExtract()) {
                continue;
            }
            BigNumber extracted = reserve.storage().extractEnergy(requested.deepCopy(), simulate);
            if (extracted == null || extracted.signum() <= 0) {
                continue;
            }
            // The counted amount, from quote on the remaining request, is both added to the total
            // and recorded for refunds.
            BigNumber counted = requested.quote(extracted.deepCopy());
            total.addEnergy(counted.deepCopy());
            // Only real extractions are recorded, because simulations remove nothing that would
            // need returning.
            if (!simulate && withdrawals != null) {
                withdrawals.add(new Withdrawal(reserve, counted));
            }
        }
        return total;
    }

    private static BigNumber total(List<Source> sources) {
        BigNumber total = new BigNumber(0L);
        for (Source reserve : sources) {
            BigNumber reported = reserve.storage().getEnergyStored();
            // A source that reports null or no stored energy is still probed by a simulated
            // extraction, with Long.MAX_VALUE as the limit.
            BigNumber capacity = reported == null || reported.signum() <= 0
                    ? BigNumber.valueOf(Long.MAX_VALUE)
                    : reported;
            total.addEnergy(BigNumberEnergyTransfer.available(reserve.storage(), capacity));
        }
        return total;
    }

    private record Withdrawal(Source source, BigNumber amount) {}

    private static final class TransferStorage implements IBigNumberEnergyStorage {
        private final List<Source> sources;
        /**
         * Accumulates over the real extractions of one push until refund clears it.
         */
        private final List<Withdrawal> withdrawals = new ArrayList<>();

        private TransferStorage(List<Source> sources) {
            // Takes a snapshot so that later changes to the caller's list do not affect this push.
            this.sources = List.copyOf(sources);
        }

        @Override
        public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) {
            return new BigNumber(0L);
        }

        @Override
        public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
            return RayReceiverEnergySource.extract(sources, maxExtract, simulate, withdrawals);
        }

        @Override
        public BigNumber getEnergyStored() {
            return RayReceiverEnergySource.total(sources);
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }

        private void refund(BigNumber amount) {
            BigNumber wanted = amount.deepCopy();
            Throwable firstFailure = null;
            try {
                // Walks the withdrawals newest first. Each one gets the share quote computes from
                // what is still wanted and what it gave, and that share is taken off what is
                // wanted.
                for (int index = withdrawals.size() - 1; index >= 0 && wanted.signum() > 0; index--) {
                    Withdrawal withdrawal = withdrawals.get(index);
                    BigNumber refunded = wanted.quote(withdrawal.amount().deepCopy());
                    wanted.subtract(refunded.deepCopy());
                    try {
                        withdrawal.source().refund().accept(refunded.deepCopy());
                    } catch (RuntimeException | Error refundFailure) {
                        if (firstFailure == null) {
                            firstFailure = refundFailure;
                        } else if (firstFailure != refundFailure) {
                            firstFailure.addSuppressed(refundFailure);
                        }
                    }
                }
            } finally {
                // Cleared even on failure, so a second refund call cannot return the same
                // withdrawals again.
                withdrawals.clear();
            }
            // Rethrown only after every withdrawal has been tried.
            if (firstFailure instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (firstFailure instanceof Error error) {
                throw error;
            }
        }
    }
}
