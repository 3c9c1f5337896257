package com.tortevio.dysoncubeprojectaddon.block.tile;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.util.RayReceiverEnergy;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * The addon's own ray receiver: by day, under open sky, it draws its sphere's energy into one
 * buffer and pushes it into the block below. The buffer is offered as big-number, Flux and Forge
 * energy. It serves the sphere of the first player who uses it.
 */
public class RayReceiverBlockEntity extends BlockEntity {
    private final RayReceiverEnergy energy = new RayReceiverEnergy(this::m_6596_);
    private String sphereId = "";

    public RayReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(DCPContent.BlockEntities.RAY_RECEIVER.get(), pos, state);
    }

    /** Server tick, run by the block's ticker. */
    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_ || sphereId.isEmpty()) return;
        energy.collectAndPush(f_58857_, f_58858_, sphereId);
    }

    public String getDysonSphereId() {
        return sphereId;
    }

    /** Binds an unbound receiver to the player's sphere; false when it already serves one. */
    public boolean bindTo(UUID player) {
        if (!sphereId.isEmpty() || player == null) return false;
        sphereId = player.toString();
        m_6596_();
        return true;
    }

    public IBigNumberEnergyStorage getBigEnergyStorage() {
        return energy;
    }

    public IFNEnergyStorage getFluxEnergyStorage() {
        return energy.flux;
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return energy.forge;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("sphereId", sphereId);
        energy.buffer().save(tag, "energy");
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        sphereId = tag.m_128461_("sphereId");
        energy.buffer().load(tag, "energy");
    }
}
