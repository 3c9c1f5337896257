/*
 * Drives the three biological machines as a player would. Placing a machine claims it, and a
 * right-click opens GUI 2 as a client screen. Button clicks then reach the server as that player,
 * and server ticks do the work. Each test uses its own player and its own x range along y 64, z
 * 1800, so machines from different tests sit apart in the shared overworld. Energy is fed by
 * calling receiveEnergy directly.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** The catch hub, the processing hub and the joint controller, through GUI 2. */
class BiologicalHubTest {
    /**
     * A button id clicked to page through the controller's screen. The first test clicks it twice
     * before SELECT; the last clicks it once before the member buttons.
     */
    private static final int CONTROLLER_PAGE = 100;

    @Test
    void controllerLinksHubsThatCatchAndProcessOnItsEnergy() {
        EntityPlayerMP player = keeper("bio-keeper", 1800);
        BiologicalJointControllerTile controller = place(player, 1800, "biological_joint_controller");
        BiologicalCatchHubTile capture = place(player, 1802, "biological_catch_hub");
        BiologicalProcessingHubTile processor = place(player, 1804, "biological_processing_hub");
        // The target is read from the egg held when the hub is opened; the test expects damage 92
        // to give minecraft:cow.
        player.field_71071_by.field_70462_a[0] = egg(92);
        open(player, capture);
        assertEquals("minecraft:cow", capture.target().id());
        // Clearing the slot shows the target stays once set. It also frees slot 0 for the output
        // taken at the end.
        player.field_71071_by.field_70462_a[0] = null;
        // Flux energy reaches the controller alone; its members draw on it.
        controller.receiveEnergy(BigNumber.valueOf(1_000_000L), false);

        open(player, controller);
        // Each FIND button links one nearby hub; the assertSame checks show the controller keeps
        // the very tiles placed above.
        TestWorld.click(BiologicalContainer.FIND_CAPTURE);
        TestWorld.click(BiologicalContainer.FIND_PROCESSOR);
        assertSame(capture, controller.capture());
        assertSame(processor, controller.processor());
        TestWorld.click(CONTROLLER_PAGE);
        TestWorld.click(CONTROLLER_PAGE);
        TestWorld.click(BiologicalContainer.SELECT);
        assertSame(Items.field_151082_bd, processor.selectedOutput(capture.target()).func_77973_b());

        TestWorld.tick(40);
        // Two catches (one egg each 20 ticks) and two processed eggs, 10^5 RF apiece from the controller.
        assertEquals(BigNumber.valueOf(900_000L), controller.getEnergyStored());
        // The processor counts finished eggs as a BigNumber.
        assertEquals(BigNumber.valueOf(2L), processor.completed);
        // TAKE moves the processed drop into the player's first inventory slot.
        TestWorld.click(BiologicalContainer.TAKE);
        assertSame(Items.field_151082_bd, player.field_71071_by.func_70301_a(0).func_77973_b());
    }

    @Test
    void catchHubNeedsItsOwnersClaimATargetAndEnergy() {
        EntityPlayerMP player = keeper("bio-catcher", 1820);
        BiologicalCatchHubTile capture = place(player, 1820, "biological_catch_hub");
        BiologicalCatchHubTile second = place(player, 1822, "biological_catch_hub");
        TestWorld.tick(20);
        assertEquals("no_target", capture.status);
        // Both hubs belong to the same owner and had ticked alike, yet only the first reports
        // no_target; the second reports inactive.
        assertEquals("inactive", second.status);
        player.func_70095_a(true);
        open(player, capture);
        // After the state change above, opening with an empty hand picks minecraft:bat as the
        // target.
        assertEquals("minecraft:bat", capture.target().id());
        TestWorld.tick(20);
        assertEquals("no_energy", capture.status);
        // With a target but no energy, nothing is caught.
        assertEquals(0, capture.cache.size());

        EntityPlayerMP stranger = keeper("bio-stranger", 1820);
        // The click is consumed (true), but no GUI opens for a player who does not own the hub.
        assertTrue(TestWorld.use(stranger, 1820, 64, 1800));
        assertNull(stranger.clientGui);
    }

    @Test
    void processingTakesOnlyEggsItCanTurnIntoTheChosenDropAndPayFor() {
        EntityPlayerMP player = keeper("bio-processor", 1840);
        BiologicalProcessingHubTile processor = place(player, 1840, "biological_processing_hub");
        processor.func_70299_a(0, egg(65));
        TestWorld.tick(5);
        assertEquals("fixed_matrix_empty", processor.status);
        processor.func_70299_a(0, egg(90));
        TestWorld.tick(5);
        // The first egg leaves the processor at fixed_matrix_empty, while this egg asks for an
        // output choice first.
        assertEquals("select_output", processor.status);
        open(player, processor);
        TestWorld.click(BiologicalContainer.SELECT);
        TestWorld.tick(5);
        // Without the energy for a batch no egg is taken.
        assertEquals("no_energy", processor.status);
        // The egg is still in the slot, so nothing was consumed while energy was short.
        assertEquals(1, processor.func_70301_a(0).field_77994_a);
        processor.receiveEnergy(BigNumber.valueOf(25_000L), false);
        TestWorld.tick(5);
        assertEquals("processed", processor.status);
        // With 25,000 RF fed, the batch runs: the slot empties and the first cache entry holds
        // one.
        assertNull(processor.func_70301_a(0));
        assertEquals(BigNumber.valueOf(1L), processor.cache.get(0).count);
    }

    @Test
    void upgradesAscensionAndLeavingFollowTheirRules() {
        EntityPlayerMP player = keeper("bio-upgrader", 1860);
        BiologicalJointControllerTile controller = place(player, 1860, "biological_joint_controller");
        BiologicalCatchHubTile capture = place(player, 1862, "biological_catch_hub");
        open(player, controller);
        TestWorld.click(BiologicalContainer.FIND_CAPTURE);
        TestWorld.click(CONTROLLER_PAGE);
        // The first upgrade is free; the next costs 10^8 RF, which the hub has not got until fed.
        TestWorld.click(BiologicalContainer.PARALLEL);
        assertEquals(BigInteger.ONE, capture.parallelLevel);
        TestWorld.click(BiologicalContainer.OUTPUT);
        // OUTPUT is refused, and its level stays 0, because the hub has no energy yet.
        assertEquals(BigInteger.ZERO, capture.outputLevel);
        capture.receiveEnergy(BigNumber.valueOf(25_000_000L), false);
        TestWorld.click(BiologicalContainer.ENERGY);
        assertEquals(BigInteger.ONE, capture.energyLevel);
        // The ENERGY upgrade goes through once the hub is fed and leaves the hub's stored energy
        // at zero.
        assertTrue(capture.energy.isZero());
        // Ascension stays locked until a million eggs were caught and processed.
        assertFalse(TestWorld.button(BiologicalContainer.ASCENSION).field_146124_l);
        // Sending the member action directly, with the id offset by MEMBER_CAPTURE, is refused on
        // the server as well, not only by the disabled button.
        assertFalse(controller.act(player, BiologicalContainer.MEMBER_CAPTURE + BiologicalContainer.ASCENSION));
        TestWorld.click(BiologicalContainer.TOGGLE);
        assertFalse(capture.running);
        // LEAVE unbinds the hub, and the controller drops its link to it.
        TestWorld.click(BiologicalContainer.LEAVE);
        assertFalse(capture.bound());
        assertNull(controller.capture());
    }

    private static EntityPlayerMP keeper(String name, int x) {
        EntityPlayerMP player = TestWorld.player(name);
        // Stands the player over the machine's block, one block above the row at y 64.
        player.func_70107_b(x + 0.5, 65, 1800.5);
        return player;
    }

    /** Places a machine as the player (it claims it) and returns its tile. */
    @SuppressWarnings("unchecked")
    private static <T extends BiologicalHubTile> T place(EntityPlayerMP player, int x, String name) {
        TestWorld.place(player, x, 64, 1800, GameRegistry.findBlock(DysonAddon.ID, name));
        BiologicalHubTile tile = BiologicalModule.tileAt(TestWorld.world(), x, 64, 1800);
        // Placing as the player must record that player's UUID as owner. The unchecked cast then
        // hands the tile back as whatever hub type the caller assigns it to.
        assertEquals(player.func_110124_au(), tile.owner);
        return (T) tile;
    }

    private static ItemStack egg(int entity) {
        // An egg stack whose damage value is the entity number passed in.
        return new ItemStack(Items.field_151063_bx, 1, entity);
    }

    /** Right-clicks the machine as the client's player: GUI 2 opens through the mod's GUI handler and shows. */
    private static void open(EntityPlayerMP player, BiologicalHubTile tile) {
        // Must come first, so the screen's clicks reach the server as this player. showScreen must
        // then produce the biological client GUI.
        TestWorld.playAsClient(player);
        assertTrue(TestWorld.use(player, tile.field_145851_c, tile.field_145848_d, tile.field_145849_e));
        assertInstanceOf(ClientBiologicalGui.class, TestWorld.showScreen(player));
    }
}
