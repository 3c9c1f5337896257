package com.tortevio.dysoncubeprojectaddon.world;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingEnergyTransactions;
import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * One Dyson sphere: its built beams and solar sails, the launched beams and sails not built in yet,
 * its Primordial Qi, the FE it generated in the last Dyson tick, its stored FE, and the journal of
 * the processing energy hubs draw from it. Everything is saved with the progress data, which marks
 * itself dirty after a change.
 */
public class DysonSphereStructure {
    /** FE each solar sail generates per Dyson tick (the base mod's plain per-sail rate). */
    public static final long POWER_PER_SAIL = 10L;
    /** Solar sails a star of the Sun's radius needs (the base mod's plain sphere size). */
    public static final long BASE_SAILS = 1000L;
    /** Solar sails one beam carries (the base mod's plain ratio). */
    public static final int SAILS_PER_BEAM = 8;

    private long beams;
    private long solarPanels;
    private BigInteger beamStock = BigInteger.ZERO;
    private BigInteger sailStock = BigInteger.ZERO;
    private BigInteger primordialQi = BigInteger.ZERO;
    /** A choice is offered once the Qi reaches this: first 10, then ten times the Qi it was taken at. */
    private BigInteger nextQiChoice = BigInteger.TEN;
    private boolean qiChoicePending;
    private BigNumber storedEnergy = new BigNumber(0L);
    private BigNumber rawEnergy = new BigNumber(0L);
    private double cachedTotalPowerFE;
    private OreProcessingEnergyTransactions processingEnergy = new OreProcessingEnergyTransactions();

    /** FE generated in the last Dyson tick (a copy). */
    public BigNumber getRawEnergy() {
        return rawEnergy.deepCopy();
    }

    /** FE waiting to be drawn (a copy). */
    public BigNumber getStoredEnergy() {
        return storedEnergy.deepCopy();
    }

    /** The last generation as a double, for the power figure of the hub screen. */
    public double getCachedTotalPowerFE() {
        return cachedTotalPowerFE;
    }

    /**
     * Takes up to {@code maximum} FE; only an amount that subtracts exactly from the balance is
     * taken, so nothing is lost to rounding. Returns what was (or would be) taken.
     */
    public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
        if (maximum == null || maximum.signum() <= 0) return new BigNumber(0L);
        BigNumber taken = BigNumberEnergyBuffer.quoteDebit(storedEnergy, maximum);
        if (!simulate && taken.signum() > 0) storedEnergy = storedEnergy.deepCopy().subtract(taken.deepCopy());
        return taken;
    }

    /** Gives back FE that was drawn but not delivered. */
    public void refundEnergy(BigNumber amount) {
        if (amount != null && amount.signum() > 0) storedEnergy = storedEnergy.deepCopy().add(amount.deepCopy());
    }

    /** Launched beams and sails wait in the stock until a star takes them. */
    void addStock(long launchedBeams, long launchedSails) {
        beamStock = beamStock.add(BigInteger.valueOf(launchedBeams));
        sailStock = sailStock.add(BigInteger.valueOf(launchedSails));
    }

    /** Takes up to the given counts from the stock; returns {beams, sails} taken. */
    BigInteger[] takeStock(BigInteger maxBeams, BigInteger maxSails) {
        BigInteger takenBeams = beamStock.min(maxBeams.max(BigInteger.ZERO));
        BigInteger takenSails = sailStock.min(maxSails.max(BigInteger.ZERO));
        beamStock = beamStock.subtract(takenBeams);
        sailStock = sailStock.subtract(takenSails);
        return new BigInteger[]{takenBeams, takenSails};
    }

    /** Built beams and sails generate from now on (counts saturate at Long.MAX_VALUE). */
    void build(BigInteger builtBeams, BigInteger builtSails) {
        beams = saturated(BigInteger.valueOf(beams).add(builtBeams));
        solarPanels = saturated(BigInteger.valueOf(solarPanels).add(builtSails));
    }

    private static long saturated(BigInteger count) {
        return count.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    public BigInteger getPrimordialQi() {
        return primordialQi;
    }

    public boolean hasPrimordialQiChoicePending() {
        return qiChoicePending;
    }

    /** Adds Qi; reaching the next choice's count makes a choice pending. */
    void recordPrimordialQi(BigInteger gained) {
        if (gained.signum() <= 0) return;
        primordialQi = primordialQi.add(gained);
        if (primordialQi.compareTo(nextQiChoice) >= 0) qiChoicePending = true;
    }

    /**
     * Takes the pending choice: the next one waits for ten times the Qi now, and the choice adds
     * one Qi (at 10 the next choice comes at 100, and the Qi becomes 11). False when none is pending.
     */
    boolean acceptPrimordialQiChoice() {
        if (!qiChoicePending) return false;
        qiChoicePending = false;
        nextQiChoice = primordialQi.multiply(BigInteger.TEN);
        recordPrimordialQi(BigInteger.ONE);
        return true;
    }

    /** One Dyson tick: every sail adds its FE to the balance. True when anything was generated. */
    boolean generate() {
        rawEnergy = BigNumber.valueOf(solarPanels).multiplySmallInteger(POWER_PER_SAIL);
        cachedTotalPowerFE = (double) solarPanels * POWER_PER_SAIL;
        if (rawEnergy.signum() <= 0) return false;
        storedEnergy = storedEnergy.deepCopy().add(rawEnergy.deepCopy());
        return true;
    }

    /** The balance as the sphere source of ore processing uses it. */
    BigNumber storedEnergyRef() {
        return storedEnergy;
    }

    void replaceStoredEnergy(BigNumber energy) {
        storedEnergy = energy;
    }

    OreProcessingEnergyTransactions processingEnergy() {
        return processingEnergy;
    }

    void load(CompoundTag tag) {
        beams = Math.max(0L, tag.m_128454_("beams"));
        solarPanels = Math.max(0L, tag.m_128454_("solarPanels"));
        storedEnergy = tag.m_128425_("storedEnergy", Tag.TAG_COMPOUND)
                ? BigNumber.fromTag(tag.m_128469_("storedEnergy")) : new BigNumber(0L);
        if (storedEnergy.signum() < 0) storedEnergy = new BigNumber(0L);
        beamStock = readCount(tag, "beamStock");
        sailStock = readCount(tag, "sailStock");
        primordialQi = readCount(tag, "primordialQi");
        nextQiChoice = readCount(tag, "nextQiChoice").max(BigInteger.TEN);
        qiChoicePending = tag.m_128471_("qiChoicePending");
        // Only a client copy (clientView) carries the last generation; a save starts from zero.
        rawEnergy = tag.m_128425_("rawEnergy", Tag.TAG_COMPOUND) ? BigNumber.fromTag(tag.m_128469_("rawEnergy")) : new BigNumber(0L);
        cachedTotalPowerFE = tag.m_128441_("power") ? Double.parseDouble(tag.m_128461_("power")) : 0.0D;
        processingEnergy = OreProcessingEnergyTransactions.read(tag);
    }

    /** Counts are decimal text; a missing or unreadable one reads as zero. */
    private static BigInteger readCount(CompoundTag tag, String key) {
        try {
            return new BigInteger(tag.m_128461_(key)).max(BigInteger.ZERO);
        } catch (NumberFormatException missing) {
            return BigInteger.ZERO;
        }
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("beams", beams);
        tag.m_128356_("solarPanels", solarPanels);
        tag.m_128365_("storedEnergy", storedEnergy.toTag());
        tag.m_128359_("beamStock", beamStock.toString());
        tag.m_128359_("sailStock", sailStock.toString());
        tag.m_128359_("primordialQi", primordialQi.toString());
        tag.m_128359_("nextQiChoice", nextQiChoice.toString());
        tag.m_128379_("qiChoicePending", qiChoicePending);
        processingEnergy.write(tag);
        return tag;
    }

    /** What a client's copy needs to show the sphere: the save without the journal, plus the last generation. */
    CompoundTag clientView() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("beams", beams);
        tag.m_128356_("solarPanels", solarPanels);
        tag.m_128365_("storedEnergy", storedEnergy.toTag());
        tag.m_128365_("rawEnergy", rawEnergy.toTag());
        tag.m_128359_("power", Double.toString(cachedTotalPowerFE));
        return tag;
    }
}
