/*
 * The test swaps a fresh DysonSphereProgressSavedData into the world's data storage under NAME, so
 * it starts with no spheres and no wrapped stars, and it puts the shared instance back in a
 * finally block. An ejector is filled once by a player's use (through hold, which sets the held
 * stack) and then through its item capability. Ticks launch the items, remaining counts what is
 * left over all slots, and the assertions follow the sphere from absent, to made and generating,
 * to wrapping its Sun.
 */
package com.tortevio.dysoncubeprojectaddon.block.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** An ejector launches beams and sails into its owner's sphere, which is made, grows and wraps its star. */
class EMRailEjectorTest {

    private static void hold(ServerPlayer player, ItemStack stack) {
        // Puts the stack in the player's inventory slot given by f_35977_, the slot the following
        // TestWorld.use acts with.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, stack);
    }

    @Test
    void launchesIntoTheOwnersSphereUntilTheSunIsWrapped() {
        DimensionDataStorage storage = TestWorld.world().m_8895_();
        // The shared instance is kept only to restore it; every assertion reads data, which sees
        // only this test's launches.
        DysonSphereProgressSavedData shared = DysonSphereProgressSavedData.get(TestWorld.world());
        DysonSphereProgressSavedData data = new DysonSphereProgressSavedData();
        storage.m_164855_(DysonSphereProgressSavedData.NAME, data);
        try {
            BlockPos pos = new BlockPos(13000, 64, 13000);
            ServerPlayer owner = TestWorld.player("ejector");
            EMRailEjectorBlockEntity ejector = (EMRailEjectorBlockEntity) TestWorld.place(pos,
                    DCPContent.Blocks.EM_RAILEJECTOR_CONTROLLER);
            // The first use binds the ejector to the user's sphere and loads the held beams.
            hold(owner, new ItemStack(DCPContent.Items.BEAM_PACKAGE.get(), 3));
            // Using with beam packages succeeds and the held stack is left empty; cobblestone at
            // the next use returns PASS and is not taken.
            assertEquals(InteractionResult.SUCCESS, TestWorld.use(owner, pos));
            assertTrue(owner.m_150109_().m_36056_().m_41619_());
            hold(owner, new ItemStack(Items.f_42594_, 5));
            assertEquals(InteractionResult.PASS, TestWorld.use(owner, pos));
            // The rest arrives through the item capability, as from a hopper: a Sun needs 125 beams and 1000 sails.
            IItemHandler slots = ejector.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
            // All five cobblestone come back from slot 1, so the slot refuses items that aren't
            // launch material.
            assertEquals(5, slots.insertItem(1, new ItemStack(Items.f_42594_, 5), false).m_41613_());
            slots.insertItem(1, new ItemStack(DCPContent.Items.BEAM.get(), 17), false);
            slots.insertItem(2, new ItemStack(DCPContent.Items.SOLAR_SAIL_PACKAGE.get(), 13), false);
            // Loaded in all: 3 beam packages, 17 beams, 13 sail packages and 64 sails make 97
            // items, the 97 used below.
            slots.insertItem(3, new ItemStack(DCPContent.Items.SOLAR_SAIL.get(), 64), false);
            String sphere = owner.m_20148_().toString();
            // No sphere exists before the first launch.
            assertNull(data.getSphere(sphere));

            // Four items a tick: the sphere is made by the first launch and generates from its built sails.
            TestWorld.tick(6);
            // Six ticks at four items a tick take 24 items: all 3 packages and 17 beams, then 4 of
            // the sail items.
            assertEquals(3 + 17 + 4, 97 - remaining(slots));
            assertEquals(0, data.getTotalWrapped());
            assertTrue(data.getSphere(sphere).getCachedTotalPowerFE() > 0);
            // After six ticks the star is still a SUN and nothing is wrapped, though the sphere
            // already generates.
            assertEquals("SUN", data.getCurrentStarData().type());

            // 25 ticks at four a tick can launch 100 items, enough for all 97.
            TestWorld.tick(19);
            assertEquals(0, remaining(slots));
            assertEquals(1, data.getTotalWrapped());
            assertNotEquals("SUN", data.getCurrentStarData().type());
            // 1000 sails at 10 FE each give the expected 10000, the same 10 per sail as the
            // receiver test's 100 sails making 1000 FE.
            assertEquals(1000 * 10, data.getSphere(sphere).getCachedTotalPowerFE());
            // After the wrap, launch(sphere, 0, 0) is expected to return false.
            assertFalse(data.launch(sphere, 0, 0));
        } finally {
            // Restoring the shared data keeps later tests off this test's sphere.
            storage.m_164855_(DysonSphereProgressSavedData.NAME, shared);
        }
    }

    /**
     * Adds the stack counts of every slot of the handler.
     */
    private static int remaining(IItemHandler slots) {
        int count = 0;
        for (int slot = 0; slot < slots.getSlots(); slot++) count += slots.getStackInSlot(slot).m_41613_();
        return count;
    }
}
