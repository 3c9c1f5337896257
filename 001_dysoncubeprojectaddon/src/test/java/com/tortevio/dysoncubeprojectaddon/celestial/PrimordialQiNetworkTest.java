/*
 * Tests the Primordial Qi choice flow. Qi recorded on a sphere sets a choice pending, and the
 * server scans online owners every 20 ticks and opens the choice screen on their client. The
 * server drops an invalid index, while a button click is applied on the next server tick, adding
 * one qi and reporting the choice in chat. claimChoice succeeds once per pending choice, and the
 * next one comes due at ten times the count at which it was claimed.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.jupiter.api.Test;

/** An online owner with a pending Primordial Qi choice is prompted, picks on the screen, and gains qi. */
class PrimordialQiNetworkTest {

    /**
     * Records qi on top of whatever the sphere already holds and saves it, so repeated calls on
     * one id add up: 9 then 3 gives 12.
     */
    private static DysonSphereStructure sphereWithQi(String id, long qi) {
        DysonSphereStructure sphere = DysonSphereProgressSavedData.get(TestWorld.world()).getOrCreateSphere(id);
        CelestialProgress star = CelestialLifecycle.readSphere(sphere);
        star.recordPrimordialQi(BigInteger.valueOf(qi));
        CelestialLifecycle.persist(sphere, star);
        return sphere;
    }

    @Test
    void pendingChoiceIsPromptedAndTheChosenButtonAddsQi() {
        EntityPlayerMP owner = TestWorld.player("qi-owner");
        DysonSphereStructure sphere = sphereWithQi(owner.func_110124_au().toString(), 10);
        Minecraft mc = Minecraft.func_71410_x();
        // Clears any open screen so the loop below can tell when the prompt arrives.
        mc.func_147108_a(null);
        TestWorld.online(owner, 0);
        TestWorld.playAsClient(owner);
        try {
            // The server scans every 20 ticks.
            for (int i = 0; i < 20 && mc.field_71462_r == null; i++) TestWorld.tick(1);
            assertInstanceOf(PrimordialQiChoiceScreen.class, mc.field_71462_r);
            // An index outside root, law and vein is dropped by the server.
            PrimordialQiNetwork.choose(3);
            TestWorld.tick(1);
            assertTrue(CelestialLifecycle.readSphere(sphere).hasPrimordialQiChoicePending());
            // Clicking button 1 picks law, which takes qi from 10 to 11 and closes the screen.
            TestWorld.click(1);
            assertNull(mc.field_71462_r);
            // The answer is applied on the next server tick.
            TestWorld.tick(1);
            CelestialProgress star = CelestialLifecycle.readSphere(sphere);
            assertEquals(BigInteger.valueOf(11), star.getPrimordialQi());
            assertFalse(star.hasPrimordialQiChoicePending());
            assertEquals("gui.dysoncubeproject.primordial_qi.choice_law",
                    owner.receivedChat.get(owner.receivedChat.size() - 1).func_150260_c());
        } finally {
            TestWorld.offline(owner);
            mc.func_147108_a(null);
        }
    }

    @Test
    void aChoiceIsClaimedOnceAndTheNextComesAtTenTimesTheCount() {
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(TestWorld.world());
        // A null sphere claims nothing.
        assertFalse(PrimordialQiNetwork.claimChoice(data, null));
        DysonSphereStructure sphere = sphereWithQi("qi-threshold", 9);
        // Nine qi is not yet enough for a choice; adding 3 reaches 12, which is.
        assertFalse(PrimordialQiNetwork.claimChoice(data, sphere));
        sphere = sphereWithQi("qi-threshold", 3);
        assertTrue(PrimordialQiNetwork.claimChoice(data, sphere));
        assertFalse(PrimordialQiNetwork.claimChoice(data, sphere));
        // Claimed at 12 qi: one more makes 13, and the next choice waits for 120.
        assertEquals(BigInteger.valueOf(13), CelestialLifecycle.readSphere(sphere).getPrimordialQi());
        // 13 plus 106 is 119, one short of the 120 threshold; one more reaches it and sets a
        // choice pending.
        sphere = sphereWithQi("qi-threshold", 106);
        assertFalse(CelestialLifecycle.readSphere(sphere).hasPrimordialQiChoicePending());
        sphere = sphereWithQi("qi-threshold", 1);
        assertTrue(CelestialLifecycle.readSphere(sphere).hasPrimordialQiChoicePending());
    }
}
