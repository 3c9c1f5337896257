/*
 * Keeps one static DysonSphereProgressSavedData and turns its state into a
 * ClientboundOpenDysonHubPacket. createHubPacket totals raw and stored energy over every sphere
 * and takes the largest cached power of any single sphere. It derives the hierarchy fields from
 * the exact wrapped total and the cosmic heart's effect layers, then passes everything, mostly as
 * display or calculation strings, to the packet constructor.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.UniverseHierarchy;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

public class ClientDysonSphere {
    /**
     * Public, mutable static shared by every caller; assigning a new instance changes what the
     * next createHubPacket reads.
     */
    public static DysonSphereProgressSavedData DYSON_SPHERE_PROGRESS =
            new DysonSphereProgressSavedData();

    public static ClientboundOpenDysonHubPacket createHubPacket() {
        // Read once into a local, so every field of one packet comes from the same instance even
        // if the static is reassigned.
        DysonSphereProgressSavedData data = DYSON_SPHERE_PROGRESS;
        AbsoluteInteger totalWrapped =
                data.getTotalWrappedExact();
        AbsoluteInteger hierarchyLayers =
                data.getCosmicHeart().getHierarchyEffectLayersExact();

        BigNumber generatedEnergy =
                new BigNumber(0L);
        BigNumber storedEnergy =
                new BigNumber(0L);
        double totalPower = 0.0;

        // Energies are summed into the fresh accumulators, but power takes the maximum. Spheres
        // with cached power 5 and 8 and raw energy 3 and 4 give totalPower 8 and generatedEnergy
        // 7. With no spheres, every total stays zero.
        for (DysonSphereStructure sphere : data.getSpheres().values()) {
            generatedEnergy.addEnergy(sphere.getRawEnergy());
            storedEnergy.addEnergy(sphere.getStoredEnergy());
            totalPower = Math.max(
                    totalPower,
                    sphere.getCachedTotalPowerFE());
        }

        // Arguments are positional and must match the packet constructor's order. Each energy
        // total is sent twice, once compact for display and once as a storage calculation.
        return new ClientboundOpenDysonHubPacket(
                data.getCurrentStarData().serializeToString(),
                totalPower,
                data.getTotalWrapped(),
                totalWrapped.toCalculationString(),
                UniverseHierarchy.getUnlockedLevel(
                        totalWrapped).name(),
                NumberUtils.getDisplayAbsoluteInteger(
                        UniverseHierarchy.effectiveBatchSize(
                                totalWrapped,
                                hierarchyLayers)),
                NumberUtils.getDisplayAbsoluteInteger(
                        UniverseHierarchy.nextBatchThreshold(
                                totalWrapped)),
                UniverseHierarchy.isBatchSizeCapped(
                        totalWrapped,
                        hierarchyLayers),
                data.isUniverseAwakened(),
                data.getMaximumDarkMatterResonanceExact()
                        .toCalculationString(),
                data.getCosmicHeart().isActive(),
                data.getCosmicHeart().getProgress()
                        .doubleValue(),
                data.isCosmicHeartComplete(),
                data.getCosmicHeart()
                        .getBatchCountDisplay(),
                NumberUtils.getDisplayAbsoluteInteger(
                        data.getQueuedCosmicHeartsExact()),
                data.getCosmicHeart()
                        .getBeamProgressDisplay(),
                data.getCosmicHeart()
                        .getSolarPanelProgressDisplay(),
                NumberUtils.getCompactBigNumber(
                        generatedEnergy),
                NumberUtils.getCompactBigNumber(
                        storedEnergy),
                NumberUtils
                        .getCompactBigNumberStorageCalculation(
                                generatedEnergy),
                NumberUtils
                        .getCompactBigNumberStorageCalculation(
                                storedEnergy));
    }
}
