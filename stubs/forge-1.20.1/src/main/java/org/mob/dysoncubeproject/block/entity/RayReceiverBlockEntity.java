// Stand-in for the Dyson Cube Project base mod (1.20.1): the ray receiver block entity the addon's mixin takes over.
package org.mob.dysoncubeproject.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Receives a Dyson sphere's beam. Its own server tick turns the dish toward the sun and pushes its stored Forge
 * energy into the block below; the addon's mixin replaces that tick.
 */
public class RayReceiverBlockEntity extends BlockEntity {
    public static final int CAPACITY = 1_000_000;

    private float currentPitch;
    private String dysonSphereId = "";
    private final EnergyStorageComponent energy = new EnergyStorageComponent(CAPACITY);

    public RayReceiverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The sphere (its owner's id) this receiver draws from; empty when unset. */
    public String getDysonSphereId() {
        return dysonSphereId;
    }

    public EnergyStorageComponent getEnergyStorageComponent() {
        return energy;
    }

    /** Sends a changed display value to clients; here the change is saved with the entity. */
    public void syncObject(Object value) {
        m_6596_();
    }

    /** The tick its block hands each receiver (itself as {@code entity}). */
    public void serverTick(Level level, BlockPos pos, BlockState state, RayReceiverBlockEntity entity) {
        float target = level.m_46942_(1.0f) * 360.0f;
        if (entity.currentPitch != target) {
            entity.currentPitch += Math.max(-1.0f, Math.min(1.0f, target - entity.currentPitch));
            entity.syncObject(entity.currentPitch);
        }
        BlockEntity below = level.m_7702_(pos.m_7495_());
        if (below == null || entity.energy.getEnergyStored() == 0) return;
        IEnergyStorage receiver = below.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElse(null);
        if (receiver != null && receiver.canReceive()) {
            int accepted = receiver.receiveEnergy(entity.energy.getEnergyStored(), false);
            entity.energy.extractEnergy(accepted, false);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("sphere", dysonSphereId);
        tag.m_128405_("energy", energy.getEnergyStored());
        tag.m_128350_("pitch", currentPitch);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        dysonSphereId = tag.m_128461_("sphere");
        energy.setEnergyStored(tag.m_128451_("energy"));
        currentPitch = tag.m_128457_("pitch");
    }

    /** The receiver's Forge energy buffer. */
    public class EnergyStorageComponent implements IEnergyStorage {
        private final int capacity;
        private int stored;

        EnergyStorageComponent(int capacity) {
            this.capacity = capacity;
        }

        public void setEnergyStored(int amount) {
            stored = Math.max(0, Math.min(capacity, amount));
            m_6596_();
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int accepted = Math.max(0, Math.min(capacity - stored, maxReceive));
            if (!simulate && accepted > 0) setEnergyStored(stored + accepted);
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int taken = Math.max(0, Math.min(stored, maxExtract));
            if (!simulate && taken > 0) setEnergyStored(stored - taken);
            return taken;
        }

        @Override
        public int getEnergyStored() {
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return capacity;
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}
