/*
 * Keeps a Dyson sphere's off-structure stock of beams and solar sails, saved on the sphere as an
 * extension compound under KEY. Launches add to the stock, settleInto and payForBatch draw it down
 * into a star, a heart or a production batch, and transferTo hands the whole stock to another
 * instance. Each material has a main reserve, a deferred debit for units already spent but still
 * counted in that reserve, and a list of transferred balances, each with its own debit. Every
 * withdrawal goes through spend, which removes units from a copy of a reserve when the extraction
 * is exact and otherwise only raises the debit. Callers that load with fromSphere persist their
 * changes through saveInto.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialProgress;
import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class DysonAddonSphereData {

    /**
     * Extension key under which the sphere holds this data; fromSphere reads it and saveInto
     * overwrites it.
     */
    public static final String KEY = "dysoncubeproject_addon";
    private BigNumber beamReserve = new BigNumber( 0L);
    private BigNumber solarPanelReserve = new BigNumber( 0L);
    /**
     * Units already handed out from beamReserve but still counted in it; spend treats this many
     * units as gone, and it is written to NBT only when positive.
     */
    private BigInteger deferredBeamDebit = BigInteger.ZERO;
    private BigInteger deferredSailDebit = BigInteger.ZERO;
    /**
     * Balances received through transferTo, drawn in list order once the main reserve falls short;
     * each entry keeps its own deferred offset and a zero amount.
     */
    private final List<Debit> transferredBeams = new ArrayList<>();
    private final List<Debit> transferredSails = new ArrayList<>();

    /**
     * Gross total of the main reserve and every transferred balance, summed on copies; deferred
     * debits are not subtracted, so this can exceed what takeBeams would still hand out.
     */
    public BigNumber getBeamReserve() {
        return visible(beamReserve, transferredBeams);
    }

    public BigNumber getSolarPanelReserve() {
        return visible(solarPanelReserve, transferredSails);
    }

    public BigInteger getDeferredBeamDebit() {
        return deferredBeamDebit;
    }

    public BigInteger getDeferredSailDebit() {
        return deferredSailDebit;
    }

    /**
     * Rejects negative counts and an empty launch before loading anything. A simulation only
     * checks capacity and saves nothing; otherwise the stock is loaded from the sphere, grown and
     * written straight back, so each call is a complete read-modify-write.
     */
    public static boolean offerLaunch( DysonSphereStructure sphere,
                                      int beams,
                                      int sails,
                                      boolean simulate) {
        if (beams < 0 || sails < 0 || beams == 0 && sails == 0) return false;
        DysonAddonSphereData stock = fromSphere(sphere);
        if (simulate) return stock.canAddStructureMaterials(BigNumber.valueOf(beams), BigNumber.valueOf(sails));
        if (!stock.addStructureMaterials(BigNumber.valueOf(beams), BigNumber.valueOf(sails))) return false;
        stock.saveInto(sphere);
        return true;
    }

    /**
     * Both additions are quoted before either reserve changes, so a failure on one material leaves
     * the other untouched. quoteAddition returns the very same reserve object when nothing is
     * incoming, so the identity test rejects an offer that changes neither reserve, such as zero
     * beams and zero sails.
     */
    public boolean addStructureMaterials( BigNumber beams,
                                          BigNumber solarPanels) {
        BigNumber nextBeams = quoteAddition(beamReserve, beams);
        BigNumber nextSails = quoteAddition(solarPanelReserve, solarPanels);
        if (nextBeams == null
                || nextSails == null
                || nextBeams == beamReserve && nextSails == solarPanelReserve)
            return false;
        beamReserve = nextBeams;
        solarPanelReserve = nextSails;
        return true;
    }

    /**
     * Same checks as addStructureMaterials without storing the sums, so a simulated launch gives
     * the same answer as the real one.
     */
    public boolean canAddStructureMaterials( BigNumber beams,
                                            BigNumber solarPanels) {
        BigNumber nextBeams = quoteAddition(beamReserve, beams);
        BigNumber nextSails = quoteAddition(solarPanelReserve, solarPanels);
        return nextBeams != null
                && nextSails != null
                && (nextBeams != beamReserve || nextSails != solarPanelReserve);
    }

    /**
     * A null sphere, or one without the extension, yields an empty stock.
     */
    public static DysonAddonSphereData fromSphere( DysonSphereStructure sphere) {
        DysonAddonSphereData data = new DysonAddonSphereData();
        if (sphere != null && sphere.hasExtension(KEY))
            data.readFromNBT(sphere.getExtensionData(KEY));
        return data;
    }

    public void saveInto( DysonSphereStructure sphere) {
        sphere.setExtensionData(KEY, writeToNBT());
    }

    /**
     * A negative shortfall, e.g. a star that already holds more beams than it requires, requests
     * nothing, because spend and takeTransferred grant zero for non-positive amounts. Returns
     * false and leaves the star untouched when neither material could be delivered.
     */
    public boolean settleInto( CelestialProgress star) {
        // Beams are settled first; the open sail slots depend on the beams
        // installed after this delivery.
        BigInteger beams = takeBeams(star.getRequiredBeams().subtract(star.getBeams()));
        BigInteger openSails = star.supportedSails(star.getBeams().add(beams)).subtract(star.getSails());
        BigInteger sails = takeSails(openSails);
        if (beams.signum() == 0 && sails.signum() == 0) return false;
        star.installMaterials(beams, sails);
        return true;
    }

    /**
     * An inactive heart takes nothing. Both shortfalls here are fixed targets, so the order of the
     * two takes does not change what is delivered.
     */
    public boolean settleInto(CosmicHeart heart) {
        if (!heart.active()) return false;
        BigInteger beams = takeBeams(heart.requiredBeams().subtract(heart.beams()));
        BigInteger sails = takeSails(heart.requiredSails().subtract(heart.sails()));
        if (beams.signum() == 0 && sails.signum() == 0) return false;
        heart.accept(beams, sails);
        return true;
    }

    /**
     * Rejects a transfer to itself and one from an empty source. The source's main reserves become
     * new balances on the target, carrying their deferred debits, followed by the source's own
     * transferred balances, all after whatever the target already holds; the source is then
     * zeroed. A zero reserve is not moved, and its debit is dropped.
     */
    public boolean transferTo(DysonAddonSphereData target) {
        if (target == this
                || beamReserve.isZero()
                && solarPanelReserve.isZero()
                && transferredBeams.isEmpty()
                && transferredSails.isEmpty()) return false;
        if (!beamReserve.isZero())
            target.transferredBeams.add(new Debit(beamReserve, deferredBeamDebit, BigInteger.ZERO));
        if (!solarPanelReserve.isZero())
            target.transferredSails.add(new Debit(solarPanelReserve, deferredSailDebit, BigInteger.ZERO));
        target.transferredBeams.addAll(transferredBeams);
        target.transferredSails.addAll(transferredSails);
        transferredBeams.clear();
        transferredSails.clear();
        beamReserve = solarPanelReserve = BigNumber.valueOf(0L);
        deferredBeamDebit = deferredSailDebit = BigInteger.ZERO;
        return true;
    }

    /**
     * Returns how many batches, up to maximum, the stock covers when a batch costs the given
     * per-thousand amounts. Example: at 250 beams per thousand and a maximum of 10, the beam quote
     * is capped at roundCost 3; with 2 beams available, 2 * 1000 / 250 gives 8 batches, whose
     * rounded cost is again 2. Both rates are divisors, so they must be positive.
     */
    public BigInteger affordableBatch(BigInteger beamsPerThousand,
                                      BigInteger sailsPerThousand,
                                      BigInteger maximum) {
        final BigInteger scale = BigInteger.valueOf(1000L);
        // Quote each material only up to the rounded-up cost of the largest batch.
        BigInteger beams = quote(beamReserve, deferredBeamDebit, transferredBeams, roundCost(beamsPerThousand, maximum));
        BigInteger sails = quote(solarPanelReserve, deferredSailDebit, transferredSails, roundCost(sailsPerThousand, maximum));
        return maximum.min(beams.multiply(scale).divide(beamsPerThousand))
                .min(sails.multiply(scale).divide(sailsPerThousand));
    }

    /**
     * Debit the rounded-up costs of {@code count} batches, as quoted by
     * {@link #affordableBatch}.
     */
    public void payForBatch(BigInteger beamsPerThousand,
                            BigInteger sailsPerThousand,
                            BigInteger count) {
        // No affordability check is made here; a count beyond what affordableBatch returned simply
        // takes whatever is left.
        takeBeams(roundCost(beamsPerThousand, count));
        takeSails(roundCost(sailsPerThousand, count));
    }

    /**
     * Ceiling of perThousand * count / 1000: 250 per thousand for 3 batches gives (750 + 999) /
     * 1000 = 1.
     */
    private static BigInteger roundCost(BigInteger perThousand, BigInteger count) {
        return perThousand.multiply(count).add(BigInteger.valueOf(999L))
                .divide(BigInteger.valueOf(1000L));
    }

    /**
     * Units of a reserve still spendable beyond its deferred offset, bounded by cap: the reserve
     * is quoted against offset + cap, the offset is removed, and a negative result floors at zero.
     */
    private static BigInteger available(BigNumber reserve, BigInteger offset, BigInteger cap) {
        return reserve.quoteBigInteger(offset.add(cap)).subtract(offset).max(BigInteger.ZERO);
    }

    /**
     * Main reserve first, then transferred balances for the shortfall; the result is what was
     * actually taken and may be less than amount.
     */
    private BigInteger takeBeams(BigInteger amount) {
        Debit main = spend(beamReserve, deferredBeamDebit, amount);
        beamReserve = main.gross;
        deferredBeamDebit = main.offset;
        return main.amount.add(takeTransferred(transferredBeams, amount.subtract(main.amount)));
    }

    private BigInteger takeSails(BigInteger amount) {
        Debit main = spend(solarPanelReserve, deferredSailDebit, amount);
        solarPanelReserve = main.gross;
        deferredSailDebit = main.offset;
        return main.amount.add(takeTransferred(transferredSails, amount.subtract(main.amount)));
    }

    /**
     * Walks the balances in order until the request is met. A balance whose gross reaches zero is
     * removed and the index stepped back so the next entry is not skipped; otherwise the entry is
     * replaced by its updated reserve and offset. Returns the units actually taken.
     */
    private static BigInteger takeTransferred( List<Debit> balances, BigInteger amount) {
        BigInteger remaining = amount;
        for (int index = 0; index < balances.size() && remaining.signum() > 0; index++) {
            Debit balance = balances.get(index);
            Debit taken = spend(balance.gross, balance.offset, remaining);
            remaining = remaining.subtract(taken.amount);
            if (taken.gross.isZero()) {
                balances.remove(index--);
            } else {
                balances.set(index, taken);
            }
        }
        return amount.subtract(remaining);
    }

    /**
     * Read-only counterpart of takeBeams and takeSails for affordableBatch: adds what each source
     * could give, shrinks the cap by what has already been found, and stops once the cap is met.
     */
    private static BigInteger quote( BigNumber gross,
                                     BigInteger offset,
                                     List<Debit> balances,
                                     BigInteger cap) {
        BigInteger amount = available(gross, offset, cap);
        for (Debit balance : balances) {
            if (amount.compareTo(cap) >= 0) break;
            amount = amount.add(available(balance.gross, balance.offset, cap.subtract(amount)));
        }
        return amount;
    }

    /**
     * Summing copies keeps the stored reserves and the returned value from sharing state.
     */
    private static BigNumber visible( BigNumber gross,  List<Debit> balances) {
        BigNumber result = gross.deepCopy();
        for (Debit balance : balances) result.add(balance.gross.deepCopy());
        return result;
    }

    /**
     * Example: gross 10, offset 0 and a request of 4 remove 4 from a copy, leaving gross 6 and no
     * offset; the same request with offset 3 keeps gross 10 and raises the offset to 7.
     */
    private static Debit spend( BigNumber gross,
                               BigInteger offset,
                               BigInteger requested) {
        // Extract the debit from a copy of the reserve when that is exact;
        // otherwise keep the reserve and record the debit as a deferred offset.
        if (requested.signum() <= 0 || gross.isZero()) return new Debit(gross, offset, BigInteger.ZERO);
        BigInteger totalDebit = offset.add(requested);
        if (gross.compareTo(BigNumber.valueOf(totalDebit)) >= 0) {
            if (offset.signum() == 0) {
                BigNumber remainder = gross.deepCopy();
                if (remainder.extractBigInteger(requested).equals(requested))
                    return new Debit(remainder, BigInteger.ZERO, requested);
            }
            return new Debit(gross, totalDebit, requested);
        }
        // Shortfall case: with gross 10, offset 7 and a request of 5, 3 units are granted;
        // extracting all 10 from a copy then empties the reserve and clears the offset, and an
        // inexact extraction instead raises the offset to 10.
        BigInteger available = gross.quoteBigInteger(totalDebit).subtract(offset).max(BigInteger.ZERO);
        if (available.signum() > 0) {
            BigNumber remainder = gross.deepCopy();
            if (remainder.extractBigInteger(offset.add(available)).equals(offset.add(available)))
                return new Debit(remainder, BigInteger.ZERO, available);
            return new Debit(gross, offset.add(available), available);
        }
        return new Debit(gross, offset, BigInteger.ZERO);
    }

    /**
     * Doubles as a stored balance, with amount zero, and as the result of spend, where amount is
     * the number of units granted.
     */
    private static final class Debit {
        final BigNumber gross;
        final BigInteger offset;
        final BigInteger amount;

        Debit( BigNumber gross, BigInteger offset, BigInteger amount) {
            this.gross = gross;
            this.offset = offset;
            this.amount = amount;
        }
    }

    /**
     * Returns the reserve with the incoming amount added, the unchanged reserve
     * when nothing is incoming, or null when the incoming amount is negative or
     * would exceed the precision of the reserve.
     */
    private static BigNumber quoteAddition( BigNumber reserve,  BigNumber incoming) {
        // Returning the same reserve instance signals no change to callers that compare by
        // identity.
        if (incoming == null || incoming.isZero()) return reserve;
        if (incoming.signum() < 0) return null;
        BigNumber offer = incoming.deepCopy();
        if (reserve.isZero()) return offer;
        // Sums on copies, so the stored reserve is only ever replaced by the caller and never
        // mutated here.
        return !BigNumber.isWithinPrecision(reserve, offer)
                ? null : reserve.deepCopy().add(offer);
    }

    /**
     * Deferred debits and balance lists are omitted when zero or empty; readFromNBT reads those
     * absent keys back as zero and as empty lists.
     */
    public NBTTagCompound writeToNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("beamReserve", beamReserve.toTag());
        tag.func_74782_a("solarPanelReserve", solarPanelReserve.toTag());
        if (deferredBeamDebit.signum() > 0)
            tag.func_74773_a("deferredBeamDebit", deferredBeamDebit.toByteArray());
        if (deferredSailDebit.signum() > 0)
            tag.func_74773_a("deferredSailDebit", deferredSailDebit.toByteArray());
        writeBalances(tag, "transferredBeams", transferredBeams);
        writeBalances(tag, "transferredSails", transferredSails);
        return tag;
    }

    /**
     * Missing or negative reserves load as zero, and balances without a positive gross are
     * dropped.
     */
    public void readFromNBT( NBTTagCompound tag) {
        beamReserve = tag.func_150297_b("beamReserve", 10)
                ? BigNumber.fromTag(tag.func_74775_l("beamReserve")) : new BigNumber(0L);
        solarPanelReserve = tag.func_150297_b("solarPanelReserve", 10)
                ? BigNumber.fromTag(tag.func_74775_l("solarPanelReserve")) : new BigNumber(0L);
        if (beamReserve.signum() < 0) beamReserve = new BigNumber(0L);
        if (solarPanelReserve.signum() < 0) solarPanelReserve = new BigNumber(0L);
        deferredBeamDebit = readDebit(tag, "deferredBeamDebit");
        deferredSailDebit = readDebit(tag, "deferredSailDebit");
        readBalances(tag, "transferredBeams", transferredBeams);
        readBalances(tag, "transferredSails", transferredSails);
    }

    private static void writeBalances( NBTTagCompound tag,  String key,  List<Debit> balances) {
        if (balances.isEmpty()) return;
        NBTTagList list = new NBTTagList();
        for (Debit balance : balances) {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74782_a("gross", balance.gross.toTag());
            if (balance.offset.signum() != 0)
                entry.func_74773_a("offset", balance.offset.toByteArray());
            list.func_74742_a(entry);
        }
        tag.func_74782_a(key, list);
    }

    /**
     * Clears the list before reading, so reloading into the same instance does not duplicate
     * balances.
     */
    private static void readBalances( NBTTagCompound tag,  String key,  List<Debit> balances) {
        balances.clear();
        final NBTTagList list = tag.func_150295_c(key, 10);
        for (int index = 0; index < list.func_74745_c(); index++) {
            NBTTagCompound entry = list.func_150305_b(index);
            BigNumber gross = BigNumber.fromTag(entry.func_74775_l("gross"));
            if (gross.signum() > 0)
                balances.add(new Debit(gross, readDebit(entry, "offset"), BigInteger.ZERO));
        }
    }

    /**
     * Accepts a big integer stored as a byte array and otherwise reads a long; either way
     * negatives clamp to zero, and an empty array reads as zero.
     */
    private static BigInteger readDebit( NBTTagCompound tag,  String key) {
        if (!tag.func_150297_b(key, 7)) return BigInteger.valueOf(Math.max(0L, tag.func_74763_f(key)));
        byte[] encoded = tag.func_74770_j(key);
        return encoded.length == 0 ? BigInteger.ZERO : new BigInteger(encoded).max(BigInteger.ZERO);
    }
}
