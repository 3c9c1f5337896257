/*
 * Tests the Dyson pattern provider through its block and its GUI. provider() positions the player,
 * places and powers the tile; open() right-clicks it as the client player and returns the provider
 * container. The first test presses each toolbar button once through press(), which sends the
 * window id and action number as the screen would, then makes the round trip to AE2's priority
 * screen and back. The second covers which patterns the provider's slots and AE2's plain interface
 * accept, which medium the crafting grid uses for a dedicated pattern, and that a player without
 * permissions cannot open the provider.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.AEApi;
import appeng.api.config.LockCraftingMode;
import appeng.api.config.SecurityPermissions;
import appeng.api.config.Settings;
import appeng.api.config.YesNo;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.util.IConfigManager;
import appeng.container.implementations.ContainerPriority;
import appeng.helpers.DualityInterface;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cache.SecurityCache;
import appeng.tile.misc.TileInterface;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The pattern provider's screen (GUI 5), its four buttons, and its dedicated patterns. */
class DysonPatternProviderTest {

    @Test
    void rightClickOpensTheScreenWhoseButtonsChangeTheSettingsAndLeadToPriorityAndBack() {
        EntityPlayerMP player = TestWorld.player("ae2-provider");
        DysonPatternProviderTile tile = provider(player, 9500);
        DysonPatternProviderContainer menu = open(player, 9500);
        assertInstanceOf(ClientDysonPatternProviderGui.class, TestWorld.showScreen(player));

        // Each setting button is pressed once, so each setting moves one step from its default.
        press(menu, DysonPatternProviderContainer.SIDE_BUTTON_BLOCKING);
        press(menu, DysonPatternProviderContainer.SIDE_BUTTON_LOCK);
        press(menu, DysonPatternProviderContainer.SIDE_BUTTON_VISIBLE);
        IConfigManager settings = tile.getConfigManager();
        assertEquals(YesNo.YES, settings.getSetting(Settings.BLOCK));
        // One LOCK press gives LockCraftingMode.values()[1].
        assertEquals(LockCraftingMode.values()[1], settings.getSetting(Settings.LOCK_CRAFTING_MODE));
        assertEquals(YesNo.NO, settings.getSetting(Settings.INTERFACE_TERMINAL));
        // The container's blockingMode field matches the tile's BLOCK setting after the press.
        assertEquals(YesNo.YES, menu.blockingMode);

        // The priority button swaps the player's open container for AE2's ContainerPriority.
        press(menu, DysonPatternProviderContainer.PRIORITY_BUTTON);
        ContainerPriority priority = (ContainerPriority) player.field_71070_bA;
        priority.setPriority(7);
        // Going back opens a fresh provider container, so it must not be the old menu object, and
        // the new priority 7 is held by the tile.
        priority.getPrimaryGui().open(player);
        assertInstanceOf(DysonPatternProviderContainer.class, player.field_71070_bA);
        assertNotSame(menu, player.field_71070_bA);
        assertEquals(7, tile.getPriority());
    }

    @Test
    void dedicatedPatternsServeOnlyThroughProvidersAndOnlyBuildersOpenOne() {
        EntityPlayerMP player = TestWorld.player("ae2-provider-patterns");
        DysonPatternProviderTile tile = provider(player, 9510);
        // Slot 0 of the provider's menu is where patterns are placed.
        Slot first = open(player, 9510).func_75139_a(0);
        ItemStack[] nine = new ItemStack[9];
        for (int i = 0; i < 9; i++) nine[i] = new ItemStack(Blocks.field_150339_S);
        ItemStack dedicated = DysonPatternCodec.encodeCrafting(
                (DysonPatternItem) AE2Net.stack("dyson_pattern").func_77973_b(), nine, false, TestWorld.world());
        // A compression pattern is made from a blank and a level-1 compressed iron block, to show
        // the provider slot refusing it.
        ItemStack compression = AE2Net.craft(AEApi.instance().definitions().materials().blankPattern().maybeStack(1).get(),
                AE2Net.compressed("compressed_iron_block", 1));
        assertTrue(first.func_75214_a(dedicated));
        assertFalse(first.func_75214_a(compression));

        // Beside it, AE2's own interface refuses dedicated patterns, and one put there anyway is never offered.
        TestWorld.world().func_147465_d(9511, 64, 9000,
                AEApi.instance().definitions().blocks().iface().maybeBlock().get(), 0, 3);
        DualityInterface plain = ((TileInterface) TestWorld.world().func_147438_o(9511, 64, 9000)).getInterfaceDuality();
        // The interface's pattern slot 1 refuses the dedicated pattern.
        assertFalse(plain.getPatterns().func_94041_b(1, dedicated));
        // Placed directly, skipping the validity check: the compression pattern in slot 0 and a
        // copy of the dedicated one in slot 1.
        plain.getPatterns().func_70299_a(0, compression);
        plain.getPatterns().func_70299_a(1, dedicated.func_77946_l());
        tile.getInterfaceDuality().getPatterns().func_70299_a(0, dedicated);
        TestWorld.tick(2);
        CraftingGridCache crafting = tile.getProxy().getGrid().getCache(ICraftingGrid.class);
        // The grid holds two patterns, the compression one and the dedicated one.
        assertEquals(2, crafting.getPatterns().size());
        // Only the provider serves the dedicated pattern; the interface's copy adds no medium.
        assertEquals(List.of(tile.getInterfaceDuality()),
                crafting.getMediums(DysonPatternCodec.decode(dedicated, TestWorld.world())));

        EntityPlayerMP stranger = TestWorld.player("ae2-provider-stranger");
        ((SecurityCache) tile.getProxy().getGrid().<ISecurityGrid>getCache(ISecurityGrid.class)).setPermissions(
                AEApi.instance().registries().players().getID(player), EnumSet.allOf(SecurityPermissions.class));
        stranger.func_70107_b(9510.5, 65, 9000.5);
        // The right-click still reports true, but the stranger's two container fields stay equal,
        // so no provider menu replaced the default.
        assertTrue(TestWorld.use(stranger, 9510, 64, 9000));
        assertEquals(stranger.field_71069_bz, stranger.field_71070_bA);
    }

    private static DysonPatternProviderTile provider(EntityPlayerMP player, int x) {
        // The player is positioned first, then the tile is placed; one tick forms its grid before
        // power is added.
        player.func_70107_b(x + 0.5, 65, 9000.5);
        DysonPatternProviderTile tile = AE2Net.place("dyson_pattern_provider", x, 64, 9000);
        TestWorld.tick(1);
        AE2Net.power(tile.getProxy().getGrid());
        return tile;
    }

    /** Right-clicks the provider as the client's player: GUI 5 opens through the mod's GUI handler. */
    private static DysonPatternProviderContainer open(EntityPlayerMP player, int x) {
        // Switching to client play first lets the right-click also show the client screen.
        TestWorld.playAsClient(player);
        assertTrue(TestWorld.use(player, x, 64, 9000));
        return (DysonPatternProviderContainer) player.field_71070_bA;
    }

    /** A toolbar button as the screen sends it: its action number through the player controller. */
    private static void press(DysonPatternProviderContainer menu, int action) {
        // The menu's window id and the action number are sent through the client's player
        // controller.
        Minecraft.func_71410_x().field_71442_b.func_78756_a(menu.field_75152_c, action);
    }
}
