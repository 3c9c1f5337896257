/*
 * Tracks each Dyson sphere's celestial progress and settles it turn by turn, keeping that progress
 * as NBT extension data on the sphere. Every entry point first runs prepareSphere, which builds
 * version-2 state from the sphere's current beams and sails. settle then draws materials from the
 * sphere's stock and completes wraps, either directly or through a CosmicHeart that can take over
 * one sphere at a time. Each outcome is written to a separate settlement record that settlement()
 * reads back. OUTPUT_MULTIPLIERS is filled during generation events and read by generatedPower.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.api.DysonSphereGenerationEvent;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.world.DysonAddonSphereData;

import java.math.BigInteger;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class CelestialLifecycle {

    public static final String EXTENSION_KEY = "dysoncubeproject_celestial";
    private static final String SETTLEMENT_KEY = "dysoncubeproject_settlement";

    // Output multipliers above one, keyed weakly so unloaded spheres are dropped.
    private static final Map<DysonSphereStructure, BigNumber> OUTPUT_MULTIPLIERS = new WeakHashMap<>();

    private CelestialLifecycle() {
    }

    public static boolean beforeSphereGeneration(DysonSphereGenerationEvent event) {
        // Does nothing without progress data, or when the event's world has field_72995_K set.
        if (event == null || event.progress == null || (event.world != null && event.world.field_72995_K)) {
            return false;
        }
        // A one-element array, because the lambda cannot assign to a captured local.
        boolean[] changed = new boolean[1];
        // With no world the multiplier is 1, so every sphere is removed from OUTPUT_MULTIPLIERS
        // below.
        BigNumber multiplier = event.world == null ? BigNumber.valueOf(1) : CosmicHeart.get(event.world).outputMultiplier();
        event.progress.forEachSphere((id, sphere) -> {
            changed[0] |= prepareSphere(sphere);
            // Only multipliers above one are stored; generatedPower falls back to 1 for absent
            // spheres.
            if (multiplier.compareTo(BigNumber.valueOf(1)) > 0)
                OUTPUT_MULTIPLIERS.put(sphere, multiplier);
            else OUTPUT_MULTIPLIERS.remove(sphere);
        });
        return changed[0];
    }

    public static boolean prepareSphere(DysonSphereStructure sphere) {
        if (sphere == null) return false;
        boolean hadState = sphere.hasExtension(EXTENSION_KEY);
        // A version of 2 or more means the sphere was already prepared, so nothing changes and
        // false is returned.
        if (hadState && sphere.getExtensionData(EXTENSION_KEY).func_74762_e("version") >= 2) return false;
        CelestialProgress state = readSphere(sphere);
        // Counts already built on the sphere become installed materials before the state is saved
        // with version 2.
        importProjection(sphere, state);
        persist(sphere, state);
        return true;
    }

    /**
     * Settles without a heart or a separate qi random.
     */
    public static boolean settle(DysonSphereProgressSavedData data, String sphereId, Random random) {
        return settle(data, sphereId, random, null);
    }

    public static boolean settle(DysonSphereProgressSavedData data, String sphereId, Random random,
                                 CosmicHeart heart) {
        return settle(data, sphereId, random, heart, null);
    }

    public static boolean settle(DysonSphereProgressSavedData data, String sphereId, Random random,
                                 CosmicHeart heart, Random onlineOwnerQiRandom) {
        DysonSphereStructure sphere = data.getSphere(sphereId);
        // A missing sphere or a null random skips settlement entirely, and the sphere is not
        // prepared.
        if (sphere == null || random == null) return false;
        boolean initialized = prepareSphere(sphere);
        CelestialProgress state = readSphere(sphere);
        if (state.isAnnihilation()) {
            // Annihilated spheres lose their settlement record (state 0 deletes it), and data is
            // only marked dirty if something really changed.
            if (recordSettlement(sphere, 0, BigInteger.ZERO) || initialized) data.markProgressDirty();
            return false;
        }

        DysonAddonSphereData stock = DysonAddonSphereData.fromSphere(sphere);
        if (heart != null) {
            // The heart path marks dirty for its own changes, so the preparation flag is reported
            // here.
            if (initialized) data.markProgressDirty();
            return settleHeartAndStars(data, sphereId, sphere, state, stock, heart, random, onlineOwnerQiRandom);
        }
        // Without a heart at most one wrap is tried: state 3 records one completed wrap, state 2
        // records none.
        boolean built = stock.settleInto(state);
        BigInteger previous = state.getTotalWrapped();
        boolean wrapped = state.completeWrap(random);
        boolean changed = recordSettlement(sphere, wrapped ? 3 : 2, wrapped ? BigInteger.ONE : BigInteger.ZERO);
        // Qi is granted from the total before the wrap, so it sees the growth of this settlement
        // only.
        if (wrapped) PrimordialQiSettlement.apply(state, previous, onlineOwnerQiRandom);
        if (built) stock.saveInto(sphere);
        if (built || wrapped) persist(sphere, state);
        if (initialized || changed || built || wrapped) data.markProgressDirty();
        return wrapped;
    }

    private static boolean settleHeartAndStars(DysonSphereProgressSavedData data, String id,
                                               DysonSphereStructure sphere, CelestialProgress star,
                                               DysonAddonSphereData stock, CosmicHeart heart,
                                               Random random, Random onlineOwnerQiRandom) {
        // A heart already queued on this sphere may start at once, in which case this settlement
        // ends there with state 4.
        boolean forced = star.queueForcedHeart();
        if (startQueued(id, star, heart)) {
            recordSettlement(sphere, 4, BigInteger.ZERO);
            persist(sphere, star);
            data.markProgressDirty();
            return false;
        }

        if (heart.active()) {
            if (recordSettlement(sphere, 4, BigInteger.ZERO)) data.markProgressDirty();
            // While a heart is active, all other spheres only record state 4 and never build.
            if (!id.equals(heart.sphereId())) return false;
            if (stock.settleInto(heart)) {
                stock.saveInto(sphere);
                if (heart.complete()) {
                    BigInteger previous = star.getTotalWrapped();
                    // A finished heart advances the star by the heart's batch, and the wraps
                    // gained become the recorded completed count.
                    star.advance(heart.batch(), random);
                    recordSettlement(sphere, 4, star.getTotalWrapped().subtract(previous));
                    PrimordialQiSettlement.apply(star, previous, onlineOwnerQiRandom);
                    persist(sphere, star);
                }
                data.markProgressDirty();
            }
            return heart.complete();
        }

        boolean built = stock.settleInto(star);
        BigInteger previous = star.getTotalWrapped();
        // No wrap completed: materials used and any forced heart are still saved before returning.
        if (!star.completeWrap(random)) {
            boolean changed = recordSettlement(sphere, 2, BigInteger.ZERO);
            if (built) stock.saveInto(sphere);
            if (built || forced) persist(sphere, star);
            if (changed || built || forced) data.markProgressDirty();
            return false;
        }
        // A forced heart queued by this wrap takes over right away, skipping the batch loop.
        if (star.queueForcedHeart() && startQueued(id, star, heart)) {
            recordSettlement(sphere, 4, star.getTotalWrapped().subtract(previous));
            stock.saveInto(sphere);
            PrimordialQiSettlement.apply(star, previous, onlineOwnerQiRandom);
            persist(sphere, star);
            data.markProgressDirty();
            return true;
        }

        star.queueHearts(heart.sampleHits(previous, BigInteger.ONE, random));
        // One wrap has already been done, so the budget is the capacity for the starting total
        // minus one.
        BigInteger budget = CelestialSettlementMath.capacity(previous, heart.applied(
                CosmicHeart.Rule.LAYER_UNLOCK_THRESHOLD_HALVE)).subtract(BigInteger.ONE);
        // Spend the remaining budget: single wraps at critical points, averaged batches otherwise.
        while (budget.signum() > 0) {
            BigInteger wrapped = star.getTotalWrapped();
            // Critical totals are never batched; a failed single wrap there ends the loop.
            if (CelestialSettlementMath.critical(wrapped)) {
                stock.settleInto(star);
                if (star.completeWrap(random)) {
                    budget = budget.subtract(BigInteger.ONE);
                    continue;
                }
                break;
            }
            // Running out of either reserve ends the loop before costs are computed.
            if (stock.getBeamReserve().isZero() || stock.getSolarPanelReserve().isZero()) break;
            BigInteger[] expectedCosts = CelestialSettlementMath.costs(
                    wrapped, star.baseSails(), star.beamRatio());
            // The batch is limited by both reserves and by stopAtBoundary, so a batch is not meant
            // to cross the next critical total.
            BigInteger affordable = stock.affordableBatch(expectedCosts[0], expectedCosts[1],
                    CelestialSettlementMath.stopAtBoundary(wrapped, budget));
            if (affordable.signum() == 0) break;
            // Heart hits are sampled for the same batch size that is then paid for and completed.
            star.queueHearts(heart.sampleHits(wrapped, affordable, random));
            stock.payForBatch(expectedCosts[0], expectedCosts[1], affordable);
            star.completeAverageBatch(affordable, random);
            budget = budget.subtract(affordable);
        }
        // Hearts queued during the loop may start now, which changes the recorded state from 3 to
        // 4.
        boolean redirected = startQueued(id, star, heart);
        recordSettlement(sphere, redirected ? 4 : 3, star.getTotalWrapped().subtract(previous));
        stock.saveInto(sphere);
        PrimordialQiSettlement.apply(star, previous, onlineOwnerQiRandom);
        persist(sphere, star);
        data.markProgressDirty();
        return true;
    }

    private static boolean startQueued(String id, CelestialProgress star, CosmicHeart heart) {
        // On success the queued hearts belong to the heart, so the star's list is cleared to stop
        // them starting again.
        if (!heart.activate(id, star.getRequiredBeams(), star.getRequiredSails(), star.pendingHearts()))
            return false;
        star.clearPendingHearts();
        return true;
    }

    /**
     * Reads the last record; a missing tag, an empty completed array or a state outside 2 to 4 all
     * read as IDLE.
     */
    static SettlementResult settlement(DysonSphereStructure sphere) {
        if (sphere == null || !sphere.hasExtension(SETTLEMENT_KEY)) return SettlementResult.IDLE;
        NBTTagCompound tag = sphere.getExtensionData(SETTLEMENT_KEY);
        int state = tag.func_74762_e("state");
        byte[] bytes = tag.func_74770_j("completed");
        if (bytes.length == 0 || state < 2 || state > 4) return SettlementResult.IDLE;
        // Negative stored counts are clamped to zero.
        return new SettlementResult(state, new BigInteger(bytes).max(BigInteger.ZERO));
    }

    /**
     * Returns whether the stored record changed, so callers mark data dirty only when needed.
     */
    private static boolean recordSettlement(DysonSphereStructure sphere, int state, BigInteger completed) {
        if (state == 0) {
            if (!sphere.hasExtension(SETTLEMENT_KEY)) return false;
            sphere.removeExtensionData(SETTLEMENT_KEY);
            return true;
        }
        SettlementResult previous = settlement(sphere);
        // An identical state and count is not rewritten.
        if (previous.state == state && previous.completed.equals(completed)) return false;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("state", state);
        tag.func_74773_a("completed", completed.toByteArray());
        sphere.setExtensionData(SETTLEMENT_KEY, tag);
        return true;
    }

    static final class SettlementResult {
        private static final SettlementResult IDLE = new SettlementResult(0, BigInteger.ZERO);
        final int state;
        final BigInteger completed;
        final BigInteger capacity;
        private SettlementResult(int state, BigInteger completed) {
            this.state = state;
            this.completed = completed;
            // State 2 reports a capacity of one; states 3 and 4 report the completed count, so
            // state 3 with 5 completed gives capacity 5.
            this.capacity = state == 2 ? BigInteger.ONE : completed;
        }
    }

    /**
     * Sends launches to the heart's sphere while a heart is active elsewhere, moving the
     * configured sphere's stock there first.
     */
    public static String redirectLauncher(DysonSphereProgressSavedData data, CosmicHeart heart,
                                          String configuredId) {
        if (!heart.active() || configuredId.equals(heart.sphereId())) return configuredId;
        DysonSphereStructure configured = data.getSphere(configuredId);
        DysonSphereStructure target = data.getSphere(heart.sphereId());
        // If either sphere is missing or the configured one is annihilated, the launch stays where
        // it was configured.
        if (configured == null || target == null || readSphere(configured).isAnnihilation())
            return configuredId;
        DysonAddonSphereData source = DysonAddonSphereData.fromSphere(configured);
        DysonAddonSphereData destination = DysonAddonSphereData.fromSphere(target);
        if (source.transferTo(destination)) {
            source.saveInto(configured);
            destination.saveInto(target);
            data.markProgressDirty();
        }
        // The heart's sphere is returned even when transferTo moved nothing.
        return heart.sphereId();
    }

    private static void importProjection(DysonSphereStructure sphere, CelestialProgress state) {
        // Negative counts read as zero, and only the surplus over tracked counts is installed:
        // sphere beams 10 with 7 tracked installs 3, while 5 beams install 0.
        BigInteger currentBeams = BigInteger.valueOf(Math.max(0, sphere.getBeams()));
        BigInteger currentSails = BigInteger.valueOf(Math.max(0, sphere.getSolarPanels()));
        state.installMaterials(
                currentBeams.subtract(state.getBeams()).max(BigInteger.ZERO),
                currentSails.subtract(state.getSails()).max(BigInteger.ZERO));
    }

    /**
     * Writes the state under version 2, which stops prepareSphere from running again, and mirrors
     * the counts into the sphere's projection.
     */
    public static void persist(DysonSphereStructure sphere, CelestialProgress state) {
        NBTTagCompound encoded = state.writeToNBT();
        encoded.func_74768_a("version", 2);
        sphere.setExtensionData(EXTENSION_KEY, encoded);
        sphere.setStructureProjection(project(state.getBeams()), project(state.getSails()));
    }

    private static int project(BigInteger count) {
        // Counts above the int range are capped, so 3000000000 projects as 2147483647.
        return count.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValueExact();
    }

    public static BigNumber generatedPower(DysonSphereStructure sphere) {
        // Null means the sphere has no celestial state yet.
        if (sphere == null || !sphere.hasExtension(EXTENSION_KEY)) return null;
        CelestialProgress star = readSphere(sphere);
        return star.generation(star.primordialQiMultiplier(),
                OUTPUT_MULTIPLIERS.getOrDefault(sphere, BigNumber.valueOf(1)));
    }

    public static CelestialProgress readSphere(DysonSphereStructure sphere) {
        if (sphere.hasExtension(EXTENSION_KEY))
            return CelestialProgress.readFromNBT(sphere.getExtensionData(EXTENSION_KEY));
        // Spheres without saved state start from the Config limits, ratio and power per sail.
        return new CelestialProgress(Config.maxSolarPanels, Config.beamToSolarPanelRatio, Config.powerPerSail);
    }
}
