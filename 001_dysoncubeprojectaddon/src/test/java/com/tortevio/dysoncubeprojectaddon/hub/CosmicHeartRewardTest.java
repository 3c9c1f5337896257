package com.tortevio.dysoncubeprojectaddon.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.function.BiConsumer;

import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialLifecycle;
import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart.Rule;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** Settling a completed Cosmic Heart batch with a reward plan sent from the hub. */
class CosmicHeartRewardTest {

    /**
     * Runs the check with a heart of its own, completed with a batch of one on the player's sphere, while the
     * player has its hub's window open; the shared heart is put back afterwards.
     */
    private static void withCompletedHeart(String name, int x, BiConsumer<EntityPlayerMP, CosmicHeart> check) {
        WorldServer world = TestWorld.world();
        CosmicHeart shared = CosmicHeart.get(world);
        CosmicHeart heart = new CosmicHeart(CosmicHeart.ID);
        world.field_72988_C.func_75745_a(CosmicHeart.ID, heart);
        try {
            EntityPlayerMP owner = DysonHubTest.playerAt(name, x, 64, 6300);
            DysonSphereStructure sphere = DysonHubTest.sphereOf(owner);
            sphere.setStructureProjection(10, 80);
            TestWorld.place(owner, x, 64, 6300, DysonHubTest.hubBlock());
            TestWorld.tick(1);
            assertTrue(heart.activate(owner.func_110124_au().toString(), BigInteger.ONE, BigInteger.ONE, BigInteger.ONE));
            heart.accept(heart.requiredBeams(), heart.requiredSails());
            assertTrue(TestWorld.use(owner, x, 64, 6300));
            TestWorld.playAsClient(owner);
            check.accept(owner, heart);
        } finally {
            world.field_72988_C.func_75745_a(CosmicHeart.ID, shared);
        }
    }

    private static String lastChat(EntityPlayerMP player) {
        List<IChatComponent> chat = player.receivedChat;
        return chat.isEmpty() ? "" : ((ChatComponentTranslation) chat.get(chat.size() - 1)).func_150268_i();
    }

    @Test
    void rewardPlanFromTheHeartScreenDoublesStarOutput() {
        withCompletedHeart("heart-reward", 6300, (owner, heart) -> {
            DysonSphereStructure sphere = DysonHubTest.sphereOf(owner);
            BigNumber before = CelestialLifecycle.generatedPower(sphere);
            Minecraft mc = Minecraft.func_71410_x();
            TestWorld.showScreen(owner);
            TestWorld.click(3);
            TestWorld.click(4);
            assertInstanceOf(CosmicHeartScreen.class, mc.field_71462_r);
            // "max" on the output row, then confirm: the whole batch goes to that rule.
            TestWorld.click(Rule.ALL_STAR_OUTPUT_X2.ordinal() * 3);
            TestWorld.click(Rule.values().length * 3);
            assertInstanceOf(DysonHubScreen.class, mc.field_71462_r);
            TestWorld.tick(1);

            assertFalse(heart.complete());
            assertEquals(BigInteger.ONE, heart.applied(Rule.ALL_STAR_OUTPUT_X2));
            assertEquals("message.dysoncubeproject.cosmic_heart.reward_batch_saved", lastChat(owner));
            assertEquals(before.multiplySmallInteger(2), CelestialLifecycle.generatedPower(sphere));
        });
    }

    @Test
    void planPartsMustMatchTheWindowAndCoverTheBatch() {
        withCompletedHeart("heart-parts", 6310, (owner, heart) -> {
            DysonHubContainer menu = (DysonHubContainer) owner.field_71070_bA;
            int window = menu.field_75152_c;
            long token = menu.tile.view.func_74763_f("rewardToken");
            int said = owner.receivedChat.size();
            // Parts with another window's token are dropped unanswered.
            CosmicHeartNetwork.send(window, heart.revision(), token + 1, "*;0;0;0;0;0;0");
            TestWorld.tick(1);
            assertTrue(heart.complete());
            assertEquals(said, owner.receivedChat.size());
            // A plan that leaves part of the batch unclaimed is refused.
            CosmicHeartNetwork.send(window, heart.revision(), token, "0;0;0;0;0;0;0");
            TestWorld.tick(1);
            assertTrue(heart.complete());
            assertEquals("message.dysoncubeproject.cosmic_heart.reward_invalid", lastChat(owner));
            // A plan longer than one part arrives in parts and is put back together.
            CosmicHeartNetwork.send(window, heart.revision(), token, "0;0;0;0;" + "0".repeat(20_000) + "1;0;0");
            TestWorld.tick(1);
            assertFalse(heart.complete());
            assertEquals(BigInteger.ONE, heart.applied(Rule.LAYER_UNLOCK_THRESHOLD_HALVE));
        });
    }
}
