package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Jobs 25 and 26: Dyson crafting and parallel units form one capped CPU that runs extra jobs in sessions. */
class DysonCraftingUnitTest {

    @Test
    void twoCraftingUnitsAndAParallelUnitFormOneCappedCpuNamedWithAleph() {
        IGrid grid = units(19020);
        List<ICraftingCPU> cpus = cpus(grid);
        assertEquals(1, cpus.size());
        CraftingCPUCluster cpu = (CraftingCPUCluster) cpus.get(0);
        assertEquals(Long.MAX_VALUE, cpu.getAvailableStorage());
        assertEquals(Integer.MAX_VALUE, cpu.getCoProcessors());
        assertTrue(cpu.getName().getString().endsWith(" [ℵ₀]"), cpu.getName().getString());
    }

    /**
     * A powered drive with a crafting unit, a parallel unit and a second crafting unit in a row west of it; the
     * units join the drive's grid and form one CPU.
     */
    static IGrid units(int x) {
        AE2Net.drive(new BlockPos(x, 64, 0));
        TestWorld.place(new BlockPos(x - 1, 64, 0), AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(new BlockPos(x - 2, 64, 0), AE2Net.block("dyson_parallel_unit"));
        TestWorld.place(new BlockPos(x - 3, 64, 0), AE2Net.block("dyson_crafting_unit"));
        TestWorld.tick(1);
        return ((appeng.blockentity.storage.DriveBlockEntity) TestWorld.world().m_7702_(new BlockPos(x, 64, 0)))
                .getMainNode().getGrid();
    }

    static List<ICraftingCPU> cpus(IGrid grid) {
        return new ArrayList<>(grid.getCraftingService().getCpus());
    }
}
