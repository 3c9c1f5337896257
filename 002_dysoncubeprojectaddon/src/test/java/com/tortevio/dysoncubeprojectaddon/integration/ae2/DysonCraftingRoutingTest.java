package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.NetworkWorkbenchCraftingPlan;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Ordinary AE2 crafting requests on a grid with Dyson units, planned and crafted by the workbench. */
class DysonCraftingRoutingTest {

    @Test
    void aPlayersRequestIsPlannedByTheDysonPlannerAndCraftedAtOnce() throws Exception {
        ServerPlayer player = TestWorld.player("routing");
        DriveBlockEntity drive = network(19200);
        IGrid grid = drive.getMainNode().getGrid();
        IActionSource source = IActionSource.ofPlayer(player);
        // A plan over the planner's 25 ms budget is left to AE2; the player asks again after some ticks.
        ICraftingPlan plan = calculate(grid, source, 2);
        for (int tries = 0; tries < 10 && !(plan instanceof NetworkWorkbenchCraftingPlan); tries++) {
            TestWorld.tick(10);
            plan = calculate(grid, source, 2);
        }
        assertInstanceOf(NetworkWorkbenchCraftingPlan.class, plan);

        assertTrue(grid.getCraftingService().submitJob(plan, null, null, true, source).successful());
        ItemStack cell = drive.getInternalInventory().getStackInSlot(0);
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(1)));
        assertEquals(BigInteger.TWO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(2)));
    }

    @Test
    void aMachinesRequestRunsOnTheDysonCpuWhoseWorkbenchCraftsThePatterns() throws Exception {
        DriveBlockEntity drive = network(19210);
        IGrid grid = drive.getMainNode().getGrid();
        IActionSource machine = IActionSource.ofMachine(drive);
        ICraftingPlan plan = calculate(grid, machine, 2);
        assertFalse(plan instanceof NetworkWorkbenchCraftingPlan);

        assertTrue(grid.getCraftingService().submitJob(plan, null, null, false, machine).successful());
        CraftingCPUCluster cpu = (CraftingCPUCluster) DysonCraftingUnitTest.cpus(grid).get(0);
        assertTrue(cpu.isBusy());
        // The provider has no machine to push into: the workbench crafts the pattern's runs instead.
        TestWorld.tick(3);
        assertFalse(cpu.isBusy());
        ItemStack cell = drive.getInternalInventory().getStackInSlot(0);
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(1)));
        assertEquals(BigInteger.TWO, DysonCellTest.amount(cell, DysonWorkbenchTest.level(2)));
    }

    /** The plan AE2's crafting screens ask the grid for, as the requester's source. */
    static ICraftingPlan calculate(IGrid grid, IActionSource source, long amount) throws Exception {
        ICraftingSimulationRequester requester = () -> source;
        return grid.getCraftingService().beginCraftingCalculation(TestWorld.world(), requester,
                DysonWorkbenchTest.level(2), amount, CalculationStrategy.REPORT_MISSING_ITEMS).get();
    }

    /**
     * A powered drive whose Dyson cell holds 18 (or the given count of) compressed iron of level 1, AE2's pattern provider above it with the
     * compression pattern from level 1 to 2 (crafted from a blank and one of level 1), and a crafting and a parallel unit west of it.
     */
    static DriveBlockEntity network(int x) {
        return network(x, 18);
    }

    static DriveBlockEntity network(int x, long level1) {
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(x, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));
        new DysonStorageCellInventory(drive.getInternalInventory().getStackInSlot(0), null).insertExact(
                BatchItemIdentity.token(DysonWorkbenchTest.level(1)), DysonStorageAmount.finite(level1), false);
        PatternProviderBlockEntity provider = (PatternProviderBlockEntity) TestWorld.place(new BlockPos(x, 65, 0),
                AEBlocks.PATTERN_PROVIDER.block());
        ItemStack pattern = TestWorld.craft(AEItems.BLANK_PATTERN.stack(), null, null, null,
                DysonWorkbenchTest.level(1).toStack(), null, null, null, null);
        provider.getLogic().getPatternInv().insertItem(0, pattern, false);
        TestWorld.place(new BlockPos(x - 1, 64, 0), AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(new BlockPos(x - 2, 64, 0), AE2Net.block("dyson_parallel_unit"));
        TestWorld.tick(1);
        return drive;
    }
}
