/*
 * Checks which capabilities each addon block entity exposes once placed, and that handlers from a
 * lookup stay the same object and become absent when the block is removed. Placement goes through
 * TestWorld, which starts the mod once per run and sets blocks in its overworld. Each block's
 * result is written as a five-character mask so that one string comparison covers all five
 * capabilities.
 */
package com.tortevio.dysoncubeprojectaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import org.junit.jupiter.api.Test;
import org.mob.dysoncubeproject.block.RayReceiverBlock;
import sonar.fluxnetworks.api.FluxCapabilities;

/** The capabilities DCPForgeCapabilities.attach gives each block entity when it is placed. */
class DCPForgeCapabilitiesTest {
    /** In order: big-number, Flux and Forge energy, items, fluids. */
    private static final List<Capability<?>> CAPABILITIES = List.of(DCPFluxCapabilities.BIG_NUMBER_ENERGY,
            FluxCapabilities.FN_ENERGY_STORAGE, ForgeCapabilities.ENERGY, ForgeCapabilities.ITEM_HANDLER,
            ForgeCapabilities.FLUID_HANDLER);

    /**
     * Builds one character per entry of CAPABILITIES, in that order, querying with a null side:
     * '1' when the LazyOptional is present, else '0'. For example, "11100" means big-number, Flux
     * and Forge energy are present, and item and fluid handlers are absent.
     */
    private static String present(BlockEntity entity) {
        StringBuilder found = new StringBuilder();
        for (Capability<?> capability : CAPABILITIES) found.append(entity.getCapability(capability, null).isPresent() ? '1' : '0');
        return found.toString();
    }

    @Test
    void eachMachineGetsItsCapabilities() {
        // A LinkedHashMap keeps the blocks in insertion order, so they are placed along x in the
        // order listed.
        Map<Block, String> expected = new LinkedHashMap<>();
        expected.put(DCPContent.Blocks.RAY_RECEIVER_CONTROLLER, "11100");
        expected.put(RayReceiverBlock.RAY_RECEIVER, "11100");
        expected.put(TestWorld.block("dyson_hub"), "11100");
        expected.put(TestWorld.block("cosmic_mining_hub"), "11111");
        expected.put(TestWorld.block("big_number_energy_output_port"), "11100");
        expected.put(TestWorld.block("laser_energy_input_port"), "11100");
        expected.put(TestWorld.block("mining_item_output_port"), "00010");
        expected.put(TestWorld.block("mining_fluid_output_port"), "00001");
        expected.put(TestWorld.block("ore_processing_hub"), "00010");
        expected.put(TestWorld.block("biological_catch_hub"), "11110");
        expected.put(TestWorld.block("biological_processing_hub"), "11110");
        expected.put(TestWorld.block("biological_joint_controller"), "11110");
        expected.put(TestWorld.block("mana_output_port"), "00000");
        // x advances by 3 after each placement, so every block gets its own position and no
        // placement overwrites an earlier one.
        int x = 18300;
        for (Map.Entry<Block, String> entry : expected.entrySet()) {
            BlockEntity entity = TestWorld.place(new BlockPos(x, 64, 0), entry.getKey());
            x += 3;
            // The block's toString is the failure message, so a wrong mask names the block that
            // produced it.
            assertEquals(entry.getValue(), present(entity), entry.getKey().toString());
        }
    }

    @Test
    void aLookupKeepsItsHandlerUntilTheBlockIsBroken() {
        BlockPos pos = new BlockPos(18300, 64, 10);
        BlockEntity hub = TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));
        LazyOptional<?> energy = hub.getCapability(ForgeCapabilities.ENERGY, null);
        // Two lookups of the same capability must resolve to the same handler instance, not a new
        // one per call.
        assertSame(energy.orElse(null), hub.getCapability(ForgeCapabilities.ENERGY, null).orElse(null));
        LazyOptional<?> items = hub.getCapability(ForgeCapabilities.ITEM_HANDLER, null);

        // Flag 3 both notifies neighbours and sends the change to clients. Replacing the hub with
        // air must invalidate the LazyOptionals taken before it, and must leave no block entity at
        // the position.
        TestWorld.world().m_7731_(pos, Blocks.AIR.m_49966_(), 3);
        assertFalse(energy.isPresent());
        assertFalse(items.isPresent());
        assertTrue(TestWorld.world().m_7702_(pos) == null);
    }
}
