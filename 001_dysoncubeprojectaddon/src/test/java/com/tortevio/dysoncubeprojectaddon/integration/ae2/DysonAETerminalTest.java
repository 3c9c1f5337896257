/*
 * Exercises the Dyson AE terminal end to end on a shared test world: a drive and a terminal are
 * built side by side, the client player right-clicks the terminal, and the screen's drawn text or
 * the container's replies are checked. open() is the common entry: it places the part, positions
 * the player, switches to client play and returns the shown screen. The CPU orders test reuses the
 * crafting-unit network and job submission from DysonCraftingUnitTest, then drives the screen
 * through pressOnFirstRow. Each test builds at its own x so its blocks stay apart from the
 * others'.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import org.junit.jupiter.api.Test;

/** The Dyson AE terminal's screen with exact amounts, and its CPU and cooking orders screens. */
class DysonAETerminalTest {
    /**
     * The same stack value is reused as the deposit key and the lookup key.
     */
    private static final IAEItemStack IRON = AEItemStack.create(new ItemStack(Items.field_151042_j));

    @Test
    void theTerminalScreenDrawsTheExactAmountOfAStackBeyondALong() {
        EntityPlayerMP player = TestWorld.player("ae2-terminal");
        // The drive goes at x 9700 and the terminal at 9701, so open() puts the terminal right
        // beside it.
        TileDrive drive = AE2Net.drive(9700, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        AE2Net.cell(drive.getInternalInventory().func_70301_a(0))
                .deposit(IRON, new BigInteger("123456789012345678901234"), Actionable.MODULATE);
        ClientDysonAETerminalGui screen = open(player, 9701);
        TestWorld.tick(1);

        // drawn collects the strings the client draws; clearing it first leaves only the text from
        // the single render call below.
        List<String> drawn = Minecraft.func_71410_x().field_71466_p.drawn;
        drawn.clear();
        screen.func_73863_a(0, 0, 0);
        // Three significant figures of 1.2345… × 10^23 give the expected "1.23E23".
        assertTrue(drawn.contains("1.23E23"), drawn::toString);
        // The network's own capped count (2^61 - 1) is not what is shown.
        assertFalse(drawn.contains("2E"), drawn::toString);
    }

    @Test
    void theCookingOrdersScreenAsksTheServerAndShowsOnlyWhetherTheNetworkAnswers() {
        EntityPlayerMP player = TestWorld.player("ae2-terminal-cooking");
        AE2Net.drive(9710, 64, 9000);
        open(player, 9711);
        // The button numbered 813 leads to the cooking-orders screen, as the next assertion
        // checks.
        TestWorld.click(813);
        assertInstanceOf(ClientDysonCookingOrders.class, Minecraft.func_71410_x().field_71462_r);
        // The reply is the request's serial shifted left, with the low bit set for an active network.
        assertEquals((1 << 1) | 1, ((DysonAETerminalContainer) player.clientContainer).cookingOrdersReply());
        List<String> drawn = Minecraft.func_71410_x().field_71466_p.drawn;
        drawn.clear();
        Minecraft.func_71410_x().field_71462_r.func_73863_a(0, 0, 0);
        // With no orders, the screen draws its raw translation key for the empty state.
        assertTrue(drawn.contains("gui.dysoncubeproject.ae2.cooking.orders.empty"), drawn::toString);
    }

    @Test
    void theCpuOrdersScreenPausesResumesAndCancelsARunningJob() {
        EntityPlayerMP player = TestWorld.player("ae2-terminal-cpu-orders");
        IGrid grid = DysonCraftingUnitTest.cpuNetwork(player, 9730);
        CraftingCPUCluster cpu = (CraftingCPUCluster) DysonCraftingUnitTest.cpus(grid).get(0);
        // A job for one level-2 compressed iron block keeps the CPU busy, so there is an order to
        // pause and cancel.
        DysonCraftingUnitTest.submit(cpu, grid, AEItemStack.create(AE2Net.compressed("compressed_iron_block", 2)));
        open(player, 9731);
        // The button numbered 812 leads to the CPU orders screen.
        TestWorld.click(812);
        assertInstanceOf(ClientDysonCpuOrders.class, Minecraft.func_71410_x().field_71462_r);

        // Button 4 toggles suspension, so the first press pauses the job and the second resumes
        // it; button 5 then cancels it.
        pressOnFirstRow(4);
        assertTrue(cpu.isSuspended());
        pressOnFirstRow(4);
        assertFalse(cpu.isSuspended());
        pressOnFirstRow(5);
        assertFalse(cpu.isBusy());
        // After the cancel the client's order page lists no jobs.
        assertEquals(0, ((DysonAETerminalContainer) player.clientContainer).cpuOrdersPage().total);
    }

    /** Waits out the screen's 10-tick button lock, selects the first listed order, then presses the button. */
    private static void pressOnFirstRow(int button) {
        // Each iteration advances the client by one tick; ten of them clear the lock before any
        // button is taken.
        for (int tick = 0; tick < 10; tick++) Minecraft.func_71410_x().func_71407_l();
        // The first order row is found relative to button 1: one unit right of its x field and 25
        // below its y field.
        GuiButton previous = TestWorld.button(1);
        ((ClientDysonCpuOrders) Minecraft.func_71410_x().field_71462_r)
                .func_73864_a(previous.field_146128_h + 1, previous.field_146129_i + 25, 0);
        TestWorld.click(button);
    }

    /** The terminal on a cable bus beside the drive, right-clicked by the client's player; its screen shows. */
    static ClientDysonAETerminalGui open(EntityPlayerMP player, int x) {
        DysonAETerminal part = AE2Net.part(player, x, 64, 9000, AE2Net.stack("dyson_ae_terminal"), ForgeDirection.UP);
        player.func_70107_b(x + 0.5, 65, 9000.5);
        TestWorld.playAsClient(player);
        // Activation must be accepted, or showScreen would have nothing to return.
        assertTrue(part.onPartActivate(player, null));
        return (ClientDysonAETerminalGui) TestWorld.showScreen(player);
    }
}
