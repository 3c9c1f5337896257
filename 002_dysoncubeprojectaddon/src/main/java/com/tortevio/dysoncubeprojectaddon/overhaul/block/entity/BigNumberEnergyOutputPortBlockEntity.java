package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DCPFluxCapabilities;
import com.tortevio.dysoncubeprojectaddon.block.tile.RayReceiverBlockEntity;
import com.tortevio.dysoncubeprojectaddon.bridge.OriginalRayReceiverBridge;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyTransfer;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereStructure;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * An energy port beside Dyson hubs: whatever is drawn from it is drawn on demand from the adjacent
 * hubs' spheres, in face order, so cables can take sphere energy from any side of the port. It
 * stores nothing itself. Each server tick it also pushes to its other neighbours, as 001's port does.
 */
public class BigNumberEnergyOutputPortBlockEntity extends BlockEntity {
    private final ExtractOnlyEnergy energy =
            new ExtractOnlyEnergy(this::extract, this::stored, () -> !sources().isEmpty());

    public BigNumberEnergyOutputPortBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getBigNumberEnergyOutputPortBEType(), pos, state);
    }

    /**
     * Server tick, run by the block's ticker: offers the hubs' energy to each other neighbour, big-number
     * first, then Flux, then Forge (BigNumberEnergyTransfer.push). Hubs, ports and ray receivers are
     * sources, never sinks. What a neighbour took out but did not accept goes back to the first hub's sphere.
     */
    public void tick() {
        if (sources().isEmpty()) return;
        for (Direction direction : Direction.values()) {
            BlockPos position = f_58858_.m_121945_(direction);
            if (!f_58857_.m_46805_(position)) continue;
            BlockEntity target = f_58857_.m_7702_(position);
            if (target == null || target.m_58901_() || target instanceof DysonHubBlockEntity
                    || target instanceof BigNumberEnergyOutputPortBlockEntity || target instanceof RayReceiverBlockEntity
                    || target instanceof OriginalRayReceiverBridge) continue;
            Direction face = direction.m_122424_();
            BigNumberEnergyTransfer.push(energy.big,
                    target.getCapability(DCPFluxCapabilities.BIG_NUMBER_ENERGY, face).orElse(null),
                    target.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, face).orElse(null),
                    target.getCapability(ForgeCapabilities.ENERGY, face).orElse(null),
                    Long.MAX_VALUE, this::refund);
        }
    }

    /** Gives energy that was drawn but not delivered back to the sphere of the first adjacent active hub. */
    private void refund(BigNumber amount) {
        for (Direction direction : Direction.values()) {
            if (f_58857_.m_7702_(f_58858_.m_121945_(direction)) instanceof DysonHubBlockEntity hub && hub.isActiveHub()) {
                DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(f_58857_);
                DysonSphereStructure sphere = data == null ? null : data.getSphere(hub.sourceId());
                if (sphere == null) continue;
                sphere.refundEnergy(amount);
                data.m_77762_();
                return;
            }
        }
    }

    /** The storages of the active hubs on the six faces (loaded chunks only), in Direction order. */
    private List<IBigNumberEnergyStorage> sources() {
        List<IBigNumberEnergyStorage> sources = new ArrayList<>();
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_()) return sources;
        for (Direction direction : Direction.values()) {
            BlockPos position = f_58858_.m_121945_(direction);
            if (f_58857_.m_46805_(position) && f_58857_.m_7702_(position) instanceof DysonHubBlockEntity hub
                    && !hub.m_58901_() && hub.isActiveHub()) {
                sources.add(hub.getBigEnergyStorage());
            }
        }
        return sources;
    }

    /** Takes from each hub in turn until {@code maximum} is met. */
    private BigNumber extract(BigNumber maximum, boolean simulate) {
        BigNumber total = new BigNumber(0L);
        if (maximum == null || maximum.signum() <= 0) return total;
        BigNumber remaining = maximum.deepCopy();
        for (IBigNumberEnergyStorage source : sources()) {
            if (remaining.signum() <= 0) break;
            BigNumber taken = source.extractEnergy(remaining.deepCopy(), simulate);
            if (taken == null || taken.signum() <= 0) continue;
            total.add(taken.deepCopy());
            remaining.subtract(taken.deepCopy());
        }
        return total;
    }

    private BigNumber stored() {
        BigNumber total = new BigNumber(0L);
        for (IBigNumberEnergyStorage source : sources()) total.add(source.getEnergyStored());
        return total;
    }

    public IBigNumberEnergyStorage getBigEnergyStorage() {
        return energy.big;
    }

    public IFNEnergyStorage getFluxEnergyStorage() {
        return energy.flux;
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return energy.forge;
    }
}
