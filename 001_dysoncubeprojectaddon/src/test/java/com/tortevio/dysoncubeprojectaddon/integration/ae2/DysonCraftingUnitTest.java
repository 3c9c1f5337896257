package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.item.AEItemStack;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.jupiter.api.Test;

/** Dyson crafting and parallel units form one capped crafting CPU that runs extra jobs in sessions. */
class DysonCraftingUnitTest {

    @Test
    void twoDysonUnitsAndAParallelUnitFormOneCappedCpuThatTakesASecondJobInASession() {
        EntityPlayerMP player = TestWorld.player("ae2-units");
        IAEItemStack level2 = AEItemStack.create(AE2Net.compressed("compressed_iron_block", 2));
        IGrid grid = cpuNetwork(player, 9600);
        List<ICraftingCPU> cpus = cpus(grid);
        assertEquals(1, cpus.size());
        CraftingCPUCluster host = (CraftingCPUCluster) cpus.get(0);
        assertEquals(Long.MAX_VALUE, host.getAvailableStorage());
        assertEquals(Integer.MAX_VALUE, host.getCoProcessors());

        assertNotNull(submit(host, grid, level2));
        TestWorld.tick(1);
        // While the host works, the grid is offered a session of the same units for the next job.
        CraftingCPUCluster session = (CraftingCPUCluster) cpus(grid).stream().filter(cpu -> cpu != host)
                .findFirst().orElseThrow();
        assertEquals(host.getName() + " #2", session.getName());
        assertNotNull(submit(session, grid, level2));
        assertNull(submit(host, grid, level2));
        TestWorld.tick(1);
        assertEquals(3, cpus(grid).size());
    }

    /**
     * The workbench network (compressed iron level 1 in a Dyson cell, the pattern to level 2, a crafting and a
     * parallel unit) with a second crafting unit on the far side of the parallel one.
     */
    static IGrid cpuNetwork(EntityPlayerMP player, int x) {
        DysonWorkbenchTest.network(player, x, AEItemStack.create(AE2Net.compressed("compressed_iron_block", 1)),
                AEItemStack.create(AE2Net.compressed("compressed_iron_block", 2)));
        TestWorld.place(player, x - 3, 64, 9000, AE2Net.block("dyson_crafting_unit"));
        TestWorld.tick(1);
        return ((appeng.tile.storage.TileDrive) TestWorld.world().func_147438_o(x, 64, 9000)).getProxy().getGrid();
    }

    static List<ICraftingCPU> cpus(IGrid grid) {
        return new ArrayList<>(grid.<ICraftingGrid>getCache(ICraftingGrid.class).getCpus());
    }

    /** A player's crafting job for one of the stack, as AE2's crafting status screen submits it. */
    static ICraftingLink submit(CraftingCPUCluster cpu, IGrid grid, IAEItemStack output) {
        return cpu.submitJob(grid, new ICraftingJob() {
            @Override public boolean isSimulation() { return false; }
            @Override public long getByteTotal() { return 64; }
            @Override public IAEStack<?> getOutput() { return output.copy(); }
        }, null, null);
    }
}
