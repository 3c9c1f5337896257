/*
 * Checks that while a Cosmic Heart batch is live on a sphere, the machine progress view reports
 * the heart's own progress as its "percent" string. The world's shared heart is swapped for a
 * fresh one under the same ID and restored afterwards.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;

/** The machine progress view while a Cosmic Heart batch is live on the sphere. */
class MachineSphereProgressTest {

    @Test
    void liveHeartShowsTheHeartPercent() {
        WorldServer world = TestWorld.world();
        DysonSphereStructure sphere = DysonSphereProgressSavedData.get(world).getOrCreateSphere("msp-heart");
        // A heart of its own for this test; the shared one is put back afterwards.
        CosmicHeart shared = CosmicHeart.get(world);
        CosmicHeart heart = new CosmicHeart(CosmicHeart.ID);
        world.field_72988_C.func_75745_a(CosmicHeart.ID, heart);
        try {
            BigInteger two = BigInteger.TWO;
            assertTrue(heart.activate("msp-heart", two, two, BigInteger.ONE));
            // Pays half the required beams and no sails, and the result reads as 25 percent.
            heart.accept(heart.requiredBeams().divide(two), BigInteger.ZERO);
            String percent = MachineSphereProgress.describe(world, "msp-heart", sphere).func_74779_i("percent");
            // The view's percent is the heart's progress in plain notation, with trailing zeros
            // stripped.
            assertEquals(heart.progress().stripTrailingZeros().toPlainString(), percent);
            assertEquals("25", percent);
        } finally {
            world.field_72988_C.func_75745_a(CosmicHeart.ID, shared);
        }
    }
}
