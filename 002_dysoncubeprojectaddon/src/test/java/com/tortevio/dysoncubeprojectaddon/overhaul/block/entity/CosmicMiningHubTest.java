/*
 * Drives the cosmic mining hub through its client screen and through raw server packets in the
 * shared test world, each test at its own x position. hubFor places a hub, moves the owner beside
 * it as the client player and uses it to open the screen. typeLaserPower, newMinableTarget and
 * TestWorld.press all act on that open screen, so hubFor must come first. The tests cover mining
 * paid from the owner's sphere, refused inputs and strangers, output ports handing out the mined
 * store, and energy taken from a laser input port and then from the next sphere.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.CosmicMiningHubScreen;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The cosmic mining hub: its screen's target, laser and start, and the mining it does. */
class CosmicMiningHubTest {
    static CosmicMiningHubBlockEntity hubFor(ServerPlayer owner, BlockPos pos) {
        // The owner stands two blocks south of the hub so the use below reaches it.
        owner.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 2.5D);
        TestWorld.playAs(owner);
        CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.place(pos,
                OverhaulContent.getCosmicMiningHubBlock());
        // Using the hub as the owner opens its screen, which every later press in the test relies
        // on.
        TestWorld.use(owner, pos);
        assertInstanceOf(CosmicMiningHubScreen.class, TestWorld.screen());
        return hub;
    }

    static void typeLaserPower(String power) {
        EditBox box = (EditBox) TestWorld.widgets("gui.dysoncubeproject.cosmic_mining.laser_power").get(0);
        TestWorld.click(box);
        box.m_94144_(power);
        TestWorld.press("gui.dysoncubeproject.cosmic_mining.set");
    }

    /**
     * Presses New target until the planet yields an item or a fluid on every roll: the host's world has no ore
     * features, so the Jupiters' ore entries are empty and half their rolls bring nothing.
     */
    static void newMinableTarget(CosmicMiningHubBlockEntity hub) {
        // The do-while always presses at least once, so the hub gets a fresh target even if the
        // current one is not a Jupiter.
        do {
            TestWorld.press("gui.dysoncubeproject.cosmic_mining.new_target");
        } while (hub.planet().baseType().id().endsWith("jupiter"));
    }

    /**
     * Items and fluids are summed together, so one roll of either kind counts toward the same
     * total.
     */
    private static BigNumber total(AbsoluteMiningInventory inventory) {
        BigNumber total = new BigNumber(0L);
        inventory.itemEntries().forEach(entry -> total.add(entry.amount()));
        inventory.fluidEntries().forEach(entry -> total.add(entry.amount()));
        return total;
    }

    @Test
    void ownerPicksATargetSetsTheLaserAndStartsAndEachTwentiethTickMines() {
        ServerPlayer owner = TestWorld.player("miner");
        String sphere = owner.m_20148_().toString();
        // 10,000,000 FE pays for 100 working ticks at 100,000 FE each.
        TestWorld.sphere(sphere, BigNumber.valueOf(10_000_000L));
        CosmicMiningHubBlockEntity hub = hubFor(owner, new BlockPos(18400, 64, 0));

        newMinableTarget(hub);
        assertNotNull(hub.planet());
        typeLaserPower("3");
        TestWorld.press("gui.dysoncubeproject.cosmic_mining.start");
        TestWorld.tick(20);

        // Twenty working ticks draw 100,000 FE each from the owner's sphere and roll once: 3 units at 100 %.
        assertEquals(BigNumber.valueOf(3L), total(hub.getAbsoluteMiningInventory()));
        // 10,000,000 minus 20 ticks × 100,000 FE leaves 8,000,000 FE in the sphere.
        assertEquals(8_000_000L, DysonSphereProgressSavedData.get(TestWorld.world()).getStoredEnergy(sphere)
                .getEnergyStoredLong());
        // While running, the screen swaps Start for a single Stop button.
        assertTrue(TestWorld.widgets("gui.dysoncubeproject.cosmic_mining.stop").size() == 1);
    }

    /**
     * Sends the action straight to the server, skipping the screen's own checks, so the server's
     * validation is what the assertions test.
     */
    private static void send(CosmicMiningHubBlockEntity hub, String action, String value) {
        DysonCubeProject.sendToServer(new ServerboundCosmicMiningHubPacket(hub.m_58899_().m_121878_(), action, value,
                -1, "", 1L));
    }

    private static String saved(CosmicMiningHubBlockEntity hub, String key) {
        // Reads a string from the hub's saved tag, so the assertions see the server-side state
        // rather than the screen's.
        return hub.m_187480_().m_128461_(key);
    }

    @Test
    void aBadLaserPowerIsRefusedAndNothingRunsWithoutTargetEnergyOrOwner() {
        ServerPlayer owner = TestWorld.player("miner_rules");
        ServerPlayer stranger = TestWorld.player("miner_stranger");
        TestWorld.sphere(owner.m_20148_().toString(), BigNumber.valueOf(0L));
        BlockPos pos = new BlockPos(18410, 64, 0);
        CosmicMiningHubBlockEntity hub = hubFor(owner, pos);

        // "12" is accepted. "0", the empty text, "12a" and a 97-digit number are all refused, so
        // the saved power stays "12".
        typeLaserPower("12");
        typeLaserPower("0");
        typeLaserPower("");
        send(hub, "set_laser_power", "12a");
        send(hub, "set_laser_power", "1".repeat(97));
        assertEquals("12", saved(hub, "laserPower"));

        // Start is refused without a target; with one but an empty sphere, the hub waits for energy.
        send(hub, "toggle_running", "");
        assertEquals("no_target", saved(hub, "status"));
        // Pressed only once here: whether the planet yields anything does not matter, because the
        // empty sphere stops mining first.
        TestWorld.press("gui.dysoncubeproject.cosmic_mining.new_target");
        String planet = saved(hub, "planet");
        TestWorld.press("gui.dysoncubeproject.cosmic_mining.start");
        TestWorld.tick(20);
        assertEquals("no_energy", saved(hub, "status"));
        // Refusing to draw energy also means no roll happened.
        assertEquals(new BigNumber(0L), total(hub.getAbsoluteMiningInventory()));
        // While it runs the target stays.
        assertTrue(TestWorld.widgets("gui.dysoncubeproject.cosmic_mining.new_target").isEmpty());
        // An empty select_target request from outside the screen is refused while the hub runs.
        send(hub, "select_target", "");
        assertEquals(planet, saved(hub, "planet"));

        // Someone else's hub opens no screen and takes no orders.
        stranger.m_6034_(18410.5D, 64.0D, 2.5D);
        TestWorld.playAs(stranger);
        // Closes the owner's screen, so a null screen after the stranger's use proves that use
        // opened nothing.
        Minecraft.m_91087_().m_91152_(null);
        TestWorld.use(stranger, pos);
        assertNull(TestWorld.screen());
        send(hub, "toggle_running", "");
        // Still running, so the stranger's toggle was ignored.
        assertTrue(hub.m_187480_().m_128471_("running"));
    }

    @Test
    void portsHandOutTheMinedOutputAndTheOwnerTakesAStackFromTheScreen() {
        ServerPlayer owner = TestWorld.player("miner_ports");
        BlockPos pos = new BlockPos(18420, 64, 0);
        CosmicMiningHubBlockEntity hub = hubFor(owner, pos);
        AbsoluteMiningInventory mined = hub.getAbsoluteMiningInventory();
        // 100 stone and 5000 units of water are put straight into the hub's store, with no mining.
        mined.addItem(new ItemStack(Items.f_41905_), BigNumber.valueOf(100L));
        mined.addFluid(new FluidStack(Fluids.f_76193_, 1), BigNumber.valueOf(5000L));
        // An item port touching another item port on the hub: the cluster reaches the hub.
        TestWorld.place(pos.m_7918_(1, 0, 0), TestWorld.block("mining_item_output_port"));
        // This port touches only the first port, not the hub, so it is served through the cluster.
        BlockEntity far = TestWorld.place(pos.m_7918_(2, 0, 0), TestWorld.block("mining_item_output_port"));
        BlockEntity fluids = TestWorld.place(pos.m_7918_(-1, 0, 0), TestWorld.block("mining_fluid_output_port"));

        IItemHandler items = far.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow(AssertionError::new);
        assertEquals(1, items.getSlots());
        // One slot gives up to 64 of the 100 stone, leaving 36.
        assertEquals(64, items.extractItem(0, 64, false).m_41613_());
        // Insertion is refused: the whole one-item stack comes back.
        assertEquals(1, items.insertItem(0, new ItemStack(Items.f_41905_), false).m_41613_());
        IFluidHandler tank = fluids.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow(AssertionError::new);
        // Draining 1000 of the 5000 water leaves 4000 in the hub's store.
        assertEquals(1000, tank.drain(1000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        assertEquals(BigNumber.valueOf(4000L), mined.getFluidAmount(new ResourceLocation("minecraft", "water")));

        // The reopened screen lists the stone first; a click on its row gives the owner the rest (36).
        TestWorld.use(owner, pos);
        Screen screen = TestWorld.screen();
        // The screen's 400 × 250 panel is centred; (230, 40) from its corner hits the first list
        // row.
        int left = (screen.f_96543_ - 400) / 2;
        int top = (screen.f_96544_ - 250) / 2;
        screen.m_6375_(left + 230, top + 40, 0);
        // The 36 stone left after the port's 64 go to the owner's inventory.
        assertEquals(36, count(owner, Items.f_41905_));
        // With no items left in the store, the port has no slots.
        assertEquals(0, items.getSlots());

        // With a second hub in the cluster, the ports serve neither.
        mined.addItem(new ItemStack(Items.f_41905_), BigNumber.valueOf(10L));
        // This second hub touches the far port, so the cluster now holds two hubs.
        TestWorld.place(pos.m_7918_(3, 0, 0), OverhaulContent.getCosmicMiningHubBlock());
        // One tick lets the ports notice the new hub.
        TestWorld.tick(1);
        // Zero slots despite the 10 new stone: with two hubs in the cluster, the ports serve
        // neither.
        assertEquals(0, items.getSlots());
    }

    @Test
    void aLaserInputPortThenTheNextSphereFeedTheHub() {
        ServerPlayer owner = TestWorld.player("miner_energy");
        String own = owner.m_20148_().toString();
        TestWorld.sphere(own, BigNumber.valueOf(0L));
        // Sorted after the owner's own id, so it is the next source the hub cycles to.
        TestWorld.sphere(own + "-b", BigNumber.valueOf(2_000_000L));
        BlockPos pos = new BlockPos(18430, 64, 0);
        CosmicMiningHubBlockEntity hub = hubFor(owner, pos);
        BlockEntity laser = TestWorld.place(pos.m_7494_(), TestWorld.block("laser_energy_input_port"));
        // 2,000,000 FE is exactly twenty ticks at 100,000 FE, enough for one roll.
        laser.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(AssertionError::new).receiveEnergy(2_000_000, false);

        newMinableTarget(hub);
        TestWorld.press("gui.dysoncubeproject.cosmic_mining.start");
        // Of the 25 ticks, the port pays for the first 20; after that nothing is left, hence
        // no_energy.
        TestWorld.tick(25);
        // The empty own sphere passes the draw on to the port, which paid for twenty ticks and one roll.
        assertEquals(BigNumber.valueOf(1L), total(hub.getAbsoluteMiningInventory()));
        assertEquals(new BigNumber(0L), ((LaserEnergyInputPortBlockEntity) laser).getStoredEnergy());
        assertEquals("no_energy", saved(hub, "status"));

        // The energy-source button moves to the next sphere id in order, here the owner's id with
        // "-b" appended.
        TestWorld.press("gui.dysoncubeproject.cosmic_mining.energy_source");
        assertEquals(own + "-b", saved(hub, "selectedSphere"));
        TestWorld.tick(20);
        // That sphere's 2,000,000 FE pays for another twenty ticks and one more roll, for 2 in
        // total, and empties it.
        assertEquals(BigNumber.valueOf(2L), total(hub.getAbsoluteMiningInventory()));
        assertEquals(0L, DysonSphereProgressSavedData.get(TestWorld.world()).getStoredEnergy(own + "-b")
                .getEnergyStoredLong());
    }

    /**
     * Sums the item across every slot of the player's inventory, since a taken stack may land in
     * any of them.
     */
    static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() == item) count += stack.m_41613_();
        }
        return count;
    }
}
