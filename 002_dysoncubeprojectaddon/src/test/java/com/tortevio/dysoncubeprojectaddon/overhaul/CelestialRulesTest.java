package com.tortevio.dysoncubeprojectaddon.overhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The rules the ejector's wraps rest on: what a star needs, and which star comes next. */
class CelestialRulesTest {

    private static StarData star(double radius) {
        return new StarData("TEST", "Test", radius, 1.0D, 1.0D, 0.0D, false);
    }

    @Test
    void sailsScaleWithTheRadiusSquaredAndBeamsCarryEightEach() {
        assertEquals(BigInteger.valueOf(1000), CelestialRules.requiredSails(StarData.SUN, 1000));
        assertEquals(BigInteger.valueOf(125), CelestialRules.requiredBeams(StarData.SUN, 1000, 8));
        assertEquals(BigInteger.valueOf(40), CelestialRules.requiredSails(star(0.2D), 1000));
        assertEquals(BigInteger.valueOf(5), CelestialRules.requiredBeams(star(0.2D), 1000, 8));
        // Rounded up, never below one; a star without a usable radius counts as the Sun's.
        assertEquals(BigInteger.valueOf(6), CelestialRules.requiredBeams(star(0.21D), 1000, 8));
        assertEquals(BigInteger.ONE, CelestialRules.requiredSails(star(1.0E-14D), 1000));
        assertEquals(BigInteger.valueOf(1000), CelestialRules.requiredSails(star(0.0D), 1000));
    }

    @Test
    void theWrapCountUnlocksKindsAndAConfiguredStarCanComeUp() throws Exception {
        TestWorld.world();
        assertEquals("QUASAR", CelestialRules.roll(BigInteger.valueOf(1000), new Random(1)).type());
        assertEquals("ANTI_M_TYPE", CelestialRules.roll(BigInteger.valueOf(5000), new Random(1)).type());
        Path file = FMLPaths.CONFIGDIR.get().resolve("dysoncubeproject_addon-common.toml");
        String original = Files.readString(file);
        // An entry whose minimum wrapped count is no number is skipped at load and spoils no roll.
        Files.writeString(file, original.replace("customStars = []",
                "customStars = [\"star|Test Star|0.5|1.0|5000|0|false|1000000|3|dysoncubeproject_addon:star\", "
                        + "\"odd|Odd Star|0.5|1.0|5000|0|false|1000000|three|dysoncubeproject_addon:star\"]"));
        TestWorld.tick(1);
        try {
            Random random = new Random(13);
            // Below its minimum wrapped count the configured star never comes up; from there it competes with the
            // built-in kinds, here at even odds.
            for (int i = 0; i < 20; i++) {
                assertNotEquals("star", CelestialRules.roll(BigInteger.TWO, random).type());
            }
            Set<String> rolled = new HashSet<>();
            for (int i = 0; i < 20; i++) rolled.add(CelestialRules.roll(BigInteger.valueOf(3), random).type());
            assertTrue(rolled.contains("star") && rolled.size() > 1, rolled.toString());
            assertEquals(BigInteger.valueOf(250), CelestialRules.requiredSails(
                    StarDefinitionRegistry.byId("star").toStarData(), 1000));
        } finally {
            Files.writeString(file, original);
            TestWorld.tick(1);
        }
    }
}
