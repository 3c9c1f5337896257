package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DCPFluxCapabilities;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.BiologicalHubScreen;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The biological catch hub, processing hub, joint controller and their screen, and their rules. */
class BiologicalHubTest {
    private static final int Y = 64;
    private static final int Z = 20000;
    private static final String GUI = "gui.dysoncubeproject.biological.";

    @Test
    void catchHubCatchesTheChosenTargetOnForgeEnergy() {
        ServerPlayer player = keeper("catcher", 20000);
        BiologicalCatchHubBlockEntity capture = place(20000, "biological_catch_hub");
        // Used with a spawn egg in hand, the hub takes the egg's creature as its target.
        player.m_150109_().m_6836_(0, new ItemStack(Items.SKELETON_SPAWN_EGG));
        open(player, capture);
        assertEquals("minecraft:skeleton", capture.selectedTarget().id().toString());
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        feed(capture, 250_000);
        clickRow(0);
        assertEquals("minecraft:cow", capture.selectedTarget().id().toString());

        TestWorld.tick(40);
        // One egg each 20 ticks, 100 000 FE apiece.
        assertEquals("running", capture.status());
        assertEquals(BigNumber.valueOf(2L), capture.getOutputInventory().total());
        assertEquals(BigNumber.valueOf(50_000L), capture.getAvailableEnergy());
        press(GUI + "take_output");
        assertStack(Items.COW_SPAWN_EGG, 2, player.m_150109_().m_8020_(0));
    }

    @Test
    void processingHubTurnsTheNeighbouringCatchIntoTheChosenDrop() {
        ServerPlayer player = keeper("processor", 20020);
        BiologicalCatchHubBlockEntity capture = place(20020, "biological_catch_hub");
        BiologicalProcessingHubBlockEntity processor = place(20021, "biological_processing_hub");
        open(player, capture);
        feed(capture, 100_000);
        TestWorld.tick(20);
        // The screen offers the drops of the egg next door: beef, then leather.
        open(player, processor);
        clickRow(1);
        feed(processor, 100_000);

        TestWorld.tick(5);
        assertEquals("processed", processor.status());
        assertEquals(BigNumber.valueOf(1L), processor.processed());
        assertTrue(capture.getOutputInventory().total().isZero());
        press(GUI + "take_output");
        assertStack(Items.LEATHER, 1, player.m_150109_().m_8020_(0));
    }

    @Test
    void jointControllerLinksHubsThatCatchAndProcessOnItsEnergy() {
        ServerPlayer player = keeper("joiner", 20040);
        BiologicalJointControllerBlockEntity controller = place(20040, "biological_joint_controller");
        BiologicalCatchHubBlockEntity capture = place(20043, "biological_catch_hub");
        BiologicalProcessingHubBlockEntity processor = place(20046, "biological_processing_hub");
        open(player, capture);
        open(player, processor);
        open(player, controller);
        press(GUI + "joint.discover_capture");
        press(GUI + "joint.discover_processing");
        assertSame(capture, controller.capture());
        assertSame(processor, controller.processor());
        // Energy reaches the controller alone; both members draw on it.
        controller.getCapability(DCPFluxCapabilities.BIG_NUMBER_ENERGY, Direction.UP)
                .ifPresent(storage -> storage.receiveEnergy(BigNumber.valueOf(1_000_000L), false));
        clickRow(2);
        press(GUI + "joint.processing");
        clickRow(1);
        assertEquals("minecraft:skeleton", capture.selectedTarget().id().toString());

        TestWorld.tick(40);
        // Two skeleton eggs caught and both processed into bones, 100 000 FE each step.
        assertEquals(BigNumber.valueOf(600_000L), controller.getAvailableEnergy());
        assertEquals(BigNumber.valueOf(2L), processor.processed());
        press(GUI + "take_output");
        assertStack(Items.BONE, 2, player.m_150109_().m_8020_(0));
        press(GUI + "joint.disassemble");
        assertNull(capture.jointControllerPosition());
        assertNull(processor.jointControllerPosition());
        assertNull(controller.capture());
    }

    @Test
    void screenButtonsStepStopAndUnlinkTheMachines() {
        ServerPlayer player = keeper("presser", 20060);
        BiologicalJointControllerBlockEntity controller = place(20060, "biological_joint_controller");
        BiologicalCatchHubBlockEntity capture = place(20063, "biological_catch_hub");
        BiologicalProcessingHubBlockEntity processor = place(20066, "biological_processing_hub");
        open(player, processor);
        open(player, capture);
        press(GUI + "next");
        assertEquals("minecraft:pig", capture.selectedTarget().id().toString());
        press(GUI + "stop");
        assertEquals("stopped", capture.status());
        press(GUI + "start");
        assertTrue(capture.isRunning());

        open(player, controller);
        press(GUI + "joint.discover_capture");
        press(GUI + "joint.discover_processing");
        press(GUI + "joint.processing");
        press(GUI + "joint.processing_stop");
        assertFalse(processor.isRunning());
        press(GUI + "joint.capture_stop");
        assertFalse(capture.isRunning());
        press(GUI + "joint.stop");
        TestWorld.tick(1);
        // A stopped controller runs none of its members.
        assertEquals("structure_incomplete", processor.status());
        press(GUI + "joint.clear_processing");
        assertNull(controller.processor());
        assertNull(processor.jointControllerPosition());
        // The catch hub's own screen offers to leave the joint.
        open(player, capture);
        press(GUI + "joint.leave");
        assertNull(capture.jointControllerPosition());
    }

    @Test
    void onlyTheOwnerUsesAHubAndEachOwnerRunsOneOfAKind() {
        ServerPlayer owner = keeper("owner", 20080);
        BiologicalCatchHubBlockEntity first = place(20080, "biological_catch_hub");
        BiologicalCatchHubBlockEntity second = place(20082, "biological_catch_hub");
        open(owner, first);
        open(owner, second);
        TestWorld.tick(20);
        // The first holds the owner's claim; without energy it catches nothing.
        assertEquals("no_energy", first.status());
        assertTrue(first.getOutputInventory().total().isZero());
        assertEquals("inactive", second.status());

        ServerPlayer stranger = keeper("stranger", 20080);
        TestWorld.playAs(stranger);
        TestWorld.screen().m_7379_();
        assertEquals(InteractionResult.FAIL, TestWorld.use(stranger, first.m_58899_()));
        assertNull(TestWorld.screen());
        send(first, "toggle");
        assertTrue(first.isRunning());

        // Breaking the first gives up its claim, and the second takes it on its next tick.
        TestWorld.world().m_7731_(first.m_58899_(), Blocks.AIR.m_49966_(), 3);
        feed(second, 100_000);
        TestWorld.tick(20);
        assertEquals("running", second.status());
    }

    @Test
    void processingTakesOnlyEggsItCanTurnIntoTheChosenDropAndPayFor() {
        ServerPlayer player = keeper("feeder", 20100);
        BiologicalProcessingHubBlockEntity processor = place(20100, "biological_processing_hub");
        // A pipe above: the nine egg slots come first, then the output slots.
        IItemHandler pipe = processor.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP)
                .orElseThrow(AssertionError::new);
        assertEquals(1, pipe.insertItem(0, new ItemStack(Items.ZOMBIE_SPAWN_EGG), false).m_41613_());
        open(player, processor);
        assertEquals(1, pipe.insertItem(0, new ItemStack(Items.BONE), false).m_41613_());
        // An egg of something that is no target (an item entity) is not processed.
        ItemStack odd = new ItemStack(Items.PIG_SPAWN_EGG);
        CompoundTag entity = new CompoundTag();
        entity.m_128359_("id", "minecraft:item");
        odd.m_41784_().m_128365_("EntityTag", entity);
        assertTrue(pipe.insertItem(0, odd, false).m_41619_());
        TestWorld.tick(5);
        assertEquals("unsupported_input", processor.status());
        // It does not hold up a known egg in a later slot.
        assertTrue(pipe.insertItem(1, new ItemStack(Items.ZOMBIE_SPAWN_EGG, 2), false).m_41619_());
        TestWorld.tick(5);
        assertEquals("select_output", processor.status());
        assertEquals(2, pipe.extractItem(1, 2, false).m_41613_());
        assertEquals(1, pipe.extractItem(0, 1, false).m_41613_());

        assertTrue(pipe.insertItem(0, new ItemStack(Items.ZOMBIE_SPAWN_EGG, 2), false).m_41619_());
        TestWorld.tick(5);
        assertEquals("select_output", processor.status());
        open(player, processor);
        clickRow(3);
        TestWorld.tick(5);
        // Without the energy for a batch no egg is taken.
        assertEquals("no_energy", processor.status());
        assertEquals(2, pipe.getStackInSlot(0).m_41613_());
        feed(processor, 100_000);
        TestWorld.tick(5);
        assertEquals("processed", processor.status());
        assertEquals(1, pipe.getStackInSlot(0).m_41613_());
        assertStack(Items.ROTTEN_FLESH, 1, pipe.extractItem(9, 64, false));
    }

    @Test
    void upgradesCostTheirPointsAndUnknownOnesAreRefused() {
        ServerPlayer player = keeper("upgrader", 20120);
        BiologicalCatchHubBlockEntity capture = place(20120, "biological_catch_hub");
        open(player, capture);
        // The first point is free; the next costs 10^8 FE, which the hub has not got.
        press(GUI + "upgrade.parallel");
        assertEquals(BigInteger.ONE, capture.parallelUpgradeLevel());
        assertFalse(widget(GUI + "upgrade.energy").f_93623_);
        send(capture, "upgrade_energy");
        assertEquals(BigInteger.ZERO, capture.energyUpgradeLevel());
        feed(capture, 100_150_000);
        // The screen's poll (each 20 client ticks) sees the energy.
        for (int i = 0; i < 20; i++) TestWorld.screen().m_86600_();
        press(GUI + "upgrade.energy");
        assertEquals(BigInteger.ONE, capture.energyUpgradeLevel());
        assertEquals(BigNumber.valueOf(150_000L), capture.getAvailableEnergy());

        // Parallel level 1 catches 10^8 eggs at once; energy level 1 divides their 10^13 FE by 10^8.
        TestWorld.tick(20);
        assertEquals(BigNumber.valueOf(100_000_000L), capture.getOutputInventory().total());
        assertEquals(BigNumber.valueOf(50_000L), capture.getAvailableEnergy());
        // The third point costs 10^16 FE; an unknown upgrade is refused before anything is spent.
        capture.getCapability(DCPFluxCapabilities.BIG_NUMBER_ENERGY, Direction.UP)
                .ifPresent(storage -> storage.receiveEnergy(BigNumber.scientific("1", 16L), false));
        send(capture, "upgrade_speed");
        assertEquals(BigNumber.scientific("1.000000000005", 16L), capture.getAvailableEnergy());
        press(GUI + "upgrade.output");
        assertEquals(BigInteger.ONE, capture.outputUpgradeLevel());
        assertEquals(BigNumber.valueOf(50_000L), capture.getAvailableEnergy());
    }

    @Test
    void ascensionUnlocksOnceAMillionEggsWereCaughtAndProcessed() {
        ServerPlayer player = keeper("ascender", 20140);
        BiologicalCatchHubBlockEntity capture = place(20140, "biological_catch_hub");
        BiologicalProcessingHubBlockEntity processor = place(20141, "biological_processing_hub");
        // Both hubs buy parallel and energy level 1: 10^8 eggs a batch for 10^5 FE.
        feed(capture, 100_100_000);
        open(player, capture);
        press(GUI + "upgrade.parallel");
        press(GUI + "upgrade.energy");
        assertFalse(widget(GUI + "ascension_locked").f_93623_);
        send(capture, "ascension");
        assertFalse(capture.ascensionEnabled());
        TestWorld.tick(20);
        feed(processor, 100_100_000);
        open(player, processor);
        press(GUI + "upgrade.parallel");
        press(GUI + "upgrade.energy");
        clickRow(0);
        TestWorld.tick(5);
        assertEquals(BigNumber.valueOf(100_000_000L), processor.processed());
        BiologicalProgressSavedData progress = BiologicalProgressSavedData.get(TestWorld.world());
        assertEquals(BigNumber.valueOf(100_000_000L), progress.captured(player.m_20148_()));
        assertTrue(progress.isUnlocked(player.m_20148_()));

        // Ascension doubles the batch and the output and halves the energy: 4 * 10^8 eggs for 10^5 FE.
        open(player, capture);
        press(GUI + "ascension_off");
        assertTrue(capture.ascensionEnabled());
        feed(capture, 100_000);
        TestWorld.tick(20);
        assertEquals(BigNumber.valueOf(400_000_000L), capture.getOutputInventory().total());
        assertTrue(capture.getAvailableEnergy().isZero());
    }

    @Test
    void catchHubKeepsFourBatchesBackForTheProcessorNextToIt() {
        ServerPlayer player = keeper("keeper", 20160);
        BiologicalCatchHubBlockEntity capture = place(20160, "biological_catch_hub");
        BiologicalProcessingHubBlockEntity processor = place(20161, "biological_processing_hub");
        open(player, capture);
        feed(capture, 600_000);
        TestWorld.tick(120);
        ItemStack egg = new ItemStack(Items.COW_SPAWN_EGG);
        BigNumber six = BigNumber.valueOf(6L);
        open(player, processor);
        // Until the processor has a chosen drop and the energy for a batch, nothing is kept back from export.
        assertTrue(capture.protectedForAdjacentProcessors(egg, six).isZero());
        clickRow(0);
        assertTrue(capture.protectedForAdjacentProcessors(egg, six).isZero());
        feed(processor, 100_000);
        assertEquals(BigNumber.valueOf(4L), capture.protectedForAdjacentProcessors(egg, six));
        assertEquals(BigNumber.valueOf(3L), capture.protectedForAdjacentProcessors(egg, BigNumber.valueOf(3L)));
        press(GUI + "stop");
        assertTrue(capture.protectedForAdjacentProcessors(egg, six).isZero());
    }

    @Test
    void energyComesInOnlyAndAnUnboundHubDrawsOnTheMiningHubNextToIt() {
        ServerPlayer player = keeper("biology_miner", 20180);
        // An empty sphere of the owner's own, so the mining hub's energy is its store, not another test's sphere.
        TestWorld.sphere(player.m_20148_().toString(), new BigNumber(0L));
        BiologicalJointControllerBlockEntity controller = place(20177, "biological_joint_controller");
        BiologicalCatchHubBlockEntity capture = place(20180, "biological_catch_hub");
        CosmicMiningHubBlockEntity mining = place(20181, "cosmic_mining_hub");
        TestWorld.playAs(player);
        assertEquals(InteractionResult.CONSUME, TestWorld.use(player, mining.m_58899_()));
        feed(mining, 150_000);
        open(player, capture);
        assertEquals(0, capture.getCapability(ForgeCapabilities.ENERGY, Direction.UP)
                .orElseThrow(AssertionError::new).extractEnergy(1_000, false));
        TestWorld.tick(20);
        assertEquals(BigNumber.valueOf(1L), capture.getOutputInventory().total());
        assertEquals(BigNumber.valueOf(50_000L), mining.getLocalUpgradeEnergy());

        // Bound to a controller, the hub draws on the controller's pool alone.
        open(player, controller);
        press(GUI + "joint.discover_capture");
        TestWorld.tick(20);
        assertEquals("no_energy", capture.status());
        assertEquals(BigNumber.valueOf(50_000L), mining.getLocalUpgradeEnergy());
    }

    private static ServerPlayer keeper(String name, int x) {
        ServerPlayer player = TestWorld.player(name);
        player.m_6034_(x + 2.5, Y + 1, Z + 2.5);
        return player;
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T place(int x, String name) {
        return (T) TestWorld.place(new BlockPos(x, Y, Z),
                ForgeRegistries.BLOCKS.getValue(new ResourceLocation(DysonCubeProject.MODID, name)));
    }

    /** Forge energy from a neighbour (a cable or generator) into the hub. */
    private static void feed(BlockEntity hub, int energy) {
        assertEquals(energy, hub.getCapability(ForgeCapabilities.ENERGY, Direction.UP)
                .orElseThrow(AssertionError::new).receiveEnergy(energy, false));
    }

    /** Uses the machine as the client's player: the open packet reaches the client and the hub screen opens. */
    private static void open(ServerPlayer player, BiologicalHubBlockEntity hub) {
        TestWorld.playAs(player);
        assertEquals(InteractionResult.CONSUME, TestWorld.use(player, hub.m_58899_()));
        assertInstanceOf(BiologicalHubScreen.class, TestWorld.screen());
    }

    /** A request the client sends for the hub, as a client without the screen's checks could. */
    private static void send(BiologicalHubBlockEntity hub, String action) {
        DysonCubeProject.sendToServer(new ServerboundBiologicalHubPacket(hub.m_58899_().m_121878_(), action, ""));
    }

    private static void assertStack(Item item, int count, ItemStack stack) {
        assertSame(item, stack.m_41720_());
        assertEquals(count, stack.m_41613_());
    }

    /** The screen's widget whose label is the translation key. */
    private static AbstractWidget widget(String key) {
        for (Renderable renderable : TestWorld.screen().f_169369_) {
            if (renderable instanceof AbstractWidget widget
                    && widget.m_6035_().getContents() instanceof TranslatableContents label
                    && label.getKey().equals(key)) return widget;
        }
        throw new AssertionError("no button " + key);
    }

    /** Clicks the middle of the button labelled with the key, as the player's mouse would. */
    private static void press(String key) {
        AbstractWidget button = widget(key);
        assertTrue(TestWorld.screen().m_6375_(button.m_252754_() + button.m_5711_() / 2.0,
                button.m_252907_() + button.m_93694_() / 2.0, 0), key);
    }

    /**
     * Clicks row {@code index} of the list's first page. The capture tab button, laid out at logical (18, 292) with
     * width 114 whether it shows or not, gives the screen's scale; rows start at logical y 78, 24 high.
     */
    private static void clickRow(int index) {
        AbstractWidget tab = widget(GUI + "joint.capture");
        double scale = tab.m_5711_() / 114.0;
        Screen screen = TestWorld.screen();
        assertTrue(screen.m_6375_(tab.m_252754_() + tab.m_5711_() / 2.0,
                tab.m_252907_() + (90 + 24 * index - 292) * scale, 0), "row " + index);
    }
}
