/*
 * Exercises the AE2 version of the cosmic mining hub and the AE2 ore processing hub. The first
 * test builds a powered drive holding an exact Dyson cell, places a hub nearby with 100 iron
 * ingots mined, and checks that the hub joins the drive's grid and, after storage panel commands,
 * exports exactly the chosen limit of 30. The commands go through reflection into the mining
 * package, using the window id and the token from the hub's view NBT, and each one runs on the
 * following tick. The second test checks that only the owner's first hub gets a grid node, and
 * that the integration setting removes and restores the nodes.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.mining.CosmicMiningHubTile;

import appeng.api.storage.data.IAEItemStack;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** The AE2 mining hub links to a nearby network and exports its output; the AE2 ore hub's node. */
class AE2MiningHubTest {

    @Test
    void theHubLinksToTheNearestPoweredNetworkAndExportsItsItemsIntoADysonCell() throws Exception {
        EntityPlayerMP player = TestWorld.player("ae2-mining-export");
        TileDrive drive = AE2Net.drive(9305, 64, 9000, AE2Net.stack("dyson_exact_storage_cell"));
        AE2MiningHubTile hub = hub(player, 9300);
        hub.miningInventory().addItem(new ItemStack(Items.field_151042_j), BigNumber.valueOf(100));
        // Two ticks let the drive's grid form and the hub's node join it.
        TestWorld.tick(2);
        // assertSame requires the very same grid object, not just an equal one.
        assertSame(drive.getProxy().getGrid(), hub.getActionableNode().getGrid());

        // The mining screen's storage panel: open it, then enable every mined item with a limit of 30.
        TestWorld.playAsClient(player);
        TestWorld.use(player, 9300, 64, 9000);
        Container menu = player.field_71070_bA;
        command(menu, hub, "a:open");
        command(menu, hub, "a:all:0:1:30");
        TestWorld.tick(10);

        IAEItemStack iron = AEItemStack.create(new ItemStack(Items.field_151042_j));
        // Only 30 of the 100 ingots reach the drive, because the panel limit caps the export.
        assertEquals(30, AE2Net.items(drive.getProxy().getGrid()).getStorageList().findPrecise(iron).getStackSize());
        // A one-element array is used so that the lambda can add up every stored amount; 100 - 30
        // leaves 70.
        BigInteger[] left = {BigInteger.ZERO};
        hub.visitStoredItems((stack, amount) -> left[0] = left[0].add(amount));
        assertEquals(BigInteger.valueOf(70), left[0]);
    }

    @Test
    void nodesComeUpOnlyOnTheOwnersActiveHubAndWhileTheSettingIsOn() {
        EntityPlayerMP player = TestWorld.player("ae2-mining-second");
        AE2MiningHubTile hub = hub(player, 9320);
        AE2MiningHubTile second = hub(player, 9322);
        TestWorld.tick(2);
        // The first hub placed by the player gets a node, while the second hub of the same owner
        // stays without one.
        assertNotNull(hub.getActionableNode());
        assertNull(second.getActionableNode());

        TestWorld.place(player, 9330, 64, 9000, AE2Net.block("ore_processing_hub"));
        AE2OreProcessingHubTile oreHub = (AE2OreProcessingHubTile) TestWorld.world().func_147438_o(9330, 64, 9000);
        TestWorld.tick(1);
        assertNotNull(oreHub.getGridNode(null));
        // The AE network setting is global, so the finally block toggles it back even when an
        // assertion fails.
        DysonIntegrationSettings.toggleAeNetwork();
        try {
            TestWorld.tick(1);
            assertNull(oreHub.getGridNode(null));
            assertNull(hub.getActionableNode());
        } finally {
            DysonIntegrationSettings.toggleAeNetwork();
        }
        // After the setting is back on, one tick is enough for the ore hub's node to return.
        TestWorld.tick(1);
        assertNotNull(oreHub.getGridNode(null));
    }

    private static AE2MiningHubTile hub(EntityPlayerMP player, int x) {
        // The player is moved to stand one block above the target position before the block is
        // placed there.
        player.func_70107_b(x + 0.5, 65, 9000.5);
        TestWorld.place(player, x, 64, 9000, AE2Net.block("cosmic_mining_hub"));
        return (AE2MiningHubTile) TestWorld.world().func_147438_o(x, 64, 9000);
    }

    /**
     * A storage panel command as the mining screen sends it: on its channel, with the window's token (both belong
     * to the mining package, hence reflection); the server runs it on the next tick.
     */
    private static void command(Container menu, CosmicMiningHubTile hub, String text) throws Exception {
        // The view field and the send method cannot be reached from this package, so both are
        // opened through reflection. The token is the int stored under token in the view.
        Field view = CosmicMiningHubTile.class.getDeclaredField("view");
        view.setAccessible(true);
        Method send = Class.forName("com.tortevio.dysoncubeprojectaddon.mining.MiningPowerNetwork")
                .getDeclaredMethod("send", int.class, int.class, String.class);
        send.setAccessible(true);
        send.invoke(null, menu.field_75152_c, ((NBTTagCompound) view.get(hub)).func_74762_e("token"), text);
        // The server handles the command on the next tick, so callers can check its effect right
        // after this returns.
        TestWorld.tick(1);
    }
}
