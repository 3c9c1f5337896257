/*
 * Builds Dyson crafting and parallel units beside an AE2 drive and checks the crafting service.
 * The units join the drive's grid and form a single CPU, with storage and co-processors at their
 * maximum and a name that ends in " [ℵ₀]". A second job submitted while that CPU is busy is held
 * as an order on its logic, and both jobs finish. Harvesting a block cancels both jobs and drops
 * the inputs they held. units() builds the row, cpus() lists the grid's CPUs, and submitTwo()
 * queues the two jobs. Each test builds at its own x, so the setups in the shared world do not
 * touch.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Dyson crafting and parallel units form one capped CPU that runs extra jobs in sessions. */
class DysonCraftingUnitTest {

    @Test
    void twoCraftingUnitsAndAParallelUnitFormOneCappedCpuNamedWithAleph() {
        IGrid grid = units(19020);
        List<ICraftingCPU> cpus = cpus(grid);
        // Three unit blocks in a row make one cluster, not one CPU per block.
        assertEquals(1, cpus.size());
        CraftingCPUCluster cpu = (CraftingCPUCluster) cpus.get(0);
        // Both values sit at their type's maximum, which is the cap the test name refers to.
        assertEquals(Long.MAX_VALUE, cpu.getAvailableStorage());
        assertEquals(Integer.MAX_VALUE, cpu.getCoProcessors());
        // The name is passed again as the failure message, so a wrong suffix shows the whole name.
        assertTrue(cpu.getName().getString().endsWith(" [ℵ₀]"), cpu.getName().getString());
    }

    @Test
    void aSecondJobJoinsTheBusyDysonCpuAsASessionAndBothAreCrafted() throws Exception {
        DriveBlockEntity drive = DysonCraftingRoutingTest.network(19030, 36);
        IGrid grid = drive.getMainNode().getGrid();
        CraftingCPUCluster cpu = submitTwo(grid, drive);
        // Only the second job is an order; the first is the CPU's own job.
        assertEquals(1, ((DysonMultiCraftingCpuLogic) cpu.craftingLogic).orders().size());

        // Three ticks are enough for the first job and the session to both complete.
        TestWorld.tick(3);
        assertFalse(cpu.isBusy());
        ItemStack cell = drive.getInternalInventory().getStackInSlot(0);
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(1)));
        // Two jobs of 2 each make 4 of level 2, and all of level 1 is used up.
        assertEquals(BigInteger.valueOf(4), DysonCellTest.amount(cell, DysonWorkbenchTest.level(2)));
    }

    @Test
    void breakingAUnitCancelsBothJobsAndDropsWhatTheyHeld() throws Exception {
        ServerPlayer player = TestWorld.player("unit_breaker");
        DriveBlockEntity drive = DysonCraftingRoutingTest.network(19040, 36);
        IGrid grid = drive.getMainNode().getGrid();
        CraftingCPUCluster cpu = submitTwo(grid, drive);
        DysonMultiCraftingCpuLogic logic = (DysonMultiCraftingCpuLogic) cpu.craftingLogic;

        // The harvest happens right after submitting, before any tick, so both jobs still hold
        // their inputs.
        List<ItemStack> drops = TestWorld.harvest(player, new BlockPos(19038, 64, 0));
        // Both the session list and the CPU's own job are cleared, not just the job of the broken
        // block.
        assertTrue(logic.orders().isEmpty());
        assertFalse(logic.hasJob());
        // Each job had taken its 18 of level 1 from the cell: the session's and the first job's both drop.
        long dropped = drops.stream().filter(stack -> AEItemKey.of(stack).equals(DysonWorkbenchTest.level(1)))
                .mapToLong(ItemStack::m_41613_).sum();
        // 36 is 18 per job times two jobs.
        assertEquals(36, dropped);
        TestWorld.tick(3);
        ItemStack cell = drive.getInternalInventory().getStackInSlot(0);
        // After more ticks, neither level has gone back to the cell or been crafted.
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(1)));
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(2)));
    }

    /** Two machine requests of 2 compressed iron of level 2: the first runs on the Dyson CPU, the second joins it. */
    private static CraftingCPUCluster submitTwo(IGrid grid, DriveBlockEntity drive) throws Exception {
        // The same machine source is used for planning and for both submits.
        IActionSource machine = IActionSource.ofMachine(drive);
        // There is no requester and no chosen CPU, so the crafting service picks the CPU itself.
        assertTrue(grid.getCraftingService().submitJob(DysonCraftingRoutingTest.calculate(grid, machine, 2), null,
                null, false, machine).successful());
        // get(0) relies on the grid having just the one Dyson CPU.
        CraftingCPUCluster cpu = (CraftingCPUCluster) cpus(grid).get(0);
        // The first job must still be running when the second is submitted, or the second would
        // not join it as a session.
        assertTrue(cpu.isBusy());
        assertTrue(grid.getCraftingService().submitJob(DysonCraftingRoutingTest.calculate(grid, machine, 2), null,
                null, false, machine).successful());
        return cpu;
    }

    /**
     * A powered drive with a crafting unit, a parallel unit and a second crafting unit in a row west of it; the
     * units join the drive's grid and form one CPU.
     */
    static IGrid units(int x) {
        // The drive sits at x and the units go at x-1, x-2 and x-3, each block touching the next.
        AE2Net.drive(new BlockPos(x, 64, 0));
        TestWorld.place(new BlockPos(x - 1, 64, 0), AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(new BlockPos(x - 2, 64, 0), AE2Net.block("dyson_parallel_unit"));
        TestWorld.place(new BlockPos(x - 3, 64, 0), AE2Net.block("dyson_crafting_unit"));
        // One tick lets the units join the grid and form their cluster before the grid is read.
        TestWorld.tick(1);
        // The grid is read back through the drive's block entity at x.
        return ((appeng.blockentity.storage.DriveBlockEntity) TestWorld.world().m_7702_(new BlockPos(x, 64, 0)))
                .getMainNode().getGrid();
    }

    static List<ICraftingCPU> cpus(IGrid grid) {
        // This copies the service's CPU collection into a list so callers can index it.
        return new ArrayList<>(grid.getCraftingService().getCpus());
    }
}
