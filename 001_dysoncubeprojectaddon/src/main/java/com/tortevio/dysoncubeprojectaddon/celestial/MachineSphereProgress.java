/*
 * Builds an NBT compound of strings, ints and booleans that describes one sphere's progress for
 * machine displays. When the world's cosmic heart is active on this sphere, beam and sail counts,
 * goals and percent come from the heart; otherwise they come from the sphere's stored celestial
 * progress. Power, consumption, settlement state and layer thresholds are taken from
 * CelestialLifecycle and CelestialSettlementMath. Large numbers go through compact, so each of
 * those string fields stays at most 512 characters.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * Builds the NBT view of a sphere's current progress for machines.
 */
public final class MachineSphereProgress {

    private MachineSphereProgress() {
    }

    public static NBTTagCompound describe(World world, String sphereId,
            DysonSphereStructure structure) {
        // A null structure gets empty progress, so callers still receive a full compound; power
        // and consumption then fall back to zero.
        CelestialProgress solar = structure == null
                ? new CelestialProgress()
                : CelestialLifecycle.readSphere(structure);
        CosmicHeart heart = CosmicHeart.get(world);
        // A null id never matches, so a sphere without an id always uses stored progress.
        boolean lively = sphereId != null && heart.active() && sphereId.equals(heart.sphereId());

        BigInteger beams = lively ? heart.beams() : solar.getBeams();
        BigInteger sails = lively ? heart.sails() : solar.getSails();
        BigInteger requiredBeams = lively ? heart.requiredBeams() : solar.getRequiredBeams();
        BigInteger requiredSails = lively ? heart.requiredSails() : solar.getRequiredSails();
        // Batch capacity always comes from the stored wrapped total, even while the heart is live;
        // the heart only decides whether the halved-threshold rule applies.
        BigInteger batch = CelestialSettlementMath.capacity(
                solar.getTotalWrapped(),
                heart.applied(CosmicHeart.Rule.LAYER_UNLOCK_THRESHOLD_HALVE));
        BigNumber power = CelestialLifecycle.generatedPower(structure);
        // Fallback estimate: panels times power per sail. The cast to long comes before the
        // multiplication, so large panel counts do not overflow int; for example, 10 panels at 5
        // per sail give 50.
        if (power == null) {
            power = BigNumber.valueOf(structure == null 
                ? 0L 
                : (long) structure.getSolarPanels() * Config.powerPerSail);
        }
        BigNumber consumption;
        if (structure != null) {
            Object energyAccount = structure.getEnergyAccount();
            // The addon's energy account gives a running total; spheres without one report only
            // the last consumed figure.
            if (energyAccount instanceof DysonSphereEnergyAccount) {
                consumption = ((DysonSphereEnergyAccount) energyAccount).totalConsumed();
            } else {
                consumption = BigNumber.valueOf(structure.getLastConsumedPower());
            }
        } else {
            consumption = BigNumber.valueOf(0L);
        }

        NBTTagCompound data = new NBTTagCompound();
        // Live heart progress is already a percent. Otherwise the percent has three decimals and
        // the goal is clamped to at least 1, so 1 of 3 sails gives 33.333 and an empty goal gives
        // 0 instead of dividing by zero.
        BigDecimal percent = lively
                ? heart.progress()
                : new BigDecimal(sails.multiply(BigInteger.valueOf(100)))
                .divide(new BigDecimal(requiredSails.max(BigInteger.ONE)), 3,
                        RoundingMode.HALF_UP);
        // stripTrailingZeros followed by toPlainString turns 33.300 into "33.3" and 100.000 into
        // "100", with no exponent notation.
        data.func_74778_a("percent", percent.stripTrailingZeros().toPlainString());
        data.func_74778_a("power", compact(power));
        data.func_74778_a("consumed", compact(consumption));
        data.func_74778_a("beams", compact(beams));
        data.func_74778_a("beamGoal", compact(requiredBeams));
        data.func_74778_a("sails", compact(sails));
        data.func_74778_a("sailGoal", compact(requiredSails));
        data.func_74768_a("stage", CelestialSettlementMath.stage(solar.getTotalWrapped()));
        data.func_74778_a("batch", compact(batch));
        data.func_74757_a("capped", CelestialSettlementMath.isCapacityCapped(batch));
        data.func_74778_a("next", compact(CelestialSettlementMath.nextThreshold(solar.getTotalWrapped())));
        CelestialLifecycle.SettlementResult settlement =
                CelestialLifecycle.settlement(structure);
        data.func_74768_a("calculation", settlement.state);
        data.func_74778_a("completed", compact(settlement.completed));
        data.func_74778_a("capacity", compact(settlement.capacity));
        // Only outside a live heart: true when the current beams support no more sails than are
        // already placed, but beams are still below their goal.
        data.func_74757_a("waitingForBeams", !lively
                && sails.compareTo(solar.supportedSails(beams)) >= 0
                && beams.compareTo(requiredBeams) < 0);
        // heartBatch exists only while the heart is live, so readers must treat the key as
        // optional.
        if (lively) {
            data.func_74778_a("heartBatch", compact(heart.batch()));
        }
        return data;
    }

    private static String compact(BigInteger value) {
        return compact(BigNumber.valueOf(value));
    }

    private static String compact(BigNumber value) {
        String text = value.toLowestLevelEquivalentString();
        // The trailing " FE" unit is dropped so counts and power both read as bare numbers.
        if (text.endsWith(" FE")) {
            text = text.substring(0, text.length() - 3);
        }
        // Text longer than 512 characters keeps its first 511 characters plus an ellipsis, so the
        // result never exceeds 512.
        return text.length() <= 512 ? text : text.substring(0, 511) + "…";
    }
}
