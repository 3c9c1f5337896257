/*
 * Tests an amplifier block that gains wear on a 20-tick step and is repaired with strange alloy.
 * Damage is always read by saving the block to a fresh compound, so the asserts see exactly what a
 * world save would store. The first test drives real ticks and right-clicks through the test
 * world. The second calls the wear step directly with chosen tick counts to check the slowdown
 * past half and the stop at 100. It also checks that loaded values are clamped.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;

/** The black hole amplifier wears every 20 ticks and is repaired by right-clicking with strange alloy. */
class BlackHoleAmplifierTest {

    /**
     * Writes the block's state into an empty compound and reads "amplifierDamage" back, so no
     * accessor is needed.
     */
    private static float damage(BlackHoleAmplifier amplifier) {
        NBTTagCompound tag = new NBTTagCompound();
        amplifier.func_145841_b(tag);
        return tag.func_74760_g("amplifierDamage");
    }

    /**
     * Returns the text of the newest chat message; List.get throws if the player has received
     * none.
     */
    private static String lastChat(EntityPlayerMP player) {
        return player.receivedChat.get(player.receivedChat.size() - 1).func_150260_c();
    }

    @Test
    void wearGrowsAndAlloyRepairsIt() {
        WorldServer world = TestWorld.world();
        EntityPlayerMP player = TestWorld.player("amplifier-keeper");
        TestWorld.place(player, -7300, 64, -7300, GameRegistry.findBlock(DysonAddon.ID, "black_hole_amplifier"));
        BlackHoleAmplifier amplifier = (BlackHoleAmplifier) world.func_147438_o(-7300, 64, -7300);
        try {
            // Forty ticks give two 20-tick steps, and 0.2 in total means 0.1 per step below half.
            TestWorld.tick(40);
            assertEquals(0.2F, damage(amplifier), 1e-6F);
            assertTrue(TestWorld.use(player, -7300, 64, -7300));
            assertEquals("dysoncubeproject_addon.amplifier.damage 0.2", lastChat(player));

            // Puts two alloy into the selected hotbar slot, so the next use holds them.
            player.field_71071_by.field_70462_a[player.field_71071_by.field_70461_c] =
                    new ItemStack(DysonCubeProject.STRANGE_ALLOY, 2);
            TestWorld.use(player, -7300, 64, -7300);
            assertEquals("dysoncubeproject_addon.amplifier.repaired 0.0", lastChat(player));
            assertEquals(0F, damage(amplifier));
            assertEquals(1, player.func_70694_bm().field_77994_a);
            // Nothing left to repair: the alloy is kept.
            TestWorld.use(player, -7300, 64, -7300);
            assertEquals("dysoncubeproject_addon.amplifier.damage 0.0", lastChat(player));
            assertEquals(1, player.func_70694_bm().field_77994_a);
        } finally {
            world.func_147468_f(-7300, 64, -7300);
        }
    }

    @Test
    void wearSlowsAtHalfStopsAtFullAndSavedDamageIsClamped() {
        TestWorld.world();
        BlackHoleAmplifier amplifier = new BlackHoleAmplifier();
        // The first step lands at tick 20; at 39 fewer than 20 ticks have passed since it, so no
        // wear is applied and false comes back.
        assertTrue(amplifier.applyWear(20));
        assertFalse(amplifier.applyWear(39));
        long now = 20;
        while (damage(amplifier) < 50F) amplifier.applyWear(now += 20);
        float half = damage(amplifier);
        amplifier.applyWear(now += 20);
        // Past half, one step adds only 0.005 instead of 0.1; the tolerance absorbs float
        // rounding.
        assertEquals(0.005F, damage(amplifier) - half, 1e-4F);
        while (amplifier.applyWear(now += 20)) continue;
        assertEquals(100F, damage(amplifier));

        NBTTagCompound saved = new NBTTagCompound();
        // A NaN in the save loads as 0, and 250 loads as the 100 cap.
        saved.func_74776_a("amplifierDamage", Float.NaN);
        amplifier.func_145839_a(saved);
        assertEquals(0F, damage(amplifier));
        saved.func_74776_a("amplifierDamage", 250F);
        amplifier.func_145839_a(saved);
        assertEquals(100F, damage(amplifier));
    }
}
