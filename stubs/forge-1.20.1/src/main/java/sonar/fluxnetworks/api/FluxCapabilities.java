// Stand-in for Flux Networks' energy API (Forge 1.20.1): only the members this mod calls.
package sonar.fluxnetworks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class FluxCapabilities {
    public static final Capability<IFNEnergyStorage> FN_ENERGY_STORAGE = CapabilityManager.get(new CapabilityToken<>() {});

    private FluxCapabilities() {}
}
