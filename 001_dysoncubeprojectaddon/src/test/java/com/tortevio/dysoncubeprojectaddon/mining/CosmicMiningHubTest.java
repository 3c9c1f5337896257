/*
 * Runs the cosmic mining hub in the test world: a player places it and owns it, opens its screen,
 * and drives it by button presses and by text commands sent with the window's token. While
 * running, it pays for each tick from a laser input port or from its owner's Dyson sphere, mines
 * only once paid, and hands the output to output ports that push into neighbouring inventories and
 * tanks. The helpers place hubs and laser ports, open the screen as the client would, send presses
 * and commands the way the screen does, and count what a hub still holds. Sink is a neighbour that
 * accepts every item and all fluid.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidHandler;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** The cosmic mining hub with its GUI, its channel commands, its laser power and its output ports. */
class CosmicMiningHubTest {

    @Test
    void minesWhilePaidAndItsPortsHandOnTheOutput() {
        EntityPlayerMP player = TestWorld.player("cosmic-miner");
        CosmicMiningHubTile hub = hub(player, 1700, 64, 1700);
        LaserEnergyInputPort laser = laser(player, 1701, 64, 1700, 100_000_000L);
        // The item port is at x - 1 and the fluid port at z + 1 of the hub; the sink at 1699, 64,
        // 1701 touches both.
        TestWorld.place(player, 1699, 64, 1700, block("mining_item_output_port"));
        TestWorld.place(player, 1700, 64, 1701, block("mining_fluid_output_port"));
        Sink sink = sink(1699, 64, 1701);
        CosmicMiningContainer menu = open(player, hub);

        // Seeding with 17 makes the random draws that follow repeatable.
        TestWorld.world().field_73012_v.setSeed(17L);
        press(menu, CosmicMiningContainer.NEXT_TARGET);
        // From the next target, one tier up is GAS_GIANT, and one back down is SINGLE_PLANET.
        press(menu, CosmicMiningContainer.NEXT_TIER);
        assertEquals(MiningStarTier.GAS_GIANT, hub.target().tier());
        press(menu, CosmicMiningContainer.PREVIOUS_TIER);
        assertEquals(MiningStarTier.SINGLE_PLANET, hub.target().tier());
        // A plain number is a laser power command; 1000 reads as 97 percent efficiency.
        command(menu, "1000");
        assertEquals("97", hub.laserPower().efficiencyPercent());
        press(menu, CosmicMiningContainer.TOGGLE);
        assertTrue(hub.isRunning());

        TestWorld.tick(30);
        // 20 paid ticks make one roll of 1000 x 97% = 970 units; the ports have pushed some of them on.
        assertTrue(laser.getEnergyStored().compareTo(BigNumber.valueOf(100_000_000L)) < 0);
        // Each of the 970 units is in the sink as an item or as fluid, or still in the hub, so
        // nothing is lost on the way.
        assertEquals(970L, sink.items() + sink.fluid + held(hub));
        // Some part must already have left through the ports.
        assertTrue(sink.items() + sink.fluid > 0);
    }

    @Test
    void fluidsLeaveOnlyByTheBottomFaceOrAPortClusterOfOneHub() {
        EntityPlayerMP player = TestWorld.player("cosmic-fluids");
        CosmicMiningHubTile hub = hub(player, 1710, 64, 1700);
        // Two fluid ports in a row: 1711 touches the hub, and 1712 touches only the first port.
        TestWorld.place(player, 1711, 64, 1700, block("mining_fluid_output_port"));
        TestWorld.place(player, 1712, 64, 1700, block("mining_fluid_output_port"));
        hub.miningInventory().addFluid(new FluidStack(FluidRegistry.WATER, 1), BigNumber.valueOf(5000L));
        // The hub's top face gives no fluid.
        assertNull(hub.drain(ForgeDirection.UP, 100, true));
        IFluidHandler port = (IFluidHandler) TestWorld.world().func_147438_o(1712, 64, 1700);
        // The far port still drains 1000 from the hub, reaching it through the port beside it.
        assertEquals(1000, port.drain(ForgeDirection.UP, 1000, true).amount);
        // The sink at 1713 touches the far port; in 5 ticks, the remaining 5000 - 1000 = 4000
        // units are pushed into it.
        Sink tank = sink(1713, 64, 1700);
        TestWorld.tick(5);
        assertEquals(4000, tank.fluid);
        // A port cluster that touches a second hub serves neither.
        hub.miningInventory().addFluid(new FluidStack(FluidRegistry.WATER, 1), BigNumber.valueOf(5000L));
        // The second hub goes on top of the far port, at y 65.
        TestWorld.world().func_147465_d(1712, 65, 1700, block(CosmicMiningModule.NAME), 0, 3);
        TestWorld.tick(1);
        assertNull(port.drain(ForgeDirection.UP, 1000, true));
    }

    @Test
    void onlyTheOwnersWindowTakesCommandsAndTheyCheckTheirInput() {
        EntityPlayerMP player = TestWorld.player("cosmic-commands");
        CosmicMiningHubTile hub = hub(player, 1720, 64, 1700);
        EntityPlayerMP stranger = TestWorld.player("cosmic-stranger");
        stranger.func_70107_b(1720.5, 65, 1700.5);
        // Using the hub as the stranger succeeds but gives them no mining container.
        assertTrue(TestWorld.use(stranger, 1720, 64, 1700));
        assertFalse(stranger.field_71070_bA instanceof CosmicMiningContainer);
        CosmicMiningContainer menu = open(player, hub);
        hub.miningInventory().addItem(new ItemStack(Items.field_151042_j), BigNumber.valueOf(100L));
        TestWorld.tick(5);
        // The x command with the current itemRevision and a trailing 0 hands 64 to the player's
        // first inventory slot, leaving 100 - 64 = 36 in the hub.
        command(menu, "x:" + hub.view.func_74762_e("itemRevision") + ":0");
        assertEquals(36L, held(hub));
        assertEquals(64, player.field_71071_by.func_70301_a(0).field_77994_a);
        // A revision one ahead of the synced one is refused, and 36 stay.
        command(menu, "x:" + (hub.view.func_74762_e("itemRevision") + 1) + ":0");
        assertEquals(36L, held(hub));

        // "12a" is not a number: the power input stays "1", and powerReply is set to -1.
        command(menu, "12a");
        assertEquals("1", hub.laserPower().inputText());
        assertEquals(-1, hub.view.func_74762_e("powerReply"));
        // A command carrying a token one past the window's is ignored; the input still reads "1".
        MiningPowerNetwork.send(menu.field_75152_c, hub.view.func_74762_e("token") + 1, "500");
        TestWorld.tick(1);
        assertEquals("1", hub.laserPower().inputText());

        press(menu, CosmicMiningContainer.NEXT_TARGET);
        // On the tier reached after NEXT_TARGET, "m:1E40" is answered -1.
        command(menu, "m:1E40");
        assertEquals(-1, hub.view.func_74762_e("massReply"));
        // Fifteen NEXT_TIER presses lead to STAR_END.
        for (int tier = 1; tier < 16; tier++) press(menu, CosmicMiningContainer.NEXT_TIER);
        assertEquals(MiningStarTier.STAR_END, hub.target().tier());
        // On STAR_END, "m:1" is answered -2, while "m:1E40" is answered 1 and stored in exponent
        // form as "1E+40".
        command(menu, "m:1");
        assertEquals(-2, hub.view.func_74762_e("massReply"));
        command(menu, "m:1E40");
        assertEquals(1, hub.view.func_74762_e("massReply"));
        assertEquals("1E+40", hub.target().initialEarthMass());
    }

    @Test
    void workNeedsTheWholeCostPaidFromTheOwnersSphereFirst() {
        EntityPlayerMP poor = TestWorld.player("cosmic-poor");
        CosmicMiningHubTile unpaid = hub(poor, 1730, 64, 1700);
        // The poor owner's laser port holds 20,000, and their sphere stays new and empty.
        LaserEnergyInputPort low = laser(poor, 1731, 64, 1700, 20_000L);
        EntityPlayerMP rich = TestWorld.player("cosmic-rich");
        CosmicMiningHubTile paid = hub(rich, 1740, 64, 1700);
        DysonSphereStructure sphere = progress().getSphere(rich.func_110124_au().toString());
        // Only the rich owner's sphere gets a structure projection, before its laser port is
        // filled with 1,000,000.
        sphere.setStructureProjection(1000, 1000);
        LaserEnergyInputPort full = laser(rich, 1741, 64, 1700, 1_000_000L);
        CosmicMiningContainer menu = open(poor, unpaid);
        press(menu, CosmicMiningContainer.TOGGLE);
        TestWorld.tick(25);
        // Less than one tick's cost: nothing is drawn, nothing mined, and the target is not committed.
        assertEquals(BigNumber.valueOf(20_000L), low.getEnergyStored());
        assertTrue(unpaid.miningInventory().totalItems().isZero());
        press(menu, CosmicMiningContainer.TOGGLE);
        // With the hub stopped and nothing paid, its target can still be chosen.
        assertTrue(unpaid.canSelectTarget());
        List<String> sources = unpaid.energySources(progress());
        // The expected source is the one after the owner's id in the list, wrapping by the modulo:
        // with three sources and the owner at index 2, it would be index 0.
        String next = sources.get((sources.indexOf(poor.func_110124_au().toString()) + 1) % sources.size());
        press(menu, CosmicMiningContainer.NEXT_ENERGY_SOURCE);
        assertEquals(next, unpaid.energySourceId(progress()));

        // The rich owner's sphere has gathered RF for 25 ticks; it pays the whole cost, the port nothing.
        press(open(rich, paid), CosmicMiningContainer.TOGGLE);
        TestWorld.tick(1);
        // One tick draws 100,000 from the sphere, while the rich port keeps its full 1,000,000.
        assertEquals(100_000L, sphere.getLastConsumedPower());
        assertEquals(BigNumber.valueOf(1_000_000L), full.getEnergyStored());
        // Once a tick is paid, the target is committed and can no longer be chosen.
        assertFalse(paid.canSelectTarget());
    }

    /** A hub placed by the player at the position (claimed on place), with the player beside it and its own empty sphere. */
    private static CosmicMiningHubTile hub(EntityPlayerMP player, int x, int y, int z) {
        player.func_70107_b(x + 0.5, y + 1, z + 0.5);
        // The sphere exists before the hub is placed; placing must record the player as owner,
        // which the assertion checks.
        progress().getOrCreateSphere(player.func_110124_au().toString());
        TestWorld.place(player, x, y, z, block(CosmicMiningModule.NAME));
        CosmicMiningHubTile hub = (CosmicMiningHubTile) TestWorld.world().func_147438_o(x, y, z);
        assertEquals(player.func_110124_au(), hub.ownerUuid());
        return hub;
    }

    /** Items and fluid units the hub holds, in its warehouse and staged slots. */
    private static long held(CosmicMiningHubTile hub) {
        // A one-element array lets both lambdas add to one total; item and fluid counts are summed
        // into a single number, as the 970 check needs.
        long[] held = {0L};
        hub.visitStoredItems((stack, count) -> held[0] += count.longValueExact());
        hub.visitStoredFluids((stack, count) -> held[0] += count.longValueExact());
        return held[0];
    }

    private static LaserEnergyInputPort laser(EntityPlayerMP player, int x, int y, int z, long eu) {
        TestWorld.place(player, x, y, z, block("laser_energy_input_port"));
        LaserEnergyInputPort laser = (LaserEnergyInputPort) TestWorld.world().func_147438_o(x, y, z);
        // The port starts with the given amount, passed as a BigNumber.
        laser.receiveEnergy(BigNumber.valueOf(eu), false);
        return laser;
    }

    private static DysonSphereProgressSavedData progress() {
        return DysonSphereProgressSavedData.get(TestWorld.world());
    }

    private static net.minecraft.block.Block block(String name) {
        return GameRegistry.findBlock(DysonAddon.ID, name);
    }

    private static Sink sink(int x, int y, int z) {
        Sink sink = new Sink();
        TestWorld.world().func_147455_a(x, y, z, sink);
        return sink;
    }

    /** Right-clicks the hub as the client's player: GUI 3 opens through the mod's GUI handler and its screen shows. */
    private static CosmicMiningContainer open(EntityPlayerMP player, CosmicMiningHubTile hub) {
        // The player becomes the client's player before the use, so showScreen can return the
        // screen that was built.
        TestWorld.playAsClient(player);
        assertTrue(TestWorld.use(player, hub.field_145851_c, hub.field_145848_d, hub.field_145849_e));
        assertInstanceOf(ClientCosmicMiningGui.class, TestWorld.showScreen(player));
        return (CosmicMiningContainer) player.field_71070_bA;
    }

    /** A GUI button press, sent as the screen sends it (player controller, window id). */
    private static void press(CosmicMiningContainer menu, int button) {
        net.minecraft.client.Minecraft.func_71410_x().field_71442_b.func_78756_a(menu.field_75152_c, button);
    }

    /** A `dyson_miner` command with the window's synced token, as the screen sends it; the server runs it next tick. */
    private static void command(CosmicMiningContainer menu, String text) {
        // The token is the one synced into the hub's view; commands with another token are
        // ignored, as the commands test shows.
        MiningPowerNetwork.send(menu.field_75152_c, menu.tile.view.func_74762_e("token"), text);
        TestWorld.tick(1);
    }

    /** A neighbour's chest and tank: takes every item and all fluid offered. */
    static final class Sink extends TileEntity implements IInventory, IFluidHandler {
        /**
         * 27 slots for items, plus a counter of fluid units actually filled.
         */
        final ItemStack[] slots = new ItemStack[27];
        int fluid;

        /**
         * Sums the stack sizes over every slot, counting empty slots as zero.
         */
        int items() {
            int count = 0;
            for (ItemStack stack : slots) count += stack == null ? 0 : stack.field_77994_a;
            return count;
        }

        @Override public int func_70302_i_() { return slots.length; }
        @Override public ItemStack func_70301_a(int slot) { return slots[slot]; }
        @Override public ItemStack func_70298_a(int slot, int amount) { return null; }
        @Override public ItemStack func_70304_b(int slot) { return null; }
        @Override public void func_70299_a(int slot, ItemStack stack) { slots[slot] = stack; }
        @Override public String func_145825_b() { return "sink"; }
        @Override public boolean func_145818_k_() { return false; }
        @Override public int func_70297_j_() { return 64; }
        @Override public boolean func_70300_a(EntityPlayer player) { return false; }
        @Override public void func_70295_k_() {}
        @Override public void func_70305_f() {}
        @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }
        /**
         * Accepts the whole amount every time but adds it only when doFill is set, so simulated
         * fills leave the count alone.
         */
        @Override public int fill(ForgeDirection from, FluidStack resource, boolean doFill) {
            if (doFill) fluid += resource.amount;
            return resource.amount;
        }
        /**
         * Both drains return null, so nothing that enters the sink can be taken out again.
         */
        @Override public FluidStack drain(ForgeDirection from, FluidStack resource, boolean doDrain) { return null; }
        @Override public FluidStack drain(ForgeDirection from, int maxDrain, boolean doDrain) { return null; }
        @Override public boolean canFill(ForgeDirection from, Fluid fluid) { return true; }
        /**
         * canDrain is false for any fluid, while canFill is true for any.
         */
        @Override public boolean canDrain(ForgeDirection from, Fluid fluid) { return false; }
        @Override public FluidTankInfo[] getTankInfo(ForgeDirection from) { return new FluidTankInfo[0]; }
    }
}
