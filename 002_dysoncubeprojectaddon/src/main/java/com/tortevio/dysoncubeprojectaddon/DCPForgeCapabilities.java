/*
 * Attaches capability providers to this addon's block entities when Forge fires the attach event.
 * attach matches the block entity's type and chooses which getters back each of five capabilities:
 * big-number energy, Flux energy, Forge energy, items and fluids. A null getter means that
 * capability is absent. Provider wraps each getter in a LazyOptional, answers getCapability by
 * comparing the requested capability, and is invalidated through a listener registered alongside
 * it.
 */
package com.tortevio.dysoncubeprojectaddon;

import com.tortevio.dysoncubeprojectaddon.block.tile.EMRailEjectorBlockEntity;
import com.tortevio.dysoncubeprojectaddon.block.tile.RayReceiverBlockEntity;
import com.tortevio.dysoncubeprojectaddon.bridge.OriginalRayReceiverBridge;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BigNumberEnergyOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.DysonHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.LaserEnergyInputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningFluidOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.MiningItemOutputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public final class DCPForgeCapabilities {
    /**
     * Key for the single provider this code adds. Every matched block entity type shares it, which
     * works because attach adds at most one provider per event.
     */
    private static final ResourceLocation ID =
            new ResourceLocation("dysoncubeproject_addon", "block_entity_capabilities");

    private DCPForgeCapabilities() {}

    public static void attach(AttachCapabilitiesEvent<BlockEntity> event) {
        // Left null for any block entity that matches no branch below, so nothing is attached to
        // it.
        Provider provider = null;
        BlockEntity blockEntity = event.getObject();
        // The chain stops at its first match, so a block entity that is an instance of two listed
        // types gets only the earlier branch's provider. Reordering branches can change which
        // getters it exposes.
        if (blockEntity instanceof RayReceiverBlockEntity receiver) {
            provider = new Provider(receiver::getBigEnergyStorage, receiver::getFluxEnergyStorage,
                    receiver::getForgeEnergyStorage, null, null);
        } else if (blockEntity instanceof OriginalRayReceiverBridge originalReceiver) {
            // Same three energy capabilities as the addon receiver above, reached through the
            // bridge's dcpAddon$ getters; items and fluids stay empty.
            provider = new Provider(originalReceiver::dcpAddon$getBigEnergyStorage,
                    originalReceiver::dcpAddon$getFluxEnergyStorage,
                    originalReceiver::dcpAddon$getForgeEnergyStorage, null, null);
        } else if (blockEntity instanceof EMRailEjectorBlockEntity ejector) {
            // Exposes only an item handler; energy and fluid requests return empty.
            provider = new Provider(null, null, null, ejector::getItemHandler, null);
        } else if (blockEntity instanceof DysonHubBlockEntity hub) {
            provider = new Provider(hub::getBigEnergyStorage, hub::getFluxEnergyStorage,
                    hub::getForgeEnergyStorage, null, null);
        } else if (blockEntity instanceof CosmicMiningHubBlockEntity cosmicMiningHub) {
            // The one branch that fills all five slots, with separate getters for output items and
            // output fluids.
            provider = new Provider(cosmicMiningHub::getBigEnergyStorage,
                    cosmicMiningHub::getFluxEnergyStorage,
                    cosmicMiningHub::getForgeEnergyStorage,
                    cosmicMiningHub::getOutputItems, cosmicMiningHub::getOutputFluids);
        } else if (blockEntity instanceof BigNumberEnergyOutputPortBlockEntity port) {
            provider = new Provider(port::getBigEnergyStorage, port::getFluxEnergyStorage,
                    port::getForgeEnergyStorage, null, null);
        } else if (blockEntity instanceof LaserEnergyInputPortBlockEntity laserPort) {
            provider = new Provider(laserPort::getBigEnergyStorage, laserPort::getFluxEnergyStorage,
                    laserPort::getForgeEnergyStorage, null, null);
        } else if (blockEntity instanceof MiningItemOutputPortBlockEntity miningItemPort) {
            // The two mining ports split items and fluids: each exposes only one handler and no
            // energy.
            provider = new Provider(null, null, null, miningItemPort::getOutputHandler, null);
        } else if (blockEntity instanceof MiningFluidOutputPortBlockEntity miningFluidPort) {
            provider = new Provider(null, null, null, null, miningFluidPort::getOutputHandler);
        } else if (blockEntity instanceof OreProcessingHubBlockEntity oreProcessingHub) {
            provider = new Provider(null, null, null, oreProcessingHub::getOutputHandler, null);
        } else if (blockEntity instanceof BiologicalProcessingHubBlockEntity processingHub) {
            // Its nine egg slots take spawn eggs from pipes and hoppers, ahead of its output slots.
            provider = new Provider(processingHub::getBigEnergyStorage, processingHub::getFluxEnergyStorage,
                    processingHub::getForgeEnergyStorage, processingHub::getItemHandler, null);
        } else if (blockEntity instanceof BiologicalHubBlockEntity biologicalHub) {
            // Unlike the processing hub above, which exposes its full item handler, this branch
            // exposes only the output handler.
            provider = new Provider(biologicalHub::getBigEnergyStorage, biologicalHub::getFluxEnergyStorage,
                    biologicalHub::getForgeEnergyStorage, biologicalHub::getOutputHandler, null);
        }
        if (provider != null) {
            event.addCapability(ID, provider);
            // Without this listener, the LazyOptionals handed out by the provider would keep
            // reporting present after the block entity's capabilities are invalidated.
            event.addListener(provider::invalidate);
        }
    }

    /**
     * Direction is ignored, so every side of the block entity sees the same five capabilities.
     */
    private static final class Provider implements ICapabilityProvider {
        /**
         * Each is empty when attach passed null for that getter, and is never reassigned.
         */
        private final LazyOptional<IBigNumberEnergyStorage> bigNumber;
        private final LazyOptional<IFNEnergyStorage> flux;
        private final LazyOptional<IEnergyStorage> forgeEnergy;
        private final LazyOptional<IItemHandler> items;
        private final LazyOptional<IFluidHandler> fluids;

        private Provider(Supplier<IBigNumberEnergyStorage> bigNumber,
                         Supplier<IFNEnergyStorage> flux,
                         Supplier<IEnergyStorage> forgeEnergy,
                         Supplier<IItemHandler> items,
                         Supplier<IFluidHandler> fluids) {
            this.bigNumber = optional(bigNumber);
            this.flux = optional(flux);
            this.forgeEnergy = optional(forgeEnergy);
            this.items = optional(items);
            this.fluids = optional(fluids);
        }

        /**
         * A null getter gives an empty optional, so getCapability reports that capability as
         * absent. Otherwise the getter is only called when a caller resolves the optional.
         */
        private static <T> LazyOptional<T> optional(Supplier<T> value) {
            return value == null ? LazyOptional.empty() : LazyOptional.of(value::get);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            // Capabilities are compared by identity, and cast() only changes the generic type, so
            // each check must return the field of the matching interface. Anything unlisted
            // returns empty.
            if (capability == DCPFluxCapabilities.BIG_NUMBER_ENERGY) return bigNumber.cast();
            if (capability == FluxCapabilities.FN_ENERGY_STORAGE) return flux.cast();
            if (capability == ForgeCapabilities.ENERGY) return forgeEnergy.cast();
            if (capability == ForgeCapabilities.ITEM_HANDLER) return items.cast();
            if (capability == ForgeCapabilities.FLUID_HANDLER) return fluids.cast();
            return LazyOptional.empty();
        }

        /**
         * Invalidates all five slots together, so code that stored any of these optionals learns
         * the block entity's capabilities are gone.
         */
        private void invalidate() {
            bigNumber.invalidate();
            flux.invalidate();
            forgeEnergy.invalidate();
            items.invalidate();
            fluids.invalidate();
        }
    }
}
