/*
 * Checks the Dyson I/O port moving exact amounts. In FILL mode it pulls a network cell's whole
 * balance into the cell placed in the port. In EMPTY mode it pushes that balance back, with no
 * loss even at 2^70. A fluid cell put in the port takes only the fluid balance and leaves the item
 * balance where it is. deposit() writes iron straight into a cell's stack. cell() finds the port's
 * cell whether it is still in the input bay or has moved on to an output bay.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.config.OperationMode;
import appeng.api.config.Settings;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

/** The Dyson I/O port moves whole exact amounts between its Dyson cell and the network's Dyson cells. */
class DysonIOPortTest {
    /**
     * 2^70 is above Long.MAX_VALUE (2^63-1), so the amount only arrives whole if it never passes
     * through a long.
     */
    private static final BigInteger HUGE = BigInteger.TWO.pow(70);
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_INGOT);

    @Test
    void theDysonPortFillsItsCellFromTheDriveAndEmptiesItBackExactly() {
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(19010, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));
        ItemStack stored = drive.getInternalInventory().getStackInSlot(0);
        // The drive's cell is filled before the port is placed next to it.
        deposit(stored, HUGE);
        DysonIOPortBlockEntity port = (DysonIOPortBlockEntity) TestWorld.place(new BlockPos(19011, 64, 0),
                AE2Net.block("dyson_io_port"));
        // The mode is set before the cell goes in, so the first tick already fills.
        port.getConfigManager().putSetting(Settings.OPERATION_MODE, OperationMode.FILL);
        port.getExposedInventoryForSide(Direction.UP).insertItem(0, AE2Net.stack("dyson_storage_cell"), false);
        TestWorld.tick(3);

        ItemStack cell = cell(port);
        assertEquals(HUGE, DysonCellTest.amount(cell, IRON));
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(stored, IRON));
        // No stacks are left on the network: the whole 2^70 went into the port's cell.
        assertTrue(AE2Net.storage(drive.getMainNode().getGrid()).getAvailableStacks().isEmpty());

        // Filled, the cell went on to an output bay; it goes back into an input bay to be emptied.
        port.getConfigManager().putSetting(Settings.OPERATION_MODE, OperationMode.EMPTY);
        // Slots 6 to 11 are searched for the filled cell, and any stack found is put back into
        // slot 0.
        for (int slot = 6; slot < 12; slot++) {
            ItemStack taken = port.getExposedInventoryForSide(Direction.UP).extractItem(slot, 1, false);
            if (!taken.m_41619_()) port.getExposedInventoryForSide(Direction.UP).insertItem(0, taken, false);
        }
        TestWorld.tick(3);
        // The exact same 2^70 returns to the drive's cell.
        assertEquals(HUGE, DysonCellTest.amount(stored, IRON));
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(cell(port), IRON));
    }

    @Test
    void theBulkCellGoesInAndTakesOnlyBalancesOfItsOwnKind() {
        // The drive holds an item cell in slot 0 and a fluid cell beside it.
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(19015, 64, 0), AE2Net.stack("dyson_exact_storage_cell"),
                AE2Net.stack("dyson_exact_fluid_storage_cell"));
        deposit(drive.getInternalInventory().getStackInSlot(0), HUGE);
        AE2Net.storage(drive.getMainNode().getGrid()).insert(AEFluidKey.of(Fluids.f_76193_), 1000, Actionable.MODULATE,
                IActionSource.empty());
        DysonIOPortBlockEntity port = (DysonIOPortBlockEntity) TestWorld.place(new BlockPos(19016, 64, 0),
                AE2Net.block("dyson_io_port"));
        port.getConfigManager().putSetting(Settings.OPERATION_MODE, OperationMode.FILL);
        // An empty remainder means the port accepted the fluid cell.
        assertTrue(port.getExposedInventoryForSide(Direction.UP)
                .insertItem(0, AE2Net.stack("dyson_fluid_storage_cell"), false).m_41619_());
        TestWorld.tick(3);

        // Only the 1000 of fluid moves; the iron in the item cell stays at 2^70.
        assertEquals(BigInteger.valueOf(1000), DysonCellTest.amount(cell(port), AEFluidKey.of(Fluids.f_76193_)));
        assertEquals(HUGE, DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(0), IRON));
    }

    /** The cell in the port, in its input bay or moved on to an output bay. */
    private static ItemStack cell(DysonIOPortBlockEntity port) {
        // The first non-empty slot is taken as the cell, since the port holds just one.
        for (ItemStack stack : port.getInternalInventory()) {
            if (!stack.m_41619_()) return stack;
        }
        // This fails the test when every slot is empty.
        throw new AssertionError("no cell in the port");
    }

    static void deposit(ItemStack carrier, BigInteger amount) {
        // The amount is written to the stack directly, with iron as the key, as a ledger amount
        // built from the BigInteger.
        new DysonStorageCellInventory(carrier, null).insertExact(IRON.getId(),
                DysonStorageAmount.fromLedger(BigNumber.valueOf(amount)), false);
    }
}
