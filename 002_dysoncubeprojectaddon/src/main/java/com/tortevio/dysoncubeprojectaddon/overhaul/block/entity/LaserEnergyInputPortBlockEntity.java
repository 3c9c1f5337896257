/*
 * Block entity shell around a ProcessingEnergyBuffer, which holds all of its state. Each public
 * method forwards to the buffer. The transaction calls (account id, receipt, apply, retain) expose
 * the buffer's bookkeeping, keyed by account and transaction id. The three storage getters expose
 * the same buffer to energy networks. Changes inside the buffer mark this block entity dirty
 * through the callback given at construction, so they are saved with the chunk.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * An energy buffer on a face of a mining hub. It accepts energy from any source and gives it only
 * to the hub it touches, through its own processing-energy account (OreProcessingHubEnergySources
 * lists it after the sphere and the hub).
 */
public final class LaserEnergyInputPortBlockEntity extends BlockEntity {
    /**
     * Binds this block entity's setChanged, so the buffer can mark it dirty without holding the
     * block entity itself.
     */
    private final ProcessingEnergyBuffer energy = new ProcessingEnergyBuffer(this::m_6596_);

    public LaserEnergyInputPortBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getLaserEnergyInputPortBEType(), pos, state);
    }

    public UUID processingEnergyAccountId() {
        return energy.accountId();
    }

    public BigNumber getStoredEnergy() {
        return energy.stored();
    }

    public OreProcessingInputTransactions.Receipt processingEnergyReceipt(UUID account, UUID transactionId) {
        return energy.receipt(account, transactionId);
    }

    public boolean applyProcessingEnergy(UUID account, UUID transactionId, BigNumber amount,
                                         OreProcessingInputTransactions.Action action) {
        // Whether the action succeeds is decided entirely by the buffer; this method only passes
        // its answer on.
        return energy.apply(account, transactionId, amount, action);
    }

    public boolean retainProcessingEnergy(UUID account, UUID transactionId, boolean keep) {
        return energy.retain(account, transactionId, keep);
    }

    public IBigNumberEnergyStorage getBigEnergyStorage() {
        return energy.bigStorage();
    }

    public IFNEnergyStorage getFluxEnergyStorage() {
        return energy.fluxStorage();
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return energy.forgeStorage();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The buffer writes its own keys into the same tag after the base block entity data; save
        // and load must stay symmetric.
        energy.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Restores the buffer from the keys written by save.
        energy.load(tag);
    }
}
