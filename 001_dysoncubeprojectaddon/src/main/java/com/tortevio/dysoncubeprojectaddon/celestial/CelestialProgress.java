/*
 * Holds the mutable progress of a star-wrapping chain: the beams and sails installed on the
 * current star, the count of wrapped stars, dark-matter resonance, primordial qi, the forced-heart
 * flags and antimatter annihilation. installMaterials fills the current star up to the beam and
 * sail counts that CelestialRules requires. Once the star is full, completeWrap advances to the
 * next star; draining an antimatter star through feedAntimatter advances it as well. Advancing
 * rolls a new star, raises the wrap count and resets the per-star fields. writeToNBT and
 * readFromNBT persist every field, and reading clamps beams and sails back to what the loaded star
 * supports.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Random;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class CelestialProgress {
    /**
     * These values are fixed per instance, and the constructor and readFromNBT reject baseSails or
     * beamRatio below 1 and rfPerSail below 0.
     */
    private final int baseSails;
    private final int beamRatio;
    private final int rfPerSail;

    private BigInteger beams = BigInteger.ZERO;
    private BigInteger sails = BigInteger.ZERO;
    /**
     * This is the number of stars wrapped so far; feedAntimatter uses it as the power-of-ten
     * exponent on its output, and it is also passed to generation.
     */
    private BigInteger wrapped = BigInteger.ZERO;
    private BigInteger darkMatterResonance = BigInteger.ZERO;
    private BigInteger primordialQi = BigInteger.ZERO;
    private boolean primordialQiChoicePending;
    private static final BigInteger FIRST_QI_AWAKENING = BigInteger.TEN;
    /**
     * A choice becomes pending once qi reaches this threshold, which starts at 10 and becomes ten
     * times the current qi after each accepted choice.
     */
    private BigInteger nextPrimordialQiChoice = FIRST_QI_AWAKENING;
    /**
     * This flag latches true the first time qi crosses a multiple of ten, and nothing in this
     * class clears it.
     */
    private boolean primordialQiStructureBuff;
    private BigInteger pendingHearts = BigInteger.ZERO;
    /**
     * Forced hearts go through two steps: armHeart sets forcedNextHeart, the next single-star
     * advance turns it into forcedHeartReady, and queueForcedHeart spends that as one pending
     * heart.
     */
    private boolean forcedNextHeart;
    private boolean forcedHeartReady;
    private StarData currentStar = StarData.SUN;
    private boolean annihilation;
    private BigDecimal annihilatedMass = BigDecimal.ZERO;
    private BigNumber annihilationOutput = BigNumber.valueOf(0);

    /**
     * feedAntimatter multiplies an accepted mass by C_SQUARED to convert it to energy; SOLAR_MASS
     * scales the star's mass in solar masses to the same units.
     */
    private static final BigDecimal SOLAR_MASS = new BigDecimal("1.989E30");
    private static final BigDecimal C_SQUARED = new BigDecimal("8.9875E16");

    public CelestialProgress() {
        this(CelestialRules.DEFAULT_BASE_SAILS, CelestialRules.DEFAULT_BEAM_RATIO, CelestialRules.DEFAULT_RF_PER_SAIL);
    }

    public CelestialProgress(int baseSails, int beamRatio, int rfPerSail) {
        if (baseSails < 1 || beamRatio < 1 || rfPerSail < 0) {
            throw new IllegalArgumentException("Invalid celestial configuration");
        }
        this.baseSails = baseSails;
        this.beamRatio = beamRatio;
        this.rfPerSail = rfPerSail;
    }

    public StarData getCurrentStar() { return currentStar; }
    public BigInteger getBeams() { return beams; }
    public BigInteger getSails() { return sails; }
    public BigInteger getTotalWrapped() { return wrapped; }
    public BigInteger getDarkMatterResonance() { return darkMatterResonance; }
    public BigInteger getPrimordialQi() { return primordialQi; }
    public boolean hasPrimordialQiChoicePending() { return primordialQiChoicePending; }

    /**
     * The multiplier is 10 raised to the qi count, built as scientific notation with mantissa 1,
     * so a qi of 3 gives 1E3.
     */
    public BigNumber primordialQiMultiplier() {
        if (primordialQi.signum() == 0) return BigNumber.valueOf(1);
        return BigNumber.scientific("1", primordialQi.toString());
    }

    void recordPrimordialQi(BigInteger gained) {
        if (gained.signum() <= 0) return;
        BigInteger next = primordialQi.add(gained);
        // For example, qi 8 plus 3 makes 11, and 11/10 = 1 exceeds 8/10 = 0, so the buff is set;
        // 11 plus 5 makes 16, which stays in the same tens band.
        if (!primordialQiStructureBuff) primordialQiStructureBuff =
                next.divide(BigInteger.TEN).compareTo(primordialQi.divide(BigInteger.TEN)) > 0;
        primordialQi = next;
        if (primordialQi.compareTo(nextPrimordialQiChoice) >= 0) primordialQiChoicePending = true;
    }

    boolean acceptPrimordialQiChoice() {
        if (!primordialQiChoicePending) return false;
        primordialQiChoicePending = false;
        // The new threshold is set before the bonus qi is added, so the bonus cannot re-trigger a
        // choice at once: qi 10 moves the threshold to 100 and then becomes 11.
        nextPrimordialQiChoice = primordialQi.multiply(BigInteger.TEN);
        recordPrimordialQi(BigInteger.ONE);
        return true;
    }
    int baseSails() { return baseSails; }
    int beamRatio() { return beamRatio; }
    public BigInteger pendingHearts() { return pendingHearts; }

    void queueHearts(BigInteger count) { pendingHearts = pendingHearts.add(count); }
    void clearPendingHearts() { pendingHearts = BigInteger.ZERO; }
    public boolean armHeart() {
        // Arming is refused while a heart is already armed or waiting to be queued, so at most one
        // forced heart is in flight.
        if (forcedNextHeart || forcedHeartReady) return false;
        forcedNextHeart = true;
        return true;
    }

    boolean queueForcedHeart() {
        if (!forcedHeartReady) return false;
        forcedHeartReady = false;
        queueHearts(BigInteger.ONE);
        return true;
    }

    void increaseWrapped(BigInteger count) { wrapped = wrapped.add(count); }

    public boolean isAnnihilation() { return annihilation; }
    public BigNumber getAnnihilationOutput() { return annihilationOutput.deepCopy(); }
    public boolean toggleAnnihilation() {
        // On a star that is not antimatter, this returns false and leaves the flag unchanged.
        if (!currentStar.isAntimatter()) return false;
        annihilation = !annihilation;
        return true;
    }

    public BigDecimal remainingAntimatterMass() {
        if (!currentStar.isAntimatter()) return BigDecimal.ZERO;
        // The result is the star's total mass in kilograms minus what has already been
        // annihilated, floored at zero; a star that is not antimatter has none.
        return BigDecimal.valueOf(currentStar.massInMSun()).multiply(SOLAR_MASS)
                .subtract(annihilatedMass).max(BigDecimal.ZERO);
    }

    public BigDecimal annihilationPercent() {
        // The zero guard skips a division when nothing has been consumed; otherwise the result is
        // consumed × 100 / total at 16 significant digits, e.g. 5E29 of 2E30 gives 25.
        if (annihilatedMass.signum() == 0) return BigDecimal.ZERO;
        BigDecimal total = remainingAntimatterMass().add(annihilatedMass);
        return annihilatedMass.multiply(BigDecimal.valueOf(100))
                .divide(total, MathContext.DECIMAL64);
    }

    public BigNumber feedAntimatter(BigDecimal mass, Random random) {
        return feedAntimatter(mass, random, BigNumber.valueOf(1));
    }

    public BigNumber feedAntimatter(BigDecimal mass, Random random, BigNumber heartMultiplier) {
        // Any of these conditions returns zero output and leaves all state untouched.
        if (!annihilation || mass == null || mass.signum() <= 0 || random == null)
            return BigNumber.valueOf(0);
        BigDecimal remaining = remainingAntimatterMass();
        // Mass beyond what the star has left is not used.
        BigDecimal accepted = mass.min(remaining);
        if (accepted.signum() == 0) return BigNumber.valueOf(0);

        // The output is floor(accepted × c²) × 10^wrapped × heartMultiplier; for example, 1 kg
        // with 2 wraps and a multiplier of 1 gives 8.9875E16 × 100 = 8.9875E18.
        BigNumber output = BigNumber.valueOf(accepted.multiply(C_SQUARED).toBigInteger())
                .multiply(BigNumber.scientific("1", wrapped.toString()))
                .multiply(heartMultiplier);
        annihilatedMass = annihilatedMass.add(accepted);
        annihilationOutput.addEnergy(output);
        // Draining the last of the star triggers the private advance, which resets annihilatedMass
        // and the running output, but the value returned is still this feed's output.
        if (accepted.compareTo(remaining) == 0) advance(random);
        return output;
    }

    public BigInteger getRequiredSails() {
        return CelestialRules.requiredSails(currentStar, baseSails);
    }

    public BigInteger getRequiredBeams() {
        return CelestialRules.requiredBeams(currentStar, baseSails, beamRatio);
    }

    public boolean isCurrentStarComplete() {
        return beams.compareTo(getRequiredBeams()) >= 0
                && sails.compareTo(getRequiredSails()) >= 0;
    }

    /** Consumes only the material that this solar system can fully use. */
    public MaterialAcceptance installMaterials(BigInteger availableBeams, BigInteger availableSails) {
        BigInteger offeredBeams = nonNegative(availableBeams);
        BigInteger offeredSails = nonNegative(availableSails);
        // Beams are taken first, up to the shortfall, because the sail cap depends on the beam
        // total after this call.
        BigInteger acceptedBeams = getRequiredBeams().subtract(beams)
                .max(BigInteger.ZERO).min(offeredBeams);
        BigInteger resultingBeams = beams.add(acceptedBeams);
        BigInteger supportedSails = supportedSails(resultingBeams);
        // Example: with 10 beams and 40 sails required, a ratio of 4, and 2 beams and 5 sails
        // installed, an offer of 3 beams and 100 sails takes all 3 beams, giving a cap of min(20,
        // 40) = 20, so 15 sails are taken.
        BigInteger acceptedSails = supportedSails.subtract(sails)
                .max(BigInteger.ZERO).min(offeredSails);
        // Both fields are written only after both amounts are computed, and the completion flag
        // reflects the updated state.
        sails = sails.add(acceptedSails);
        beams = resultingBeams;
        return new MaterialAcceptance(acceptedBeams, acceptedSails, isCurrentStarComplete());
    }

    public BigInteger supportedSails(BigInteger installedBeams) {
        // Each beam supports beamRatio sails, and the total is capped at the star's requirement.
        return installedBeams.multiply(BigInteger.valueOf(beamRatio))
                .min(getRequiredSails());
    }

    public boolean completeWrap(Random random) {
        // While annihilation is on, the star can advance only by being fully consumed through
        // feedAntimatter.
        if (random == null || annihilation || !isCurrentStarComplete()) return false;
        advance(random);
        return true;
    }

    private void advance(Random random) {
        advance(BigInteger.ONE, random);
        // Only single-star advances (completeWrap, or an antimatter star drained by
        // feedAntimatter) turn an armed heart into a ready one; batch advances leave the flag
        // armed.
        if (forcedNextHeart) {
            forcedNextHeart = false;
            forcedHeartReady = true;
        }
    }

    void advance(BigInteger count, Random random) {
        // The finished star is kept so that resonance is credited for the star being left, not for
        // the new one rolled from the updated count.
        StarData finished = currentStar;
        BigInteger nextCount = wrapped.add(count);
        StarData nextStar = CelestialRules.roll(nextCount, random);
        wrapped = nextCount;
        currentStar = nextStar;
        if ("DARK_MATTER".equals(finished.type())) darkMatterResonance = darkMatterResonance.add(BigInteger.ONE);
        beams = BigInteger.ZERO;
        sails = BigInteger.ZERO;
        // Annihilation stays on only if the next star is also antimatter, and the mass and output
        // counters always restart at zero.
        annihilation = annihilation && nextStar.isAntimatter();
        annihilatedMass = BigDecimal.ZERO;
        annihilationOutput = BigNumber.valueOf(0);
    }

    /**
     * Advances several wraps at once, sampling the expected dark-matter resonance
     * gained from the skipped stars.
     */
    void completeAverageBatch(BigInteger count, Random random) {
        // Only count − 1 skipped stars are sampled, because advance itself credits the finished
        // current star; the tier is picked from the wrap count before advancing, and below 3000
        // wraps no extra hits are sampled.
        BigInteger darkHits = BigInteger.ZERO;
        if (CelestialSettlementMath.atLeast(wrapped, 5000L)) {
            darkHits = CosmicHeart.sampleExpected(count.subtract(BigInteger.ONE),
                    99_995_000L, 1_000_000_000_000L, random);
        } else if (CelestialSettlementMath.atLeast(wrapped, 3000L)) {
            darkHits = CosmicHeart.sampleExpected(count.subtract(BigInteger.ONE),
                    100L, 1_000_000L, random);
        }
        advance(count, random);
        darkMatterResonance = darkMatterResonance.add(darkHits);
    }

    public BigNumber generation(BigNumber qiMultiplier, BigNumber heartMultiplier) {
        // With no sails installed and at least one wrap done, the star's base power is used;
        // otherwise power is sails × rfPerSail, e.g. 50 sails at 10 gives 500.
        BigNumber base = sails.signum() <= 0 && wrapped.signum() != 0
                ? CelestialRules.basePower(currentStar)
                : BigNumber.valueOf(sails.multiply(BigInteger.valueOf(rfPerSail)));
        return CelestialRules.generation(
                base, wrapped, darkMatterResonance, qiMultiplier, heartMultiplier);
    }

    public NBTTagCompound writeToNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("version", 1);
        tag.func_74768_a("baseSails", baseSails);
        tag.func_74768_a("beamRatio", beamRatio);
        tag.func_74768_a("rfPerSail", rfPerSail);
        tag.func_74778_a("beams", beams.toString());
        tag.func_74778_a("sails", sails.toString());
        CosmicHeart.putCount(tag, "wrappedExact", wrapped);
        CosmicHeart.putCount(tag, "darkMatterResonanceExact", darkMatterResonance);
        CosmicHeart.putCount(tag, "primordialQiCountExact", primordialQi);
        tag.func_74757_a("primordialQiChoicePending", primordialQiChoicePending);
        tag.func_74757_a("primordialQiStructureBuff", primordialQiStructureBuff);
        // The threshold is written only when it differs from 10; readFromNBT raises anything below
        // 10 back to 10.
        if (!nextPrimordialQiChoice.equals(FIRST_QI_AWAKENING))
            CosmicHeart.putCount(tag, "primordialQiNextChoiceAt", nextPrimordialQiChoice);
        CosmicHeart.putCount(tag, "pendingHearts", pendingHearts);
        tag.func_74757_a("forcedNextHeart", forcedNextHeart);
        tag.func_74757_a("forcedHeartReady", forcedHeartReady);
        tag.func_74778_a("currentStar", currentStar.serializeToString());
        tag.func_74757_a("annihilation", annihilation);
        // Zero mass and zero output are not written, so reading keeps their zero defaults.
        if (annihilatedMass.signum() > 0) {
            tag.func_74778_a("annihilatedMass", annihilatedMass.toString());
        }
        if (!annihilationOutput.isZero()) {
            tag.func_74782_a("annihilationOutput", annihilationOutput.toTag());
        }
        return tag;
    }

    public static CelestialProgress readFromNBT(NBTTagCompound tag) {
        // A null tag or an invalid configuration yields a default instance, and the tag's other
        // keys are discarded.
        if (tag == null) return new CelestialProgress();
        int base = tag.func_74764_b("baseSails") ? tag.func_74762_e("baseSails")
                : CelestialRules.DEFAULT_BASE_SAILS;
        int ratio = tag.func_74764_b("beamRatio") ? tag.func_74762_e("beamRatio")
                : CelestialRules.DEFAULT_BEAM_RATIO;
        int rf = tag.func_74764_b("rfPerSail") ? tag.func_74762_e("rfPerSail")
                : CelestialRules.DEFAULT_RF_PER_SAIL;
        if (base < 1 || ratio < 1 || rf < 0) return new CelestialProgress();

        CelestialProgress state = new CelestialProgress(base, ratio, rf);
        state.beams = parseCount(tag.func_74779_i("beams"));
        state.sails = parseCount(tag.func_74779_i("sails"));
        // The exact count is read when that key holds a tag of the checked type; otherwise the
        // decimal string under "wrapped" is parsed.
        state.wrapped = tag.func_150297_b("wrappedExact", 7)
                ? CosmicHeart.readCount(tag, "wrappedExact")
                : parseCount(tag.func_74779_i("wrapped"));
        state.pendingHearts = CosmicHeart.readCount(tag, "pendingHearts");
        state.primordialQi = CosmicHeart.readCount(tag, "primordialQiCountExact");
        state.primordialQiChoicePending = tag.func_74767_n("primordialQiChoicePending");
        state.primordialQiStructureBuff = tag.func_74767_n("primordialQiStructureBuff");
        state.nextPrimordialQiChoice = CosmicHeart.readCount(tag, "primordialQiNextChoiceAt")
                .max(FIRST_QI_AWAKENING);
        state.forcedNextHeart = tag.func_74767_n("forcedNextHeart");
        state.forcedHeartReady = tag.func_74767_n("forcedHeartReady");
        state.darkMatterResonance = tag.func_150297_b("darkMatterResonanceExact", 7)
                ? CosmicHeart.readCount(tag, "darkMatterResonanceExact")
                : parseCount(tag.func_74779_i("darkMatterResonance"));
        state.currentStar = StarData.deserializeFromString(tag.func_74779_i("currentStar"));
        // Annihilation fields are restored only for an antimatter star, keeping the rule that
        // toggleAnnihilation enforces.
        if (state.currentStar.isAntimatter()) {
            state.annihilation = tag.func_74767_n("annihilation");
            if (tag.func_150297_b("annihilationOutput", 10)) {
                state.annihilationOutput = BigNumber.fromTag(
                        tag.func_74775_l("annihilationOutput")).deepCopy();
            }
            String mass = tag.func_74779_i("annihilatedMass");
            // Length and scale limits bound the parse; the value is clamped into zero through the
            // remaining mass, and an unparseable string leaves the mass at zero.
            if (!mass.isEmpty() && mass.length() <= 128) {
                try {
                    BigDecimal parsed = new BigDecimal(mass);
                    if (Math.abs((long) parsed.scale()) <= 512L) {
                        state.annihilatedMass = parsed.max(BigDecimal.ZERO)
                                .min(state.remainingAntimatterMass());
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        // Beams are clamped to the requirement and sails to beams × ratio capped by the
        // requirement, the same limits that installMaterials applies.
        if (state.beams.compareTo(state.getRequiredBeams()) > 0) state.beams = state.getRequiredBeams();
        BigInteger supported = state.beams.multiply(BigInteger.valueOf(ratio))
                .min(state.getRequiredSails());
        if (state.sails.compareTo(supported) > 0) state.sails = supported;
        return state;
    }

    private static BigInteger parseCount(String decimal) {
        // Null, empty, over 100,000 characters or rejected by validCount all read as zero, as does
        // any parse failure.
        if (decimal == null || decimal.isEmpty() || decimal.length() > 100_000
                || !CelestialRules.validCount(decimal)) return BigInteger.ZERO;
        try {
            return new BigInteger(decimal);
        } catch (NumberFormatException invalid) {
            return BigInteger.ZERO;
        }
    }

    private static BigInteger nonNegative(BigInteger value) {
        // Null or negative values are treated as zero.
        return value != null && value.signum() >= 0 ? value : BigInteger.ZERO;
    }

    /**
     * The result holds the beams and sails actually taken by installMaterials, the only place that
     * creates it, and whether the star was complete afterwards.
     */
    public static final class MaterialAcceptance {
        private final BigInteger beams;
        private final BigInteger sails;
        private final boolean complete;

        private MaterialAcceptance(BigInteger beams, BigInteger sails, boolean complete) {
            this.beams = beams;
            this.sails = sails;
            this.complete = complete;
        }

        public BigInteger beams() { return beams; }
        public BigInteger sails() { return sails; }
        public boolean isComplete() { return complete; }
    }
}
