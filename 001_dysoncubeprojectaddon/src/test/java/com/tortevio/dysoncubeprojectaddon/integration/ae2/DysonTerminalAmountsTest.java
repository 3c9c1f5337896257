/*
 * Checks that the exact terminal's totals add up one item key held in two different cells of one
 * drive: a Dyson storage cell with 5 and an AE2 1k cell with 3 give 8. The drive is built and
 * filled by hand, then DysonTerminalAmounts.collect reads the grid's item monitor into a map keyed
 * by stack.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.cache.NetworkMonitor;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The exact terminal's totals over a network's cells. */
class DysonTerminalAmountsTest {

    @Test
    @SuppressWarnings("unchecked")
    void exactTotalAddsOrdinaryCellsHoldingTheSameKey() {
        TileDrive drive = new TileDrive();
        TestWorld.world().func_147455_a(5100, 64, 5100, drive);
        // Slot 0 takes the Dyson cell and slot 1 the 1k cell; getCellInvBySlot below uses the same
        // indexes.
        drive.getInternalInventory().func_70299_a(0,
                new ItemStack(GameRegistry.findItem(DysonAddon.ID, "dyson_storage_cell")));
        drive.getInternalInventory().func_70299_a(1, AEApi.instance().definitions().items().cell1k().maybeStack(1).get());
        TestWorld.tick(1);
        // The grid is read after one tick of the test world, then powered with 1000 units in
        // MODULATE mode, so the change is applied and not simulated.
        IGrid grid = drive.getProxy().getGrid();
        ((IEnergyGrid) grid.getCache(IEnergyGrid.class)).injectPower(1000, Actionable.MODULATE);
        IAEItemStack iron = AEItemStack.create(new ItemStack(Items.field_151042_j, 5));
        // Each injection gets a copy, so iron itself keeps size 5 while the second copy is resized
        // to 3.
        drive.getCellInvBySlot(0).injectItems(iron.copy(), Actionable.MODULATE, null);
        drive.getCellInvBySlot(1).injectItems(iron.copy().setStackSize(3), Actionable.MODULATE, null);

        // The lookup with iron, sized 5, finds the total for both cells, so the map key matches by
        // item and not by count.
        Map<IAEStack<?>, DysonStorageAmount> totals = new HashMap<>();
        IStorageGrid storage = grid.getCache(IStorageGrid.class);
        // The monitor cast is unchecked, hence the warning suppression on the method.
        DysonTerminalAmounts.collect((NetworkMonitor<IAEItemStack>) storage.getItemInventory(), totals);
        // 5 in the Dyson cell plus 3 in the 1k cell gives 8.
        assertEquals(BigInteger.valueOf(8), totals.get(iron).asInteger());
    }
}
