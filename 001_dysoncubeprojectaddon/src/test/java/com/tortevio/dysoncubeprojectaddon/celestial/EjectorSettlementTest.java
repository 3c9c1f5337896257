/*
 * Exercises the ejector settlement in a live test world. The force command arms a Cosmic Heart for
 * the sphere the player subscribes to. Launched beam and sail packages settle into the star until
 * it wraps, and the star then changes type. The heart goes active on that sphere, and the surplus
 * is held as reserve. The next settlement pays that reserve into the heart. The second test checks
 * offerLaunch directly, and checks that redirectLauncher moves another sphere's reserve to an
 * active heart's sphere only once.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.block.EMRailEjectorTile;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.world.DysonAddonSphereData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** Ejector ticks settle the launched stock into the star, wrap it, and start and feed a Cosmic Heart. */
class EjectorSettlementTest {

    /**
     * Flattens the player's received chat to plain strings in arrival order.
     */
    private static List<String> chat(EntityPlayerMP player) {
        return player.receivedChat.stream().map(IChatComponent::func_150260_c).toList();
    }

    @Test
    void launchedStockWrapsTheStarAndAForcedHeartTakesTheRest() {
        WorldServer world = TestWorld.world();
        EntityPlayerMP owner = TestWorld.player("ejector-owner");
        TestWorld.online(owner, 4);
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(world);
        data.subscribe(owner.func_110124_au().toString(), "ejector-star");
        DysonSphereStructure sphere = data.getOrCreateSphere("ejector-star");
        // A heart of its own for this test; the shared one is put back afterwards.
        CosmicHeart shared = CosmicHeart.get(world);
        // A fresh heart is stored under the shared ID so the tick code finds this one; the finally
        // block puts the original back.
        CosmicHeart heart = new CosmicHeart(CosmicHeart.ID);
        world.field_72988_C.func_75745_a(CosmicHeart.ID, heart);
        TestWorld.place(owner, -7100, 64, -7100, DysonCubeProject.EM_RAILEJECTOR_CONTROLLER);
        EMRailEjectorTile ejector = (EMRailEjectorTile) world.func_147438_o(-7100, 64, -7100);
        try {
            // Without an id the command arms the sphere the player subscribes to.
            TestWorld.host().server.func_71187_D().func_71556_a(owner, "dysoncubeproject force_next_cosmic_heart");
            assertEquals(List.of("commands.dysoncubeproject.force_cosmic_heart.success ejector-star"), chat(owner));
            // 144 beams and 1008 sails for a Sun that needs 125 and 1000; four items launch per tick.
            ejector.func_70299_a(0, new ItemStack(DysonCubeProject.BEAM_PACKAGE, 4));
            ejector.func_70299_a(1, new ItemStack(DysonCubeProject.SOLAR_SAIL_PACKAGE, 14));
            // After five ticks the beams read 125, capped at the star's need, while the surplus
            // waits and nothing has wrapped yet.
            TestWorld.tick(5);
            CelestialProgress star = CelestialLifecycle.readSphere(sphere);
            assertEquals(BigInteger.valueOf(125), star.getBeams());
            assertEquals(BigInteger.ZERO, star.getTotalWrapped());

            // The sixth tick settles: the wrap completes, the star moves on and the heart
            // activates. 144 minus 125 leaves 19 beams and 1008 minus 1000 leaves 8 sails in
            // reserve.
            TestWorld.tick(1);
            star = CelestialLifecycle.readSphere(sphere);
            assertEquals(BigInteger.ONE, star.getTotalWrapped());
            assertNotEquals("SUN", star.getCurrentStar().type());
            assertTrue(heart.active());
            assertEquals("ejector-star", heart.sphereId());
            assertTrue(chat(owner).contains("message.dysoncubeproject.cosmic_heart_batch"));
            DysonAddonSphereData stock = DysonAddonSphereData.fromSphere(sphere);
            assertEquals(BigNumber.valueOf(19L), stock.getBeamReserve());
            assertEquals(BigNumber.valueOf(8L), stock.getSolarPanelReserve());

            // The next settlement pays what is left into the heart.
            TestWorld.tick(1);
            assertEquals(BigInteger.valueOf(19), heart.beams());
            assertEquals(BigInteger.valueOf(8), heart.sails());
            assertTrue(DysonAddonSphereData.fromSphere(sphere).getBeamReserve().isZero());
        } finally {
            world.func_147468_f(-7100, 64, -7100);
            world.field_72988_C.func_75745_a(CosmicHeart.ID, shared);
            TestWorld.offline(owner);
        }
    }

    @Test
    void anActiveHeartTakesOverOtherSpheresStock() {
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(TestWorld.world());
        DysonSphereStructure target = data.getOrCreateSphere("redirect-heart");
        DysonSphereStructure other = data.getOrCreateSphere("redirect-other");
        // An offer of zero beams and zero sails is refused. With the last flag set, an offer is
        // accepted but leaves the beam reserve at zero. Without the flag, the same offer stores 10
        // beams.
        assertFalse(DysonAddonSphereData.offerLaunch(other, 0, 0, false));
        assertTrue(DysonAddonSphereData.offerLaunch(other, 10, 20, true));
        assertTrue(DysonAddonSphereData.fromSphere(other).getBeamReserve().isZero());
        assertTrue(DysonAddonSphereData.offerLaunch(other, 10, 20, false));

        CosmicHeart heart = new CosmicHeart("redirect-test");
        // While the heart is inactive, the launcher keeps its own sphere id.
        assertEquals("redirect-other", CelestialLifecycle.redirectLauncher(data, heart, "redirect-other"));
        assertTrue(heart.activate("redirect-heart", BigInteger.ONE, BigInteger.ONE, BigInteger.ONE));
        // Once the heart is active, a launch from another sphere is sent to the heart's sphere,
        // and that sphere's 10 beams move with it.
        assertEquals("redirect-heart", CelestialLifecycle.redirectLauncher(data, heart, "redirect-other"));
        assertTrue(DysonAddonSphereData.fromSphere(other).getBeamReserve().isZero());
        assertEquals(BigNumber.valueOf(10L), DysonAddonSphereData.fromSphere(target).getBeamReserve());
        // The stock moves once; the heart's own sphere keeps its id.
        assertEquals("redirect-heart", CelestialLifecycle.redirectLauncher(data, heart, "redirect-heart"));
        assertEquals(BigNumber.valueOf(10L), DysonAddonSphereData.fromSphere(target).getBeamReserve());
    }
}
