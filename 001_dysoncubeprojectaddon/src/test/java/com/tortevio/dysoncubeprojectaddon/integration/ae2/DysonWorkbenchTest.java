/*
 * Drives the terminal's workbench through a batch craft: a preview is requested for one compressed
 * level 2 stack, asked again while the planner answers "busy", and submitted by serial once
 * "ready". The network helper builds what both tests need: a drive whose exact Dyson cell holds
 * the inputs, an interface carrying the compression pattern, and the crafting and parallel units
 * beside the drive. Statuses read from the container ("busy", "ready", "stale", "committed",
 * "units") show each step's outcome, and the cell's amounts show what was crafted.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.storage.data.IAEItemStack;
import appeng.client.gui.slots.VirtualMESlot;
import appeng.tile.misc.TileInterface;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A batch craft previewed and submitted from the terminal's workbench screen. */
class DysonWorkbenchTest {

    @Test
    void aPreviewedBatchIsSubmittedAndCraftedInTheDysonCell() {
        EntityPlayerMP player = TestWorld.player("ae2-workbench");
        IAEItemStack level1 = AEItemStack.create(AE2Net.compressed("compressed_iron_block", 1));
        IAEItemStack level2 = AEItemStack.create(AE2Net.compressed("compressed_iron_block", 2));
        ItemStack cell = network(player, 9800, level1, level2);
        ClientDysonAETerminalGui terminal = DysonAETerminalTest.open(player, 9801);
        TestWorld.tick(1);

        // Batch mode on, then a click on the level 2 stack opens the preview for it (amount 1).
        TestWorld.click(810);
        // Clicks, with button 0, every virtual slot whose stack equals the level 2 key.
        for (VirtualMESlot slot : terminal.getVirtualSlots()) {
            if (level2.equals(slot.getAEStack())) terminal.handleVirtualSlotClick(slot, 0);
        }
        assertInstanceOf(ClientDysonWorkbenchPreview.class, Minecraft.func_71410_x().field_71462_r);
        DysonAETerminalContainer menu = (DysonAETerminalContainer) player.clientContainer;
        // A plan over the planner's 25 ms budget is answered "busy"; the screen asks again, 10 ticks later.
        for (int tries = 0; tries < 10; tries++) {
            // The first try reads the status without waiting; each later try first lets 10 world
            // ticks pass.
            if (tries > 0) TestWorld.tick(10);
            for (int tick = 0; tick < 12; tick++) Minecraft.func_71410_x().func_71407_l();
            // The loop stops on any status other than "busy", after 10 tries at most, so the check
            // below also catches a failed plan.
            if (!"busy".equals(menu.workbenchPreview().status)) break;
        }
        assertEquals("ready", menu.workbenchPreview().status);
        TestWorld.click(5);

        assertEquals("committed", menu.workbenchStatus());
        // The cell began with 18 level 1 and 1 level 2: one level 2 was crafted from 9 level 1,
        // leaving 18 - 9 = 9 and 1 + 1 = 2.
        assertEquals(BigInteger.valueOf(9), AE2Net.amount(cell, level1));
        assertEquals(BigInteger.valueOf(2), AE2Net.amount(cell, level2));
    }

    @Test
    void aSubmitMustCarryTheReviewedSerialRunsOnceAndPreviewsNeedBothUnits() {
        EntityPlayerMP player = TestWorld.player("ae2-workbench-rules");
        IAEItemStack level1 = AEItemStack.create(AE2Net.compressed("compressed_iron_block", 1));
        IAEItemStack level2 = AEItemStack.create(AE2Net.compressed("compressed_iron_block", 2));
        ItemStack cell = network(player, 9820, level1, level2);
        DysonAETerminalTest.open(player, 9821);
        DysonAETerminalContainer menu = (DysonAETerminalContainer) player.clientContainer;
        // The token names the level 2 stack the preview asks for; "1" is the amount.
        String token = DysonWorkbenchItem.token(level2);

        // Each request returns a serial, and the loop keeps the one from the latest request, which
        // is the preview a submit has to name.
        int serial = menu.requestWorkbenchPreview(token, "1", 0);
        for (int tries = 0; tries < 10 && "busy".equals(menu.workbenchPreview().status); tries++) {
            TestWorld.tick(10); // over the planner's 25 ms budget: asked again, as the screen does
            serial = menu.requestWorkbenchPreview(token, "1", 0);
        }
        assertEquals("ready", menu.workbenchPreview().status);
        // A serial one past the reviewed preview is refused as "stale" and crafts nothing.
        menu.submitPreview(serial + 1);
        assertEquals("stale", menu.workbenchStatus());
        menu.submitPreview(serial);
        // The second submit of the same serial runs nothing more: level 2 ends at 2, not 3.
        menu.submitPreview(serial);
        assertEquals("committed", menu.workbenchStatus());
        assertEquals(BigInteger.valueOf(2), AE2Net.amount(cell, level2));

        // A request made right after the commit is answered "busy".
        menu.requestWorkbenchPreview(token, "1", 0);
        assertEquals("busy", menu.workbenchPreview().status);
        // x 9818 is 9820 - 2, where the helper put the parallel unit; with it gone, the next
        // preview reports "units".
        TestWorld.world().func_147468_f(9818, 64, 9000);
        TestWorld.tick(10);
        menu.requestWorkbenchPreview(token, "1", 0);
        assertEquals("units", menu.workbenchPreview().status);
    }

    /**
     * A powered network: a drive whose Dyson cell holds 18 of the first stack and one of the second, an interface
     * with the compression pattern from the first to the second, and a crafting and a parallel unit.
     */
    static ItemStack network(EntityPlayerMP player, int x, IAEItemStack input, IAEItemStack output) {
        TileDrive drive = AE2Net.drive(x, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        // The Dyson cell is the drive's first slot; it is returned so tests can read amounts from
        // it.
        ItemStack cell = drive.getInternalInventory().func_70301_a(0);
        // 18 of the input and one of the output are deposited in MODULATE mode.
        AE2Net.cell(cell).deposit(input, BigInteger.valueOf(18), Actionable.MODULATE);
        AE2Net.cell(cell).deposit(output, BigInteger.ONE, Actionable.MODULATE);
        // The interface goes one block above the drive, at y 65.
        TestWorld.world().func_147465_d(x, 65, 9000,
                AEApi.instance().definitions().blocks().iface().maybeBlock().get(), 0, 3);
        ((TileInterface) TestWorld.world().func_147438_o(x, 65, 9000)).getInterfaceDuality().getPatterns()
                .func_70299_a(0, AE2Net.craft(AEApi.instance().definitions().materials().blankPattern().maybeStack(1).get(),
                        input.getItemStack()));
        // The crafting unit sits at x - 1 and the parallel unit at x - 2, both in the drive's row.
        TestWorld.place(player, x - 1, 64, 9000, AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(player, x - 2, 64, 9000, AE2Net.block("dyson_parallel_unit"));
        TestWorld.tick(1);
        return cell;
    }
}
