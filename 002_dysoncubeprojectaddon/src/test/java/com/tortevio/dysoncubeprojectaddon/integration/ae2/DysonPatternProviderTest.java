/*
 * Checks the Dyson pattern provider's paged menu. place() puts the player by the block, and open()
 * uses it and returns the server menu. shiftClick() turns a player inventory slot into a menu
 * index, and filled() counts the provider's non-empty pattern slots. Patterns fill page 0, then go
 * onto page 1 once the next page is shown. A search then narrows the view to one slot. Non-Dyson
 * items are refused, and the page box jumps only to pages that exist.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The pattern provider's 32,768 slots, paged 27 at a time and searched, holding Dyson patterns only. */
class DysonPatternProviderTest {

    @Test
    void patternsFillAPageThenTheNextAndASearchShowsTheOneAsked() {
        ServerPlayer player = TestWorld.player("provider");
        DysonPatternProviderBlockEntity provider = place(player, 19050);
        DysonPatternProviderMenu menu = open(player, 19050);
        // Inventory slot level-1 gets the pattern from that level, so slot 27 holds the pattern
        // from level 28, which makes level 29.
        for (int level = 1; level <= 28; level++) {
            player.m_150109_().m_6836_(level - 1, AE2Net.dysonPattern(AE2Net.compressed("compressed_iron_block", level)));
            shiftClick(player, menu, level - 1);
        }
        // Page 0 holds 27, so the 28th click finds no room.
        assertEquals(27, filled(provider));
        // The 28th pattern is still in the player's slot 27.
        assertTrue(player.m_150109_().m_8020_(27).m_150930_(AE2Integration.DYSON_PATTERN.get()));

        // The next page: the client acknowledges its layout (pageSeen), so the click goes in there.
        TestWorld.press(">");
        // The click goes in only once the client has acknowledged the new page.
        shiftClick(player, menu, 27);
        assertEquals(28, filled(provider));
        // Pages are numbered from 0, so the second page is 1.
        assertEquals(1, menu.page);

        // "lv 29" finds the one pattern making level 29, on a page of its own; nothing goes in while filtered.
        TestWorld.type("gui.dysoncubeproject.workbench.search", "lv 29");
        TestWorld.key(GLFW.GLFW_KEY_ENTER);
        // One tick lets the server apply the filter before the menu is read.
        TestWorld.tick(1);
        assertTrue(menu.filtered);
        assertEquals(0, menu.page);
        assertEquals(1, menu.pages);
        assertEquals(1, menu.visibleSlots);
        // The one visible slot shows provider slot 27, the pattern from level 28.
        assertEquals(provider.menuInventory().m_8020_(27), menu.m_38853_(0).m_7993_());
        assertEquals(1, menu.m_38853_(0).m_7993_().m_41613_());
    }

    @Test
    void onlyDysonPatternsGoInAndThePageBoxJumpsWithinTheRange() {
        ServerPlayer player = TestWorld.player("provider_rules");
        DysonPatternProviderBlockEntity provider = place(player, 19060);
        DysonPatternProviderMenu menu = open(player, 19060);
        // Five iron ingots are not a Dyson pattern.
        player.m_150109_().m_6836_(0, new ItemStack(Items.IRON_INGOT, 5));
        shiftClick(player, menu, 0);
        assertEquals(0, filled(provider));
        // All five stay with the player.
        assertEquals(5, player.m_150109_().m_8020_(0).m_41613_());

        TestWorld.type("gui.dysoncubeproject.workbench.next", "1214");
        TestWorld.key(GLFW.GLFW_KEY_ENTER);
        TestWorld.tick(1);
        // The box counts pages from 1, so typing 1214 shows page index 1213.
        assertEquals(1213, menu.page);
        // 32768 slots at 27 per page give pages 0 to 1213, and the last page has 32768 - 32751 =
        // 17 slots.
        assertEquals(32768 - 1213 * 27, menu.visibleSlots);
        TestWorld.type("gui.dysoncubeproject.workbench.next", "1215");
        TestWorld.key(GLFW.GLFW_KEY_ENTER);
        TestWorld.tick(1);
        // 1215 is past the last page, so the page stays at 1213.
        assertEquals(1213, menu.page);
    }

    static DysonPatternProviderBlockEntity place(ServerPlayer player, int x) {
        // The player stands just above the block before it is placed.
        player.m_6034_(x + 0.5, 65, 0.5);
        return (DysonPatternProviderBlockEntity) TestWorld.place(new BlockPos(x, 64, 0),
                AE2Net.block("dyson_pattern_provider"));
    }

    /** The player uses the provider: its screen opens on the client. */
    static DysonPatternProviderMenu open(ServerPlayer player, int x) {
        TestWorld.playAs(player);
        TestWorld.use(player, new BlockPos(x, 64, 0));
        // The screen is checked by its class's simple name.
        assertEquals("DysonPatternProviderScreen", TestWorld.screen().getClass().getSimpleName());
        return assertInstanceOf(DysonPatternProviderMenu.class, player.f_36096_);
    }

    /** A shift-click on the player's inventory slot, as the screen sends it. */
    private static void shiftClick(ServerPlayer player, DysonPatternProviderMenu menu, int inventorySlot) {
        // The menu lists PAGE_SIZE provider slots and then 36 player slots. (slot+27)%36 moves
        // hotbar slot 0 to 27 and slot 27 to 18.
        int index = DysonPatternProviderMenu.PAGE_SIZE + (inventorySlot + 27) % 36;
        menu.m_150399_(index, 0, ClickType.QUICK_MOVE, player);
    }

    private static int filled(DysonPatternProviderBlockEntity provider) {
        int count = 0;
        // This counts across the whole pattern inventory, not just the page shown.
        for (ItemStack stack : provider.getLogic().getPatternInv()) if (!stack.m_41619_()) count++;
        return count;
    }
}
