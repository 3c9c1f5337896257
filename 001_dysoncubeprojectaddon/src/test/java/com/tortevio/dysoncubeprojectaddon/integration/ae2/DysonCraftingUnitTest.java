package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.util.WorldCoord;
import appeng.tile.storage.TileDrive;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import org.junit.jupiter.api.Test;

/** Job 28: Dyson crafting and parallel units form a crafting CPU (the capped storage and sessions are mixins). */
class DysonCraftingUnitTest {

    @Test
    void aCraftingUnitAndAParallelUnitFormOneCpuWithUnboundedStorageAndSixteenCoProcessors() {
        EntityPlayerMP player = TestWorld.player("ae2-units");
        TileDrive drive = AE2Net.drive(9600, 64, 9000);
        TestWorld.place(player, 9601, 64, 9000, AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(player, 9602, 64, 9000, AE2Net.block("dyson_parallel_unit"));
        TestWorld.tick(2);

        List<ICraftingCPU> cpus = List.copyOf(drive.getProxy().getGrid().<ICraftingGrid>getCache(ICraftingGrid.class).getCpus());
        assertEquals(1, cpus.size());
        assertEquals(Long.MAX_VALUE, cpus.get(0).getAvailableStorage());
        assertEquals(16, cpus.get(0).getCoProcessors());
    }

    @Test
    void theStructureCheckWantsAnUnbrokenBoxOfCraftingTilesHoldingADysonUnit() {
        EntityPlayerMP player = TestWorld.player("ae2-units-check");
        World world = TestWorld.world();
        TestWorld.place(player, 9610, 64, 9000, AE2Net.block("dyson_parallel_unit"));
        TestWorld.place(player, 9611, 64, 9000, AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(player, 9613, 64, 9000, AE2Net.block("dyson_parallel_unit"));
        assertTrue(DysonCraftingCapacity.hasValidDysonStorage(world, at(9610), at(9611)));
        assertFalse(DysonCraftingCapacity.hasValidDysonStorage(world, at(9610), at(9610)));
        assertFalse(DysonCraftingCapacity.hasValidDysonStorage(world, at(9611), at(9613)));
    }

    private static WorldCoord at(int x) {
        return new WorldCoord(x, 64, 9000);
    }
}
