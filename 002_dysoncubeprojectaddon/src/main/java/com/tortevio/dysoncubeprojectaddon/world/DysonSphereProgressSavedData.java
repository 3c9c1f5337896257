package com.tortevio.dysoncubeprojectaddon.world;

import com.tortevio.dysoncubeprojectaddon.overhaul.CelestialRules;
import com.tortevio.dysoncubeprojectaddon.overhaul.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.overhaul.PrimordialQi;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;
import com.tortevio.dysoncubeprojectaddon.overhaul.UniverseHierarchy;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingEnergyTransactions;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingInputTransactions;
import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's Dyson progress, kept with the overworld: every sphere by id (a player's sphere uses
 * the player's UUID string), the star being wrapped with the beams and sails built into it so far,
 * the universe counters and the Cosmic Heart. Clients hold an unsaved copy (see clientCopy).
 */
public class DysonSphereProgressSavedData extends SavedData {
    public static final String NAME = "dysoncubeproject_progress";

    private final Map<String, DysonSphereStructure> spheres = new TreeMap<>();
    private StarData currentStar = StarData.SUN;
    private BigInteger starBeams = BigInteger.ZERO;
    private BigInteger starSails = BigInteger.ZERO;
    private BigInteger totalWrapped = BigInteger.ZERO;
    private BigInteger maximumDarkMatterResonance = BigInteger.ZERO;
    private BigInteger queuedCosmicHearts = BigInteger.ZERO;
    private boolean universeAwakened;
    private final CosmicHeart cosmicHeart = new CosmicHeart();

    public DysonSphereProgressSavedData() {
    }

    /** The server's instance, made on first use; null without a server (a client level). */
    public static DysonSphereProgressSavedData get(Level level) {
        ServerLevel overworld = overworld(level);
        return overworld == null ? null : overworld.m_8895_().m_164861_(
                DysonSphereProgressSavedData::load, DysonSphereProgressSavedData::new, NAME);
    }

    /** The server's instance only when one was made or saved before; never creates one. */
    public static DysonSphereProgressSavedData getExisting(Level level) {
        ServerLevel overworld = overworld(level);
        return overworld == null ? null
                : overworld.m_8895_().m_164858_(DysonSphereProgressSavedData::load, NAME);
    }

    private static ServerLevel overworld(Level level) {
        if (level == null || level.m_7654_() == null) return null;
        return level.m_7654_().m_129880_(Level.f_46428_);
    }

    public Map<String, DysonSphereStructure> getSpheres() {
        return Collections.unmodifiableMap(spheres);
    }

    /** null when there is no such sphere. */
    public DysonSphereStructure getSphere(String id) {
        return id == null ? null : spheres.get(id);
    }

    public StarData getCurrentStarData() {
        return currentStar;
    }

    /** Wrapped stars, saturated at Long.MAX_VALUE. */
    public long getTotalWrapped() {
        return totalWrapped.bitLength() < 64 ? totalWrapped.longValue() : Long.MAX_VALUE;
    }

    public AbsoluteInteger getTotalWrappedExact() {
        return exact(totalWrapped);
    }

    public AbsoluteInteger getMaximumDarkMatterResonanceExact() {
        return exact(maximumDarkMatterResonance);
    }

    public AbsoluteInteger getQueuedCosmicHeartsExact() {
        return exact(queuedCosmicHearts);
    }

    public boolean isUniverseAwakened() {
        return universeAwakened;
    }

    public CosmicHeart getCosmicHeart() {
        return cosmicHeart;
    }

    public boolean isCosmicHeartComplete() {
        return cosmicHeart.isComplete();
    }

    /**
     * One Dyson tick: every sphere generates from its sails. Returns the number of spheres handled,
     * which the performance log reports.
     */
    public int tick() {
        boolean changed = false;
        for (DysonSphereStructure sphere : spheres.values()) changed |= sphere.generate();
        if (changed) m_77762_();
        return spheres.size();
    }

    /**
     * Adds launched beams and sails to a sphere's stock, making the sphere on its first launch.
     * False, with nothing changed, without an id, for a negative count or for nothing at all.
     */
    public boolean launch(String sphereId, long beams, long sails) {
        if (sphereId == null || sphereId.isEmpty() || beams < 0 || sails < 0 || beams == 0 && sails == 0) {
            return false;
        }
        spheres.computeIfAbsent(sphereId, id -> new DysonSphereStructure()).addStock(beams, sails);
        m_77762_();
        return true;
    }

    /**
     * Settles a sphere's stock. While a Cosmic Heart batch is active, the stock feeds it, and the
     * batch's completion wraps as many stars as it holds hearts. Otherwise the stock builds into the
     * current star: beams first, then sails as far as the star's beams carry them, never past what
     * the star needs; the rest waits in the stock. A finished star is wrapped, the next one rolled,
     * and the stock goes on into it, up to the hierarchy's batch size of wraps per settlement; the
     * hearts these wraps win are queued and start as a batch once no batch is under way. With the
     * owner's random (the owner is online) the wraps may bring the sphere Primordial Qi. Returns the
     * number of stars wrapped.
     */
    public BigInteger settle(String sphereId, Random random, Random ownerRandom) {
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere == null || random == null) return BigInteger.ZERO;
        BigInteger before = totalWrapped;
        startQueuedHearts();
        if (cosmicHeart.isActive()) {
            BigInteger[] need = cosmicHeart.remaining();
            BigInteger[] taken = sphere.takeStock(need[0], need[1]);
            cosmicHeart.accept(taken[0], taken[1]);
            if (cosmicHeart.isComplete()) {
                advance(new BigInteger(cosmicHeart.getBatchCountExact().toCalculationString()), random);
            }
            m_77762_();
        } else {
            buildStars(sphere, random);
            startQueuedHearts();
        }
        sphere.recordPrimordialQi(PrimordialQi.gained(before, totalWrapped, ownerRandom));
        return totalWrapped.subtract(before);
    }

    /** The star loop of settle. */
    private void buildStars(DysonSphereStructure sphere, Random random) {
        BigInteger budget = new BigInteger(UniverseHierarchy.effectiveBatchSize(getTotalWrappedExact(),
                cosmicHeart.getHierarchyEffectLayersExact()).toCalculationString());
        BigInteger wrapped = BigInteger.ZERO;
        while (wrapped.compareTo(budget) < 0) {
            BigInteger requiredSails = CelestialRules.requiredSails(currentStar, DysonSphereStructure.BASE_SAILS);
            BigInteger requiredBeams = CelestialRules.requiredBeams(currentStar, DysonSphereStructure.BASE_SAILS,
                    DysonSphereStructure.SAILS_PER_BEAM);
            BigInteger beams = sphere.takeStock(requiredBeams.subtract(starBeams), BigInteger.ZERO)[0];
            BigInteger carried = starBeams.add(beams).multiply(BigInteger.valueOf(DysonSphereStructure.SAILS_PER_BEAM))
                    .min(requiredSails);
            BigInteger sails = sphere.takeStock(BigInteger.ZERO, carried.subtract(starSails))[1];
            if (beams.signum() > 0 || sails.signum() > 0) {
                starBeams = starBeams.add(beams);
                starSails = starSails.add(sails);
                sphere.build(beams, sails);
                m_77762_();
            }
            if (starBeams.compareTo(requiredBeams) < 0 || starSails.compareTo(requiredSails) < 0) break;
            queuedCosmicHearts = queuedCosmicHearts.add(cosmicHeart.sampleHits(totalWrapped, BigInteger.ONE, random));
            advance(BigInteger.ONE, random);
            wrapped = wrapped.add(BigInteger.ONE);
        }
    }

    /** Queued hearts start as one batch, needing the current star's beams and sails, once the heart is idle. */
    private void startQueuedHearts() {
        if (queuedCosmicHearts.signum() > 0 && cosmicHeart.activate(CelestialRules.requiredBeams(currentStar,
                        DysonSphereStructure.BASE_SAILS, DysonSphereStructure.SAILS_PER_BEAM),
                CelestialRules.requiredSails(currentStar, DysonSphereStructure.BASE_SAILS), queuedCosmicHearts)) {
            queuedCosmicHearts = BigInteger.ZERO;
            m_77762_();
        }
    }

    /**
     * Wraps the current star and {@code count - 1} more: the count grows, the next star is rolled
     * with the new count, and a finished dark matter star adds one resonance.
     */
    private void advance(BigInteger count, Random random) {
        StarData finished = currentStar;
        totalWrapped = totalWrapped.add(count);
        currentStar = CelestialRules.roll(totalWrapped, random);
        if ("DARK_MATTER".equals(finished.type())) {
            maximumDarkMatterResonance = maximumDarkMatterResonance.add(BigInteger.ONE);
        }
        starBeams = BigInteger.ZERO;
        starSails = BigInteger.ZERO;
        m_77762_();
    }

    /**
     * Settles a complete Cosmic Heart batch with a reward vector, when it is still the batch of
     * {@code revision}: the claims join the heart's applied counts, and each claimed
     * TOTAL_WRAPPED_PLUS_1M adds a million wrapped stars. False when refused.
     */
    public boolean settleCosmicHeart(long revision, AbsoluteInteger[] plan) {
        if (revision != cosmicHeart.getRevision()) return false;
        BigInteger[] claimed = cosmicHeart.settle(plan);
        if (claimed == null) return false;
        totalWrapped = totalWrapped.add(claimed[CosmicHeart.Rule.TOTAL_WRAPPED_PLUS_1M.ordinal()]
                .multiply(BigInteger.valueOf(1_000_000L)));
        m_77762_();
        return true;
    }

    /** Takes a sphere's pending Primordial Qi choice (see DysonSphereStructure); false when there is none. */
    public boolean acceptPrimordialQiChoice(String sphereId) {
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere == null || !sphere.acceptPrimordialQiChoice()) return false;
        m_77762_();
        return true;
    }

    /**
     * Moves the sphere's whole stored balance into a ray receiver's buffer (the buffer takes an
     * amount whole or not at all). Nothing happens for an unknown sphere.
     */
    public void chargeRayReceiver(String sphereId, BigNumberEnergyBuffer buffer) {
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere == null || sphere.storedEnergyRef().signum() <= 0) return;
        BigNumberEnergyBuffer.transfer(null, buffer::receive, sphere::storedEnergyRef,
                sphere::replaceStoredEnergy, moved -> m_77762_());
    }

    /** The sphere's processing energy account, or null when there is no such sphere. */
    public UUID processingEnergyAccountId(String sphereId) {
        DysonSphereStructure sphere = getSphere(sphereId);
        return sphere == null ? null : sphere.processingEnergy().identity();
    }

    /** The sphere's stored FE, zero for an unknown sphere. */
    public BigNumber getStoredEnergy(String sphereId) {
        DysonSphereStructure sphere = getSphere(sphereId);
        return sphere == null ? new BigNumber(0L) : sphere.getStoredEnergy();
    }

    public OreProcessingInputTransactions.Receipt processingEnergyReceipt(String sphereId, UUID account,
                                                                         UUID transaction) {
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere == null || account == null || !account.equals(sphere.processingEnergy().identity())) return null;
        return sphere.processingEnergy().receipt(transaction);
    }

    /**
     * Debits, refunds or completes one processing transaction against the sphere's balance,
     * exactly once per transaction id. False when refused.
     */
    public boolean applyProcessingEnergy(String sphereId, UUID account, UUID transaction, BigNumber amount,
                                         OreProcessingInputTransactions.Action action) {
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere == null) return false;
        OreProcessingEnergyTransactions.Result result = sphere.processingEnergy()
                .apply(sphere.getStoredEnergy(), account, transaction, amount, action);
        if (!result.accepted()) return false;
        if (result.changed()) {
            sphere.replaceStoredEnergy(result.remaining());
            m_77762_();
        }
        return true;
    }

    /** Keeps (or lets go of) a transaction's receipt so trimming cannot drop it. */
    public boolean retainProcessingEnergy(String sphereId, UUID account, UUID transaction, boolean keep) {
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere == null || !sphere.processingEnergy().retain(account, transaction, keep)) return false;
        m_77762_();
        return true;
    }

    public static DysonSphereProgressSavedData load(CompoundTag tag) {
        DysonSphereProgressSavedData data = new DysonSphereProgressSavedData();
        CompoundTag saved = tag.m_128469_("spheres");
        for (String id : saved.m_128431_()) {
            DysonSphereStructure sphere = new DysonSphereStructure();
            sphere.load(saved.m_128469_(id));
            data.spheres.put(id, sphere);
        }
        StarData star = StarData.deserializeFromString(tag.m_128461_("currentStar"));
        data.currentStar = star == null ? StarData.SUN : star;
        data.starBeams = readCount(tag, "starBeams");
        data.starSails = readCount(tag, "starSails");
        data.totalWrapped = readCount(tag, "totalWrapped");
        data.maximumDarkMatterResonance = readCount(tag, "maximumDarkMatterResonance");
        data.queuedCosmicHearts = readCount(tag, "queuedCosmicHearts");
        data.universeAwakened = tag.m_128471_("universeAwakened");
        data.cosmicHeart.load(tag.m_128469_("cosmicHeart"));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag saved = new CompoundTag();
        spheres.forEach((id, sphere) -> saved.m_128365_(id, sphere.save()));
        tag.m_128365_("spheres", saved);
        return writeProgress(tag);
    }

    /**
     * The progress as one hub shows it, for a client's copy (read back with load): the universe's
     * counters, the heart and that one sphere with its last generation, without the journals.
     */
    public CompoundTag clientCopy(String sphereId) {
        CompoundTag shown = new CompoundTag();
        DysonSphereStructure sphere = getSphere(sphereId);
        if (sphere != null) shown.m_128365_(sphereId, sphere.clientView());
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("spheres", shown);
        return writeProgress(tag);
    }

    private CompoundTag writeProgress(CompoundTag tag) {
        tag.m_128359_("currentStar", currentStar.serializeToString());
        tag.m_128359_("starBeams", starBeams.toString());
        tag.m_128359_("starSails", starSails.toString());
        tag.m_128359_("totalWrapped", totalWrapped.toString());
        tag.m_128359_("maximumDarkMatterResonance", maximumDarkMatterResonance.toString());
        tag.m_128359_("queuedCosmicHearts", queuedCosmicHearts.toString());
        tag.m_128379_("universeAwakened", universeAwakened);
        tag.m_128365_("cosmicHeart", cosmicHeart.save());
        return tag;
    }

    private static AbsoluteInteger exact(BigInteger value) {
        return AbsoluteInteger.parse(value.toString());
    }

    /** Counts are decimal text; a missing or unreadable one reads as zero. */
    private static BigInteger readCount(CompoundTag tag, String key) {
        try {
            return new BigInteger(tag.m_128461_(key)).max(BigInteger.ZERO);
        } catch (NumberFormatException missing) {
            return BigInteger.ZERO;
        }
    }
}
