package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.config.Actionable;
import appeng.api.config.OperationMode;
import appeng.api.config.Settings;
import appeng.api.storage.data.IAEItemStack;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import org.junit.jupiter.api.Test;

/** Job 21: the Dyson I/O port moves whole exact amounts between its Dyson cell and the network's Dyson cells. */
class DysonIOPortTest {
    private static final BigInteger HUGE = BigInteger.TWO.pow(70);
    private static final IAEItemStack IRON = AEItemStack.create(new ItemStack(Items.field_151042_j));

    @Test
    void thePortFillsItsCellFromTheDriveAndEmptiesItBackInWholeAmounts() {
        TileDrive drive = AE2Net.drive(9100, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        assertTrue(cell(drive, 0).deposit(IRON, HUGE, Actionable.MODULATE));
        DysonIOPortTile port = port(9101, 64, 9000, OperationMode.FILL);
        TestWorld.tick(2);

        assertEquals(HUGE, amount(port.getInternalInventory().func_70301_a(0)));
        assertEquals(BigInteger.ZERO, amount(drive.getInternalInventory().func_70301_a(0)));
        assertTrue(AE2Net.items(drive.getProxy().getGrid()).getStorageList().isEmpty());
        port.onDataPacket(null, (S35PacketUpdateTileEntity) port.func_145844_m());
        assertTrue(port.isOnlineForRendering());

        port.getConfigManager().putSetting(Settings.OPERATION_MODE, OperationMode.EMPTY);
        TestWorld.tick(1);
        assertEquals(HUGE, amount(drive.getInternalInventory().func_70301_a(0)));
        // Emptied, AE2's own pass moves the cell to an output bay.
        assertEquals(BigInteger.ZERO, amount(port.getInternalInventory().func_70301_a(6)));
    }

    @Test
    void emptyingFillsTheHighestPriorityDysonCellAndLeavesOrdinaryCellsToAe2() {
        TileDrive low = AE2Net.drive(9110, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        TileDrive high = AE2Net.drive(9112, 64, 9000, AE2Net.stack("dyson_storage_cell"),
                appeng.api.AEApi.instance().definitions().items().cell1k().maybeStack(1).get());
        high.setPriority(5);
        DysonIOPortTile port = port(9111, 64, 9000, OperationMode.EMPTY);
        assertTrue(open(port.getInternalInventory().func_70301_a(0)).deposit(IRON, HUGE, Actionable.MODULATE));
        TestWorld.tick(2);

        assertEquals(HUGE, amount(high.getInternalInventory().func_70301_a(0)));
        assertEquals(BigInteger.ZERO, amount(low.getInternalInventory().func_70301_a(0)));
        assertTrue(high.getCellInvBySlot(1).getAvailableItems(
                appeng.util.item.AEItemStackType.ITEM_STACK_TYPE.createPrimitiveList(), 0).isEmpty());
        assertFalse(port.getInternalInventory().func_70301_a(0) != null
                && amount(port.getInternalInventory().func_70301_a(0)).signum() > 0);
    }

    private static DysonIOPortTile port(int x, int y, int z, OperationMode mode) {
        DysonIOPortTile port = AE2Net.place("dyson_io_port", x, y, z);
        port.getInternalInventory().func_70299_a(0, AE2Net.stack("dyson_storage_cell"));
        port.getConfigManager().putSetting(Settings.OPERATION_MODE, mode);
        return port;
    }

    @SuppressWarnings("unchecked")
    private static DysonCellInventory<IAEItemStack> cell(TileDrive drive, int slot) {
        return (DysonCellInventory<IAEItemStack>) drive.getCellInvBySlot(slot).getInternal();
    }

    @SuppressWarnings("unchecked")
    private static DysonCellInventory<IAEItemStack> open(ItemStack carrier) {
        return (DysonCellInventory<IAEItemStack>) new DysonCellHandler().getCellInventory(
                carrier, null, appeng.util.item.AEItemStackType.ITEM_STACK_TYPE);
    }

    private static BigInteger amount(ItemStack carrier) {
        BigInteger[] sum = {BigInteger.ZERO};
        open(carrier).forEachAmount((stack, amount) -> sum[0] = sum[0].add(amount.asInteger()));
        return sum[0];
    }
}
