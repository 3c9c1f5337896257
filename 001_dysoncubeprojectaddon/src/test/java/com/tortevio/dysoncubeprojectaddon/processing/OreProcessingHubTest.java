package com.tortevio.dysoncubeprojectaddon.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingNetwork.LinkedRequest;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingSmeltSettings.Mode;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** The ore processing hub: smelting what its inputs hold, or what its owner's mining hub stores. */
class OreProcessingHubTest {
    private static final String ORE = "minecraft:iron_ore";

    /** The player, standing at its newly placed hub; iron ore smelts into iron ingots, as in vanilla. */
    static OreProcessingHubTile hubFor(EntityPlayerMP player, int x, int y, int z) {
        player.func_70107_b(x + 0.5, y, z + 0.5);
        TestWorld.place(player, x, y, z, GameRegistry.findBlock(DysonAddon.ID, "ore_processing_hub"));
        if (FurnaceRecipes.func_77602_a().func_151395_a(new ItemStack(Blocks.field_150366_p)) == null)
            GameRegistry.addSmelting(new ItemStack(Blocks.field_150366_p), new ItemStack(Items.field_151042_j), 0.7F);
        return (OreProcessingHubTile) TestWorld.world().func_147438_o(x, y, z);
    }

    @Test
    void manualPanelAllowsTheOreAndTheHubSmeltsItFromItsRfBuffer() {
        EntityPlayerMP owner = TestWorld.player("ore-manual");
        OreProcessingHubTile hub = hubFor(owner, 7000, 64, 7000);
        hub.func_70299_a(OreProcessingHubTile.inputSlot(0), new ItemStack(Blocks.field_150366_p, 2));
        assertTrue(TestWorld.use(owner, 7000, 64, 7000));
        TestWorld.playAsClient(owner);
        assertInstanceOf(ClientOreProcessingGui.class, TestWorld.showScreen(owner));
        // The screen asks for the selected input's rule; its controls work once the answer is in.
        TestWorld.tick(1);
        TestWorld.click(0);
        TestWorld.click(2);
        TestWorld.click(3);
        int eu = OreProcessingHubTile.RF_PER_INPUT / Config.rfPerEu;
        assertEquals(BigNumber.valueOf(eu), hub.receiveEnergy(BigNumber.valueOf(eu), false));
        TestWorld.tick(1);

        assertTrue(hub.isRunning());
        ItemStack ingot = hub.func_70301_a(OreProcessingHubTile.outputSlot(0));
        assertSame(Items.field_151042_j, ingot.func_77973_b());
        assertEquals(1, ingot.field_77994_a);
        assertEquals(1, hub.func_70301_a(OreProcessingHubTile.inputSlot(0)).field_77994_a);
        assertEquals(0, hub.energyRf());
        assertEquals(Mode.ALL, hub.rule(ORE).mode);
        assertEquals(BigInteger.ONE, hub.rule(ORE).processed);
        // Reset clears the counter and keeps the mode.
        TestWorld.click(4);
        TestWorld.tick(1);
        assertEquals(Mode.ALL, hub.rule(ORE).mode);
        assertEquals(BigInteger.ZERO, hub.rule(ORE).processed);
    }

    @Test
    void hubServesOnlyItsOwnerAndRulesOnlyTheItemInTheSlot() {
        EntityPlayerMP owner = TestWorld.player("ore-rules");
        EntityPlayerMP stranger = TestWorld.player("ore-rules-stranger");
        stranger.func_70107_b(7200.5, 64, 7200.5);
        OreProcessingHubTile hub = hubFor(owner, 7200, 64, 7200);
        hubFor(owner, 7202, 64, 7200);
        // One hub per owner: the second does not open.
        TestWorld.use(owner, 7202, 64, 7200);
        assertSame(owner.field_71069_bz, owner.field_71070_bA);
        TestWorld.use(stranger, 7200, 64, 7200);
        assertSame(stranger.field_71069_bz, stranger.field_71070_bA);
        assertTrue(TestWorld.harvest(stranger, 7200, 64, 7200).isEmpty());

        // The buffer takes whole EU up to 768,000 RF.
        int rate = Config.rfPerEu;
        assertEquals(BigNumber.valueOf(OreProcessingHubTile.CAPACITY_RF / rate),
                hub.receiveEnergy(BigNumber.valueOf(Long.MAX_VALUE), false));
        assertEquals(OreProcessingHubTile.CAPACITY_RF, hub.energyRf());

        // A rule request naming another item than the selected input holds is dropped.
        hub.func_70299_a(OreProcessingHubTile.inputSlot(0), new ItemStack(Blocks.field_150366_p));
        TestWorld.use(owner, 7200, 64, 7200);
        TestWorld.playAsClient(owner);
        OreProcessingNetwork.sendRequest(new OreProcessingNetwork.Request(1, owner.field_71070_bA.field_75152_c, 0,
                OreProcessingNetwork.SET, Mode.ALL.ordinal(), "minecraft:gold_ore", ""));
        TestWorld.tick(1);
        assertNull(hub.rule("minecraft:gold_ore"));
        assertNull(hub.rule(ORE));
        // Broken by its owner, the hub drops itself and what its slots hold.
        assertEquals(2, TestWorld.harvest(owner, 7200, 64, 7200).size());
    }

    private static void linked(OreProcessingContainer menu, int action, int option, String selection, String value) {
        OreProcessingNetwork.sendLinkedRequest(
                new LinkedRequest(menu.field_75152_c, action, option, 0, 0, selection, value));
        TestWorld.tick(1);
    }

    @Test
    void linkedPanelTurnsTheMiningHubsOreIntoStoredIngots() {
        EntityPlayerMP owner = TestWorld.player("ore-linked");
        // The owner's own sphere is empty, so the mining hub pays processing from its stored EU.
        DysonSphereProgressSavedData.get(TestWorld.world()).getOrCreateSphere(owner.func_110124_au().toString());
        OreProcessingHubTile hub = hubFor(owner, 7100, 64, 7100);
        TestWorld.place(owner, 7101, 64, 7100, GameRegistry.findBlock(DysonAddon.ID, "cosmic_mining_hub"));
        CosmicMiningHubTile mining = (CosmicMiningHubTile) TestWorld.world().func_147438_o(7101, 64, 7100);
        mining.miningInventory().addItem(new ItemStack(Blocks.field_150366_p), BigNumber.valueOf(10L));
        mining.receiveEnergy(BigNumber.valueOf(100_000L), false);
        assertTrue(TestWorld.use(owner, 7100, 64, 7100));
        OreProcessingContainer menu = (OreProcessingContainer) owner.field_71070_bA;
        TestWorld.playAsClient(owner);
        GuiScreen screen = TestWorld.showScreen(owner);
        // The panel asks for a view and, with the reply, the screen shows the linked panel.
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_71407_l();
        TestWorld.tick(1);
        mc.func_71407_l();
        mc.field_71466_p.drawn.clear();
        screen.func_73863_a(0, 0, 0F);
        assertTrue(mc.field_71466_p.drawn.contains("gui.dysoncubeproject.ore_processing.title"));

        linked(menu, LinkedRequest.BUY, 0, "", "0");
        // The bought point multiplies output by 10^8; the rule lets one ore through and starts the hub.
        linked(menu, LinkedRequest.ALLOCATE, 1, "", "");
        linked(menu, LinkedRequest.SET_RULE, Mode.LIMITED.ordinal(), ORE, "1");
        linked(menu, LinkedRequest.TAKE_PRODUCT, 0, Item.func_150891_b(Items.field_151042_j) + "@0#0", "");
        // A reset counter lets one more through.
        linked(menu, LinkedRequest.RESET_RULE, 0, ORE, "");

        assertEquals(64, owner.field_71071_by.func_70301_a(0).field_77994_a);
        BigInteger[] stored = {BigInteger.ZERO};
        hub.visitStoredProducts((stack, amount) -> stored[0] = stored[0].add(amount));
        assertEquals(BigInteger.valueOf(200_000_000L - 64L), stored[0]);
        assertEquals(BigInteger.ONE, hub.rule(ORE).processed);
        long eu = 2L * OreProcessingHubTile.RF_PER_INPUT / Config.rfPerEu;
        assertEquals(BigNumber.valueOf(100_000L - eu), mining.getEnergyStored());
    }
}
