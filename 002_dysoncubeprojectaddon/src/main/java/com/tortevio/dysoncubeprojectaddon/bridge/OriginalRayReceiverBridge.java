/*
 * Exposes three energy-storage views of an implementing object: a big-number storage, a Flux
 * Networks storage and a Forge IEnergyStorage, each through its own accessor.
 */
package com.tortevio.dysoncubeprojectaddon.bridge;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public interface OriginalRayReceiverBridge {
    IBigNumberEnergyStorage dcpAddon$getBigEnergyStorage();

    IFNEnergyStorage dcpAddon$getFluxEnergyStorage();

    IEnergyStorage dcpAddon$getForgeEnergyStorage();
}
