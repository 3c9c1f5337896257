/*
 * Checks the addon's Dyson sphere progress data through its public calls. It covers launching
 * beams and sails into a named sphere, settling that stock into built sails and wrapped stars, and
 * the power a tick reports. It also covers the save round trip, the cap on stars wrapped per
 * settle and the primordial qi choice thresholds. Each test builds its own data object, and settle
 * is given a seeded Random so its results repeat.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Random;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarData;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** How a sphere's launched stock is built into stars and wraps them. */
class DysonSphereSettlementTest {

    /** The sphere's power after a Dyson tick: ten FE for each built sail. */
    private static double power(DysonSphereProgressSavedData data, String id) {
        // The tick runs first so that the cached total read next reflects the latest settle.
        data.tick();
        return data.getSphere(id).getCachedTotalPowerFE();
    }

    @Test
    void sailsWaitForBeamsToCarryThemAndTheStockSurvivesASave() {
        TestWorld.world();
        DysonSphereProgressSavedData data = new DysonSphereProgressSavedData();
        // An empty sphere id and a negative beam count are both refused.
        assertFalse(data.launch("", 1, 1));
        assertFalse(data.launch("settle", -1, 5));
        data.launch("settle", 0, 1000);
        // A thousand sails with no beams settle into nothing, so settle returns zero and no power
        // shows.
        assertEquals(BigInteger.ZERO, data.settle("settle", new Random(1), null));
        assertEquals(0.0D, power(data, "settle"));
        // Five beams carry forty sails; the rest of the sails wait.
        data.launch("settle", 5, 0);
        data.settle("settle", new Random(1), null);
        // Forty sails at ten FE each give 400.
        assertEquals(400.0D, power(data, "settle"));

        // Saving with m_7176_ into a fresh tag and loading it back must keep the waiting sails, or
        // the next settle would have none to use.
        data = DysonSphereProgressSavedData.load(data.m_7176_(new CompoundTag()));
        // With 120 more, 125 beams carry all 1000 sails (eight per beam, as forty per five). That
        // gives 10,000 FE and wraps one star.
        data.launch("settle", 120, 0);
        assertEquals(BigInteger.ONE, data.settle("settle", new Random(1), null));
        assertEquals(10_000.0D, power(data, "settle"));
        assertEquals(1, data.getTotalWrapped());
    }

    @Test
    void aSettlementWrapsAtMostTheHierarchyBatchAndADarkMatterStarAddsResonance() {
        TestWorld.world();
        // The saved tag's currentStar is overwritten with a serialized dark matter star, so the
        // loaded data works on that star.
        CompoundTag saved = new DysonSphereProgressSavedData().m_7176_(new CompoundTag());
        StarData darkMatter = new StarData("DARK_MATTER", "Dark", 1.0D, 1.0D, 0.0D, 0.0D, true);
        saved.m_128359_("currentStar", darkMatter.serializeToString());
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.load(saved);
        // A trillion beams and eight trillion sails keep the eight-to-one ratio and far exceed
        // what 100 stars take. So each settle stops at the batch of 100, and the second settle
        // adds another 100.
        data.launch("batch", 1_000_000_000_000L, 8_000_000_000_000L);
        assertEquals(BigInteger.valueOf(100), data.settle("batch", new Random(5), null));
        assertEquals(100, data.getTotalWrapped());
        // A resonance of one is read after wrapping the dark matter star, given as a calculation
        // string.
        assertEquals("1", data.getMaximumDarkMatterResonanceExact().toCalculationString());
        assertEquals(BigInteger.valueOf(100), data.settle("batch", new Random(5), null));
        assertEquals(200, data.getTotalWrapped());
    }

    @Test
    void aQiChoiceIsTakenOnceAndTheNextComesAtTenTimesTheCount() {
        DysonSphereProgressSavedData data = new DysonSphereProgressSavedData();
        // A sphere that was never launched can't take a choice.
        assertFalse(data.acceptPrimordialQiChoice("qi_rules"));
        data.launch("qi_rules", 1, 0);
        DysonSphereStructure sphere = data.getSphere("qi_rules");
        sphere.recordPrimordialQi(BigInteger.valueOf(9));
        assertFalse(sphere.hasPrimordialQiChoicePending());
        // 9 is below the first threshold and 12 reaches it.
        sphere.recordPrimordialQi(BigInteger.valueOf(3));
        assertTrue(data.acceptPrimordialQiChoice("qi_rules"));
        assertFalse(data.acceptPrimordialQiChoice("qi_rules"));
        // Taken at 12: one more makes 13, and the next choice waits for 120.
        assertEquals(BigInteger.valueOf(13), sphere.getPrimordialQi());
        // 13 + 106 = 119 is one short of 120; the single qi added next reaches it.
        sphere.recordPrimordialQi(BigInteger.valueOf(106));
        assertFalse(sphere.hasPrimordialQiChoicePending());
        sphere.recordPrimordialQi(BigInteger.ONE);
        assertTrue(sphere.hasPrimordialQiChoicePending());
    }
}
