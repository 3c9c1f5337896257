/*
 * Primordial Qi on a sphere that starts at 9 rises to 10 once the owner's Cosmic Heart consumes
 * packages, which leaves a choice pending. The server then opens the choice screen on the owner's
 * client, and pressing a path closes it, adds one more Qi, clears the pending flag and reports the
 * choice in chat. An ore processing hub placed afterwards draws the owner's Qi total as its
 * upgrade points, so all three stages read the same sphere record.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Primordial Qi grows with a heart's wraps, its owner is asked to choose, and the ore hub's points follow. */
class PrimordialQiScreenTest {

    @Test
    void qiFromAHeartsWrapsIsChosenOnItsScreenAndBecomesOreHubUpgradePoints() {
        CompoundTag heart = new CompoundTag();
        heart.m_128359_("batch", "200000000");
        heart.m_128359_("requiredBeams", "100");
        heart.m_128359_("requiredSails", "800");
        // The heart's batch and required counts are stored as strings on the tag, and the save
        // built from them is handed to withSave below.
        CompoundTag save = CosmicHeartScreenTest.save("499999", heart);
        CompoundTag sphere = new CompoundTag();
        sphere.m_128359_("primordialQi", "9");
        // The sphere is keyed by the UUID derived from the bytes of "qi", the same name passed to
        // withSave, so the lookup by the owner's UUID further down must find this record and its
        // starting Qi of 9.
        save.m_128469_("spheres").m_128365_(UUID.nameUUIDFromBytes("qi".getBytes()).toString(), sphere);
        CosmicHeartScreenTest.withSave(save, "qi", 13400, (owner, slots) -> {
            // The batch's 200,000,000 wraps past 500,000 bring its online owner one Qi: 10, a choice.
            slots.insertItem(0, new ItemStack(DCPContent.Items.BEAM_PACKAGE.get(), 3), false);
            slots.insertItem(1, new ItemStack(DCPContent.Items.SOLAR_SAIL_PACKAGE.get(), 12), false);
            // Four ticks let the heart take in both slots before the record is read; the asserts
            // check that 9 has become 10.
            TestWorld.tick(4);
            DysonSphereStructure own = DysonSphereProgressSavedData.get(TestWorld.world())
                    .getSphere(owner.m_20148_().toString());
            assertEquals(BigInteger.TEN, own.getPrimordialQi());
            assertTrue(own.hasPrimordialQiChoicePending());

            // The server asks within 20 ticks; the chosen path comes back and adds one more.
            for (int i = 0; i < 20 && !(TestWorld.screen() instanceof PrimordialQiChoiceScreen); i++) TestWorld.tick(1);
            assertInstanceOf(PrimordialQiChoiceScreen.class, TestWorld.screen());
            // Pressing the law path must close the screen, raise Qi from 10 to 11 and clear the
            // pending flag.
            TestWorld.press("gui.dysoncubeproject.primordial_qi.choice_law");
            assertNull(TestWorld.screen());
            assertEquals(BigInteger.valueOf(11), own.getPrimordialQi());
            assertFalse(own.hasPrimordialQiChoicePending());
            List<Component> said = owner.receivedMessages();
            // Only the last chat line is checked, so any earlier messages to the owner do not
            // affect the result.
            assertEquals("gui.dysoncubeproject.primordial_qi.choice_law", said.get(said.size() - 1).getString());

            BlockPos hub = new BlockPos(13402, 64, 13100);
            TestWorld.place(hub, TestWorld.block("ore_processing_hub"));
            TestWorld.use(owner, hub);
            // The hub's drawn text must show 11, the Qi after the choice, and the whole drawn text
            // is the failure message.
            assertTrue(TestWorld.draw().contains("Upgrade points: 11"), TestWorld.draw().toString());
        });
    }
}
