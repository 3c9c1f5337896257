/*
 * The test places an AE2 IO port with a drive to its east and ticks once. It then puts power into
 * the port's grid and an empty exact Dyson cell into the drive. A bulk Dyson cell must come back
 * untouched from both the port's internal and exposed inventories. An exact cell holding 5000
 * cobblestone must, after five ticks, have moved all of it into the drive's cell and sit empty in
 * slot 6.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.blockentity.storage.IOPortBlockEntity;
import appeng.core.definitions.AEBlocks;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** AE2's own IO port, with the mod's mixins applied to it: it refuses bulk Dyson cells and empties exact ones. */
class AE2IOPortTest {
    private static final AEItemKey COBBLESTONE = AEItemKey.of(Items.f_42594_);

    @Test
    void ae2sOwnPortLoadsAndEmptiesADysonCellButRefusesABulkCell() {
        BlockPos at = new BlockPos(15300, 64, 0);
        IOPortBlockEntity port = (IOPortBlockEntity) TestWorld.place(at, AEBlocks.IO_PORT.block());
        DriveBlockEntity drive = (DriveBlockEntity) TestWorld.place(at.m_121945_(Direction.EAST), AEBlocks.DRIVE.block());
        TestWorld.tick(1);
        // One billion units of power are injected, so the port can work during the later ticks.
        port.getMainNode().getGrid().getEnergyService().injectPower(1_000_000_000D, Actionable.MODULATE);
        drive.getInternalInventory().insertItem(0, new ItemStack(AE2Integration.DYSON_EXACT_STORAGE_CELL.get()), false);

        ItemStack bulk = new ItemStack(AE2Integration.DYSON_STORAGE_CELL.get());
        // Getting the same instance back means insertItem took nothing; it is refused from both
        // sides.
        assertSame(bulk, port.getInternalInventory().insertItem(0, bulk, false));
        assertSame(bulk, port.getExposedInventoryForSide(Direction.UP).insertItem(0, bulk, false));

        ItemStack full = new ItemStack(AE2Integration.DYSON_EXACT_STORAGE_CELL.get());
        StorageCell cell = StorageCells.getCellInventory(full, null);
        assertEquals(5_000L, cell.insert(COBBLESTONE, 5_000L, Actionable.MODULATE, IActionSource.empty()));
        // The 5000 cobblestone are persisted into the stack before the port receives it.
        cell.persist();
        assertTrue(port.getInternalInventory().insertItem(0, full, false).m_41619_());

        TestWorld.tick(5);
        // All 5000 moved to the drive's cell in slot 0.
        assertEquals(5_000L, drive.getCellInventory(0).getAvailableStacks().get(COBBLESTONE));
        // The emptied cell is read from the port's slot 6 and must still be an exact Dyson cell
        // with no stacks.
        ItemStack emptied = port.getInternalInventory().getStackInSlot(6);
        assertEquals(AE2Integration.DYSON_EXACT_STORAGE_CELL.get(), emptied.m_41720_());
        assertTrue(StorageCells.getCellInventory(emptied, null).getAvailableStacks().isEmpty());
    }
}
