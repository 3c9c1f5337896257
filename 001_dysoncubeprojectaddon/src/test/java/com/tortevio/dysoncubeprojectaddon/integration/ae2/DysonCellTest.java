/*
 * Checks Dyson storage cells at the amounts ordinary AE2 cells cannot reach: more types than an
 * ordinary cell allows, and counts beyond a long, read back exactly through AE2Net.amount and
 * DysonCellInventory.read while the network sees only a capped view. A second test feeds a cell
 * stacks it must refuse whole and checks that SIMULATE changes nothing and that unreadable
 * contents block writes. The third crafts cells by ringing level-20 compressed gold around a
 * centre item, including an upgrade that carries a filled cell's contents over.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigInteger;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

/** Dyson storage cells in a drive, the stacks they refuse, and the recipes that make them. */
class DysonCellTest {
    /**
     * BigInteger form of Long.MAX_VALUE, for comparing against the exact amounts a cell reports.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private static final IAEItemStack IRON = AEItemStack.create(new ItemStack(Items.field_151042_j));

    @Test
    void aDriveOfDysonCellsHoldsAnyNumberOfTypesAndExactCountsBeyondALong() {
        TileDrive drive = AE2Net.drive(9000, 64, 9000,
                AE2Net.stack("dyson_storage_cell"), AE2Net.stack("dyson_exact_fluid_storage_cell"));
        IMEMonitor<IAEItemStack> items = AE2Net.items(drive.getProxy().getGrid());
        // Each damage value is a distinct item type, so this loop stores 100 types; a null return
        // means each insert was taken whole.
        for (int damage = 0; damage < 100; damage++) {
            assertNull(items.injectItems(AEItemStack.create(new ItemStack(Items.field_151121_aF, 1, damage)),
                    Actionable.MODULATE, null));
        }
        // Two inserts of Long.MAX_VALUE each total 2 × (2^63 − 1), which no long can hold.
        IAEItemStack most = IRON.copy().setStackSize(Long.MAX_VALUE);
        assertNull(items.injectItems(most.copy(), Actionable.MODULATE, null));
        assertNull(items.injectItems(most.copy(), Actionable.MODULATE, null));
        // Water goes to the exact fluid cell in the drive's second bay; a null return means all
        // 5000 were taken.
        assertNull(AE2Net.fluids(drive.getProxy().getGrid()).injectItems(
                AEFluidStack.create(new FluidStack(FluidRegistry.WATER, 5000)), Actionable.MODULATE, null));

        // 100 damage variants plus IRON make 101 item types; the water is in the fluid list, not
        // counted here.
        assertEquals(101, items.getStorageList().size());
        // The network sees a capped count; the cell keeps the exact one.
        assertEquals(DysonCellInventory.VIEW_LIMIT, items.getStorageList().findPrecise(IRON).getStackSize());
        ItemStack cell = drive.getInternalInventory().func_70301_a(0);
        // The exact item cell holds both inserts: LONG_MAX shifted left once, i.e. 2 × (2^63 − 1).
        assertEquals(LONG_MAX.shiftLeft(1), AE2Net.amount(cell, IRON));
        // The fluid cell's only entry reads back as exactly 5000.
        assertEquals(BigInteger.valueOf(5000), DysonCellInventory.read(drive.getInternalInventory().func_70301_a(1))
                .values().iterator().next().asInteger());
        // The full Long.MAX_VALUE comes out, leaving 2 × max − max = max behind, as the next line
        // checks.
        assertEquals(Long.MAX_VALUE, items.extractItems(most.copy(), Actionable.MODULATE, null).getStackSize());
        assertEquals(LONG_MAX, AE2Net.amount(cell, IRON));
    }

    @Test
    void aCellRefusesWholeStacksItCannotKeepExactly() {
        // The cell is driven directly through its inventory, with no drive or network.
        ItemStack carrier = AE2Net.stack("dyson_exact_storage_cell");
        DysonCellInventory<IAEItemStack> cell = AE2Net.cell(carrier);
        ItemStack tagged = new ItemStack(Items.field_151042_j);
        tagged.func_77982_d(new NBTTagCompound());
        tagged.func_77978_p().func_74757_a("Unbreakable", true);
        ItemStack compressed = AE2Net.compressed("compressed_iron_block", 7);
        ItemStack extraTag = compressed.func_77946_l();
        extraTag.func_77978_p().func_74768_a("Other", 1);
        // A tag the cell does not expect, an extra tag on a compressed stack, and a cell item
        // itself are all refused; getting the very same input object back means nothing was taken.
        for (ItemStack refused : new ItemStack[]{tagged, extraTag, AE2Net.stack("dyson_fluid_storage_cell")}) {
            IAEItemStack input = AEItemStack.create(refused).setStackSize(3);
            assertSame(input, cell.injectItems(input, Actionable.MODULATE, null));
        }
        // SIMULATE reports a full accept yet, as the next line shows, writes nothing to the
        // carrier.
        assertNull(cell.injectItems(AEItemStack.create(compressed).setStackSize(3), Actionable.SIMULATE, null));
        assertEquals(0, DysonCellInventory.read(carrier).size());
        assertNull(cell.injectItems(AEItemStack.create(compressed).setStackSize(3), Actionable.MODULATE, null));
        assertEquals(BigInteger.valueOf(3), AE2Net.amount(carrier, AEItemStack.create(compressed)));

        // Unreadable contents are never overwritten.
        carrier.func_77978_p().func_74768_a(DysonCellInventory.CONTENTS, 1);
        // With the contents tag overwritten by an int, the cell refuses even a plain stack,
        // returning it untouched.
        assertSame(IRON, cell.injectItems(IRON, Actionable.MODULATE, null));
        // The handler reports status 4 for this unreadable cell.
        assertEquals(4, new DysonCellHandler().getStatusForCell(carrier, null));
    }

    @Test
    void eightLevelTwentyGoldAroundACentreMakeTheCells() {
        // Level 20 is the required ring material; level 19, two lines down, yields no result.
        ItemStack gold = AE2Net.compressed("compressed_gold_block", 20);
        ItemStack part = AEApi.instance().definitions().materials().cell256kPart().maybeStack(1).get();
        ItemStack bulk = AE2Net.craftRing(gold, part);
        assertSame(AE2Net.stack("dyson_storage_cell").func_77973_b(), bulk.func_77973_b());
        assertNull(AE2Net.craftRing(AE2Net.compressed("compressed_gold_block", 19), part));

        // Upgrading a filled bulk cell keeps its contents.
        AE2Net.cell(bulk).injectItems(IRON.copy().setStackSize(9), Actionable.MODULATE, null);
        // Ringing gold around a filled bulk cell yields the exact cell with the same 9 IRON
        // inside.
        ItemStack exact = AE2Net.craftRing(gold, bulk);
        assertSame(AE2Net.stack("dyson_exact_storage_cell").func_77973_b(), exact.func_77973_b());
        assertEquals(BigInteger.valueOf(9), AE2Net.amount(exact, IRON));
        // The same ring around a fluid cell gives the exact fluid cell.
        assertSame(AE2Net.stack("dyson_exact_fluid_storage_cell").func_77973_b(),
                AE2Net.craftRing(gold, AE2Net.stack("dyson_fluid_storage_cell")).func_77973_b());
    }
}
