package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.DysonAETerminalScreen;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Batch crafting from the Dyson terminal's workbench screens. */
class DysonWorkbenchTest {
    private static final String UI = "gui.dysoncubeproject.workbench.";

    @Test
    void aBatchChosenFromTheCatalogIsPreviewedSubmittedAndCraftedInTheDysonCell() {
        ServerPlayer player = TestWorld.player("workbench");
        ItemStack cell = network(player, 19100);
        DysonAETerminalMenu menu = open(player, 19100);
        TestWorld.press("ℵ₀");
        TestWorld.gameTick(5);
        assertEquals("catalog", menu.getWorkbenchData().view());
        assertEquals(BatchItemIdentity.token(level(2)).toString(), menu.getWorkbenchData().rows().get(0).item());

        TestWorld.press(UI + "select");
        TestWorld.type(UI + "amount", "2");
        DysonBatchMenuData preview = preview(menu);
        // The materials: 2 of level 2 to craft, from 18 of level 1 in stock.
        assertEquals(BatchItemIdentity.token(level(1)).toString(), preview.rows().get(1).item());
        assertEquals(new DysonBatchMenuData.Material("18", "18", "0", "0", false), preview.rows().get(1).material());
        TestWorld.press(UI + "submit");
        TestWorld.gameTick(2);
        assertEquals("committed", menu.getWorkbenchData().status());
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, level(1)));
        assertEquals(BigInteger.TWO, DysonCellTest.amount(cell, level(2)));
    }

    @Test
    void anOrderItsCellCannotKeepExactlyWaitsInTheOrdersUntilAnotherCellIsThereToResume() {
        ServerPlayer player = TestWorld.player("workbench_orders");
        ItemStack cell = network(player, 19110);
        // The cell already holds 10^(10^11) of level 2: adding 2 can't be kept exactly.
        new DysonStorageCellInventory(cell, null).insertExact(BatchItemIdentity.token(level(2)),
                DysonStorageAmount.layered(BigNumber.scientific("1", "100000000000")), false);
        DysonAETerminalMenu menu = open(player, 19110);
        TestWorld.press("ℵ₀");
        TestWorld.gameTick(5);
        TestWorld.press(UI + "select");
        TestWorld.type(UI + "amount", "2");
        preview(menu);
        TestWorld.press(UI + "submit");
        TestWorld.gameTick(5);
        assertEquals("pending", menu.getWorkbenchData().status());
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell, level(1)));

        TestWorld.press(UI + "orders");
        TestWorld.gameTick(5);
        assertEquals("orders", menu.getWorkbenchData().view());
        assertTrue(menu.getWorkbenchData().rows().get(0).text().endsWith("OUTPUT_PENDING"));
        // Its inputs are used, so cancelling only reports it; with a second cell in the drive, resume delivers.
        TestWorld.press(UI + "select");
        TestWorld.press(UI + "cancel");
        TestWorld.gameTick(5);
        assertEquals("pending", menu.getWorkbenchData().status());
        DriveBlockEntity drive = (DriveBlockEntity) TestWorld.world().m_7702_(new BlockPos(19110, 64, 0));
        drive.getInternalInventory().insertItem(1, AE2Net.stack("dyson_exact_storage_cell"), false);
        TestWorld.press(UI + "orders");
        TestWorld.gameTick(5);
        TestWorld.press(UI + "select");
        TestWorld.press(UI + "resume");
        TestWorld.gameTick(5);
        assertEquals("committed", menu.getWorkbenchData().status());
        assertEquals(BigInteger.TWO, DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(1), level(2)));
    }

    @Test
    void badAmountsOldViewsChangedStockAndMissingUnitsCraftNothing() {
        ServerPlayer player = TestWorld.player("workbench_rules");
        ItemStack cell = network(player, 19120);
        DysonAETerminalMenu menu = open(player, 19120);
        TestWorld.press("ℵ₀");
        TestWorld.gameTick(5);
        TestWorld.press(UI + "select");
        DysonBatchMenuData first = preview(menu);
        // The screen won't preview a bad amount; the server answers one sent anyway as invalid.
        TestWorld.type(UI + "amount", "abc");
        assertThrows(AssertionError.class, () -> TestWorld.press(UI + "preview"));
        for (String amount : new String[]{"0", "-3", "abc"}) {
            TestWorld.gameTick(5);
            menu.sendWorkbenchAction("preview|" + amount);
            TestWorld.gameTick(1);
            assertEquals("invalid", menu.getWorkbenchData().status(), amount);
        }
        // A submit from an older view is ignored.
        String shown = menu.getWorkbenchData().snapshot();
        TestWorld.gameTick(5);
        menu.sendWorkbenchAction("submit|" + first.snapshot());
        TestWorld.gameTick(1);
        assertEquals(shown, menu.getWorkbenchData().snapshot());

        // A submit plans again: with stock taken since the preview, it is refused.
        TestWorld.type(UI + "amount", "2");
        preview(menu);
        AE2Net.storage(((DriveBlockEntity) TestWorld.world().m_7702_(new BlockPos(19120, 64, 0))).getMainNode()
                .getGrid()).extract(level(1), 10, Actionable.MODULATE, IActionSource.empty());
        TestWorld.press(UI + "submit");
        TestWorld.gameTick(2);
        assertEquals("inputs", menu.getWorkbenchData().status());
        assertEquals(BigInteger.valueOf(8), DysonCellTest.amount(cell, level(1)));

        TestWorld.world().m_7731_(new BlockPos(19118, 64, 0), Blocks.AIR.m_49966_(), 3);
        TestWorld.gameTick(5);
        TestWorld.press(UI + "preview");
        TestWorld.gameTick(2);
        assertEquals("units", menu.getWorkbenchData().status());
    }

    /**
     * A powered network: a drive whose Dyson cell holds 18 compressed iron of level 1, a Dyson pattern provider
     * above it with the pattern from level 1 to 2, a crafting and a parallel unit west of it, and the Dyson terminal
     * east of it; the player stands by the terminal. Returns the cell.
     */
    static ItemStack network(ServerPlayer player, int x) {
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(x, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));
        ItemStack cell = drive.getInternalInventory().getStackInSlot(0);
        new DysonStorageCellInventory(cell, null).insertExact(BatchItemIdentity.token(level(1)),
                DysonStorageAmount.finite(18), false);
        DysonPatternProviderBlockEntity provider = (DysonPatternProviderBlockEntity) TestWorld.place(
                new BlockPos(x, 65, 0), AE2Net.block("dyson_pattern_provider"));
        provider.getLogic().getPatternInv().insertItem(0, AE2Net.dysonPattern(level(1).toStack()), false);
        TestWorld.place(new BlockPos(x - 1, 64, 0), AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(new BlockPos(x - 2, 64, 0), AE2Net.block("dyson_parallel_unit"));
        AE2Net.part(player, new BlockPos(x + 1, 64, 0), "dyson_ae_terminal");
        player.m_6034_(x + 1.5, 65, 0.5);
        return cell;
    }

    /** The player uses the terminal: the Dyson terminal screen opens; returns the client's menu. */
    static DysonAETerminalMenu open(ServerPlayer player, int x) {
        TestWorld.playAs(player);
        TestWorld.use(player, new BlockPos(x + 1, 64, 0));
        DysonAETerminalScreen screen = assertInstanceOf(DysonAETerminalScreen.class, TestWorld.screen());
        return screen.m_6262_();
    }

    /**
     * Waits for the preview the request screen asks for; a plan over the planner's 25 ms budget is answered as an
     * unsupported recipe, so the player presses preview again after some ticks.
     */
    static DysonBatchMenuData preview(DysonAETerminalMenu menu) {
        TestWorld.gameTick(15);
        for (int tries = 0; tries < 10 && !menu.getWorkbenchData().ready(); tries++) {
            TestWorld.gameTick(10);
            TestWorld.press(UI + "preview");
            TestWorld.gameTick(2);
        }
        assertTrue(menu.getWorkbenchData().ready(), menu.workbenchData);
        return menu.getWorkbenchData();
    }

    static AEItemKey level(long level) {
        return AEItemKey.of(AE2Net.compressed("compressed_iron_block", level));
    }
}
