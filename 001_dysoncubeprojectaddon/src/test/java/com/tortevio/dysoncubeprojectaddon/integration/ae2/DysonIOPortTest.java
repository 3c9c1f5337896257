/*
 * Tests I/O ports moving amounts above a long between a port's Dyson cell and Dyson cells in
 * drives. Each test puts a drive on the grid, a port beside it built through port(), which loads a
 * dyson_storage_cell into bay 0 and sets the mode, then ticks the world and compares exact amounts
 * through AE2Net.amount. Covered are the Dyson port in FILL then EMPTY mode, priority when
 * emptying (a higher-priority drive's Dyson cell is used and its ordinary 1k cell is left
 * untouched), and AE2's stock I/O port handling a Dyson cell's whole amount.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.config.OperationMode;
import appeng.api.config.Settings;
import appeng.api.storage.data.IAEItemStack;
import appeng.tile.storage.TileDrive;
import appeng.tile.storage.TileIOPort;
import appeng.util.item.AEItemStack;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import org.junit.jupiter.api.Test;

/** I/O ports move whole exact amounts between their Dyson cell and the network's Dyson cells. */
class DysonIOPortTest {
    /**
     * 2^70 is above Long.MAX_VALUE (2^63 − 1), so a move of this amount can only succeed in whole
     * if the exact value is carried over.
     */
    private static final BigInteger HUGE = BigInteger.TWO.pow(70);
    private static final IAEItemStack IRON = AEItemStack.create(new ItemStack(Items.field_151042_j));

    @Test
    void theDysonPortFillsItsCellFromTheDriveAndEmptiesItBackInWholeAmounts() {
        TileDrive drive = AE2Net.drive(9100, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        ItemStack stored = drive.getInternalInventory().func_70301_a(0);
        AE2Net.cell(stored).deposit(IRON, HUGE, Actionable.MODULATE);
        DysonIOPortTile port = port(AE2Net.place("dyson_io_port", 9101, 64, 9000), OperationMode.FILL);
        // Two ticks let the port join the grid and run its transfer.
        TestWorld.tick(2);

        assertEquals(HUGE, AE2Net.amount(port.getInternalInventory().func_70301_a(0), IRON));
        assertEquals(BigInteger.ZERO, AE2Net.amount(stored, IRON));
        // The drive's only cell is now empty, so the network lists no items.
        assertTrue(AE2Net.items(drive.getProxy().getGrid()).getStorageList().isEmpty());
        // Feeding the port its own update packet checks that the client-side copy then shows as
        // online.
        port.onDataPacket(null, (S35PacketUpdateTileEntity) port.func_145844_m());
        assertTrue(port.isOnlineForRendering());

        // Switching to EMPTY sends the same amount back into the drive's cell on the next tick.
        port.getConfigManager().putSetting(Settings.OPERATION_MODE, OperationMode.EMPTY);
        TestWorld.tick(1);
        assertEquals(HUGE, AE2Net.amount(stored, IRON));
        // Emptied, the cell went on to an output bay through AE2's own pass.
        assertEquals(BigInteger.ZERO, AE2Net.amount(port.getInternalInventory().func_70301_a(6), null));
    }

    @Test
    void emptyingFillsTheHighestPriorityDysonCellAndLeavesOrdinaryCellsToAe2() {
        TileDrive low = AE2Net.drive(9110, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        TileDrive high = AE2Net.drive(9112, 64, 9000, AE2Net.stack("dyson_storage_cell"),
                AEApi.instance().definitions().items().cell1k().maybeStack(1).get());
        // Priority 5 on the second drive makes its Dyson cell the first choice over the first
        // drive's cell.
        high.setPriority(5);
        DysonIOPortTile port = port(AE2Net.place("dyson_io_port", 9111, 64, 9000), OperationMode.EMPTY);
        AE2Net.cell(port.getInternalInventory().func_70301_a(0)).deposit(IRON, HUGE, Actionable.MODULATE);
        TestWorld.tick(2);

        assertEquals(HUGE, AE2Net.amount(high.getInternalInventory().func_70301_a(0), IRON));
        assertEquals(BigInteger.ZERO, AE2Net.amount(low.getInternalInventory().func_70301_a(0), IRON));
        // The 1k cell beside the high-priority Dyson cell stays empty, because the whole amount
        // went to the Dyson cell.
        assertTrue(high.getCellInvBySlot(1).getAvailableItems(
                appeng.util.item.AEItemStackType.ITEM_STACK_TYPE.createPrimitiveList(), 0).isEmpty());
    }

    @Test
    void ae2sOwnPortMovesTheWholeAmountOfADysonCellToo() {
        TileDrive drive = AE2Net.drive(9120, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        AE2Net.cell(drive.getInternalInventory().func_70301_a(0)).deposit(IRON, HUGE, Actionable.MODULATE);
        TestWorld.world().func_147465_d(9121, 64, 9000,
                AEApi.instance().definitions().blocks().iOPort().maybeBlock().get(), 0, 3);
        // port() accepts AE2's own TileIOPort too, thanks to its type parameter.
        TileIOPort port = port((TileIOPort) TestWorld.world().func_147438_o(9121, 64, 9000), OperationMode.FILL);
        TestWorld.tick(2);
        assertEquals(HUGE, AE2Net.amount(port.getInternalInventory().func_70301_a(0), IRON));
    }

    /** The port with a Dyson cell in its first bay, set to the mode. */
    private static <P extends TileIOPort> P port(P port, OperationMode mode) {
        // Every port gets the same dyson_storage_cell in bay 0, whatever the test.
        port.getInternalInventory().func_70299_a(0, AE2Net.stack("dyson_storage_cell"));
        port.getConfigManager().putSetting(Settings.OPERATION_MODE, mode);
        return port;
    }
}
