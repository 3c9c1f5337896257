/*
 * Holds a Dyson sphere's RF in two balances: a BigInteger for amounts that have an exact integer
 * value and a Flux BigNumber for the rest. generate credits each cycle's output and resets the
 * consumption counters, while extract, drawProcessingRf, sendToFlux and extractForHub withdraw RF
 * and record it as consumed. Most withdrawals spend the finite balance first and then the exact
 * one, but extractForHub tries the exact balance first. The moving flag is set while a Flux
 * destination is being filled, so any withdrawal arriving during that transfer returns nothing.
 * save writes the keys that the constructor reads.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.api.DysonSphereEnergy;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialLifecycle;

import java.math.BigInteger;

import net.minecraft.nbt.NBTTagCompound;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

public final class DysonSphereEnergyAccount implements DysonSphereEnergy {

    private static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);

    /**
     * Finite RF balance; credit adds here whenever the generated amount has an exact value.
     */
    private BigInteger stored;
    /**
     * RF debited from stored since the last generate call, which resets it.
     */
    private BigInteger consumed = BigInteger.ZERO;
    private BigNumber storedExact = new BigNumber( 0L);
    private BigNumber consumedExact = new BigNumber( 0L);
    /**
     * True only while a Flux transfer is in progress; every withdrawal checks it and returns zero.
     */
    private boolean moving;

    /**
     * A null tag is treated as empty. Absent storedRf bytes fall back to legacyPower clamped at
     * zero, and negative saved values are clamped as well.
     */
    public DysonSphereEnergyAccount( NBTTagCompound saved, int legacyPower) {
        if (saved == null) saved = new NBTTagCompound();
        byte[] bytes = saved.func_74770_j("storedRf");
        byte[] consumedBytes = saved.func_74770_j("consumedRf");
        // Without saved RF bytes, start from the legacy integer power.
        stored = bytes.length == 0
                ? BigInteger.valueOf(Math.max(0, legacyPower))
                : new BigInteger(bytes).max(BigInteger.ZERO);
        if (saved.func_150297_b("storedExact", 10))
            storedExact = BigNumber.fromTag(saved.func_74775_l("storedExact"));
        if (saved.func_150297_b("consumedExact", 10))
            consumedExact = BigNumber.fromTag(saved.func_74775_l("consumedExact"));
        if (consumedBytes.length > 0) consumed = new BigInteger(consumedBytes).max(BigInteger.ZERO);
    }

    /**
     * Returns true when anything was produced this cycle or consumed since the previous one. The
     * fallback multiplies as a long, so a large panel count times the power per sail does not
     * overflow an int.
     */
    public boolean generate( DysonSphereStructure sphere) {
        // Fall back to solar panels times the configured power per sail.
        BigNumber generated = CelestialLifecycle.generatedPower(sphere);
        if (generated == null)
            generated = BigNumber.valueOf((long) sphere.getSolarPanels() * Config.powerPerSail);
        boolean changed = generated.signum() > 0 || consumed.signum() > 0 || consumedExact.signum() > 0;
        credit(generated);
        consumed = BigInteger.ZERO;
        consumedExact = new BigNumber(0L);
        return changed;
    }

    @Override
    public int extract(int maximum) {
        if (moving || maximum <= 0) return 0;
        BigInteger remaining = BigInteger.valueOf(maximum);
        BigInteger finite = stored.min(remaining);
        int extracted = 0;
        if (finite.signum() > 0) {
            debit(finite);
            // Cannot overflow, since finite is at most maximum, which is an int.
            extracted = finite.intValueExact();
            remaining = remaining.subtract(finite);
        }
        if (remaining.signum() <= 0) return extracted;

        // The rest comes from the exact balance. Example: with 30 finite RF and a maximum of 100,
        // 30 comes from stored and up to 70 from storedExact, and the sum is capped at
        // Integer.MAX_VALUE.
        BigNumber taken = storedExact.extract(BigNumber.valueOf(remaining));
        if (taken.signum() <= 0 || !taken.getExactEnergyLong().isPresent()) return extracted;
        long exact = taken.getExactEnergyLong().getAsLong();
        consumedExact.addEnergy(taken);
        return extracted + (int) Math.min((long) Integer.MAX_VALUE - extracted, exact);
    }

    /**
     * Draw up to {@code maximum} RF, first from the finite balance and then as a
     * whole amount from the exact balance. When simulating, nothing is debited.
     */
    public BigInteger drawProcessingRf(BigInteger maximum, boolean simulate) {
        // Example: a maximum of 100 with 40 finite RF takes those 40 and quotes up to 60 from the
        // exact balance. The trial extraction runs on a copy, so a simulation leaves both balances
        // untouched.
        if (moving || maximum.signum() <= 0) return BigInteger.ZERO;
        BigInteger finite = stored.min(maximum);
        BigInteger exact = storedExact.quoteBigInteger(maximum.subtract(finite));
        BigNumber whole = BigNumber.valueOf(exact);
        // Skip the exact part if it cannot be extracted in full.
        if (exact.signum() > 0 && storedExact.deepCopy().extract(whole).compareTo(whole) != 0)
            exact = BigInteger.ZERO;
        if (!simulate) {
            debit(finite);
            if (exact.signum() > 0) consumedExact.addEnergy(storedExact.extract(whole));
        }
        return finite.add(exact);
    }

    /**
     * Divide the stored RF by the RF-per-EU ratio, quote it to the Flux buffer
     * and debit only what the buffer accepted.
     */
    public void sendToFlux( IBigNumberEnergyStorage destination, int rfPerEu) {
        if (moving || rfPerEu <= 0 || !destination.canReceive()) return;
        if (storedExact.isZero()) {
            sendFiniteToFlux(destination, rfPerEu);
            return;
        }
        // Divided on a copy, so neither balance changes before the destination answers.
        BigNumber available = totalStored().deepCopy().divideSmallInteger(rfPerEu);
        if (available.signum() <= 0) return;

        // Set before the destination is called and cleared in finally, so withdrawals are enabled
        // again even if the destination throws.
        moving = true;
        try {
            BigNumber simulated = destination.receiveEnergy(available, true);
            // wholeUnits turns a null or non-positive answer into zero and otherwise quotes it
            // against the amount offered.
            BigNumber quote = wholeUnits(simulated, available);
            if (quote.signum() <= 0) return;
            BigNumber received = destination.receiveEnergy(quote, false);
            // Debit only the whole units the destination accepted.
            BigNumber accepted = wholeUnits(received, quote);
            // The accepted units are converted back to RF and spent through debit, finite balance
            // first.
            debit(accepted.multiplySmallInteger(rfPerEu));
        } finally {
            moving = false;
        }
    }

    /**
     * Returns hub units, not RF. The exact path quotes whole units against maximum and
     * test-extracts their RF cost from a copy; if that quotes nothing or falls short, the finite
     * balance pays instead. Example: rfPerUnit 4 with 10 finite RF gives 2 units and a debit of 8
     * RF, leaving 2 RF stored.
     */
    public BigNumber extractForHub( BigNumber maximum,
                                    int rfPerUnit,
                                    boolean simulate) {
        if (moving || maximum == null || maximum.signum() <= 0 || rfPerUnit <= 0)
            return BigNumber.valueOf( 0L);
        // Try the exact balance first; fall back to the finite balance if the
        // debit cannot be extracted in full.
        BigNumber exactQuote = storedExact.deepCopy().divideSmallInteger(rfPerUnit).quote(maximum);
        BigNumber debit = exactQuote.deepCopy().multiplySmallInteger(rfPerUnit);
        if (!debit.isZero()) {
            BigNumber remainder = storedExact.deepCopy();
            if (remainder.extract(debit).compareTo(debit) == 0) {
                if (!simulate) {
                    storedExact = remainder;
                    consumedExact.addEnergy(debit);
                }
                return exactQuote;
            }
        }
        BigInteger unit = BigInteger.valueOf(rfPerUnit);
        BigInteger units = maximum.quoteBigInteger(stored.divide(unit));
        if (!simulate) debit(units.multiply(unit));
        return BigNumber.valueOf(units);
    }

    /**
     * Works in whole EU: 10 RF at 4 RF per EU offers 2 EU, and if both are accepted 8 RF is
     * debited while 2 RF stays stored. A null answer from the destination counts as zero.
     */
    private void sendFiniteToFlux( IBigNumberEnergyStorage destination, int rfPerEu) {
        BigInteger ratio = BigInteger.valueOf(rfPerEu);
        BigInteger available = stored.divide(ratio);
        if (available.signum() <= 0) return;
        moving = true;
        try {
            BigNumber maximum = BigNumber.valueOf(available);
            BigNumber simulated = destination.receiveEnergy(maximum, true);
            BigInteger quote = simulated == null
                    ? BigInteger.ZERO : simulated.quoteBigInteger(available);
            if (quote.signum() == 0) return;
            BigNumber received = destination.receiveEnergy(BigNumber.valueOf(quote), false);
            BigInteger accepted = received == null
                    ? BigInteger.ZERO : received.quoteBigInteger(quote);
            debit(accepted.multiply(ratio));
        } finally {
            moving = false;
        }
    }

    private static BigNumber wholeUnits( BigNumber response,  BigNumber limit) {
        return response == null || response.signum() <= 0
                ? new BigNumber( 0L) : limit.quote(response);
    }

    private void debit(BigInteger amount) {
        if (amount == null || amount.signum() <= 0) return;
        stored = stored.subtract(amount);
        consumed = consumed.add(amount);
    }

    /**
     * The finite share is found by quoting amount against stored; only the part stored cannot
     * cover is extracted from the exact balance and added to consumedExact.
     */
    private void debit(BigNumber amount) {
        if (amount == null || amount.signum() <= 0) return;
        // Spend the finite balance first, then the exact balance.
        BigNumber finite = BigNumber.valueOf(stored);
        BigNumber finiteTaken = finite.extract(amount);
        if (finiteTaken.signum() > 0) {
            BigInteger finiteAmount = amount.quoteBigInteger(stored);
            if (finiteAmount.signum() == 0) return;
            stored = stored.subtract(finiteAmount);
            consumed = consumed.add(finiteAmount);
            finiteTaken = BigNumber.valueOf(finiteAmount);
            amount = amount.deepCopy().subtract(finiteTaken);
        }
        if (amount.signum() > 0) {
            BigNumber exactTaken = storedExact.extract(amount);
            if (exactTaken.signum() > 0) consumedExact.addEnergy(exactTaken);
        }
    }

    /**
     * Amounts with an exact value grow the finite balance, and all others go to the exact balance.
     */
    private void credit(BigNumber amount) {
        if (amount == null || amount.signum() <= 0) return;
        if (amount.getExactEnergy().isPresent())
            stored = stored.add(amount.getExactEnergy().get());
        else storedExact.addEnergy(amount);
    }

    public BigNumber totalStored() {
        return BigNumber.valueOf(stored).add(storedExact);
    }

    public BigNumber totalConsumed() {
        return BigNumber.valueOf(consumed).add(consumedExact);
    }

    public int storedPower() {
        return projectInt(totalStored());
    }

    public int consumedPower() {
        return projectInt(totalConsumed());
    }

    /**
     * Clamps the long projection into the range 0 to Integer.MAX_VALUE for the int-based API.
     */
    private static int projectInt(BigNumber value) {
        long projected = value.getEnergyStoredLong();
        return projected >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max( 0L, projected);
    }

    /**
     * storedRf is always written, even at zero, because toByteArray never returns an empty array,
     * so a reload never falls back to legacy power. The other keys are written only when positive,
     * and the constructor defaults them to zero.
     */
    public NBTTagCompound save() {
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_74773_a("storedRf", stored.toByteArray());
        if (consumed.signum() > 0) saved.func_74773_a("consumedRf", consumed.toByteArray());
        if (storedExact.signum() > 0) saved.func_74782_a("storedExact", storedExact.toTag());
        if (consumedExact.signum() > 0) saved.func_74782_a("consumedExact", consumedExact.toTag());
        return saved;
    }
}
