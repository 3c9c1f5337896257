/*
 * Holds the Forge capability handle for IBigNumberEnergyStorage; all members are static and the
 * private constructor blocks instantiation.
 */
package com.tortevio.dysoncubeprojectaddon;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class DCPFluxCapabilities {
    /**
     * The anonymous CapabilityToken subclass keeps the generic type, so CapabilityManager can
     * resolve this capability.
     */
    public static final Capability<IBigNumberEnergyStorage> BIG_NUMBER_ENERGY = CapabilityManager.get(new CapabilityToken<>() {});

    private DCPFluxCapabilities() {}
}
