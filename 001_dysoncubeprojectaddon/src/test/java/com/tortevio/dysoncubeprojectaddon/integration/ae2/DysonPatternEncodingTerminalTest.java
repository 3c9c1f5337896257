/*
 * Drives the Dyson pattern encoding terminal's container on the server side: a recipe fill request
 * loads the crafting grid, and encode() writes a dedicated pattern using a blank from the pattern
 * inventory. open() builds a drive with the terminal one block east facing it, and activates it to
 * get the container. The second test checks the two refusal paths and their chat messages in
 * order, and that a player without the craft permission gets their fill dropped silently. filled()
 * counts occupied crafting-input slots, and chat() turns received chat into plain strings.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import appeng.api.AEApi;
import appeng.api.config.SecurityPermissions;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.storage.StorageName;
import appeng.me.cache.SecurityCache;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import org.junit.jupiter.api.Test;

/** The pattern encoding terminal fills its grid from a recipe and encodes dedicated patterns. */
class DysonPatternEncodingTerminalTest {
    /**
     * Short alias for the recipe kind passed to every requestFill call here.
     */
    private static final DysonPatternEncodingContainer.RecipeKind CRAFTING =
            DysonPatternEncodingContainer.RecipeKind.CRAFTING;

    @Test
    void aRecipeFillThenEncodeWritesADedicatedPatternOntoABlank() {
        EntityPlayerMP player = TestWorld.player("ae2-encoder");
        DysonPatternEncodingContainer menu = open(player, 9400);
        IInventory patterns = menu.getPatternTerminal().getInventoryByName("pattern");
        // Two blanks go in slot 0 so that, after encoding uses one, one is left behind, as checked
        // below.
        patterns.func_70299_a(0, blank(2));

        // Nine of the same block into a level-1 compressed iron block is the recipe the container
        // accepts.
        menu.requestFill(CRAFTING, nine(new ItemStack(Blocks.field_150339_S)), AE2Net.compressed("compressed_iron_block", 1));
        assertEquals(9, filled(menu));
        assertTrue(menu.encode());

        // The encoded pattern lands in the pattern inventory's slot 1, next to the blanks.
        ItemStack pattern = patterns.func_70301_a(1);
        assertTrue(DysonPatternItem.isDedicated(pattern));
        assertEquals(1, patterns.func_70301_a(0).field_77994_a);
        ItemStack output = DysonPatternCodec.decode(pattern, TestWorld.world()).getOutputs()[0].getItemStack();
        assertEquals(BigInteger.ONE, CompressedItem.level(output));
    }

    @Test
    void aWrongFillOrNothingToWriteOnIsRefusedWithAMessageAndNoPermissionIsIgnored() {
        EntityPlayerMP player = TestWorld.player("ae2-encoder-errors");
        DysonPatternEncodingContainer menu = open(player, 9410);
        ItemStack iron = new ItemStack(Blocks.field_150339_S);
        // Asking for level 2 from nine plain blocks is refused: nothing fills and an
        // invalid_recipe message is sent.
        menu.requestFill(CRAFTING, nine(iron), AE2Net.compressed("compressed_iron_block", 2));
        assertEquals(0, filled(menu));
        menu.requestFill(CRAFTING, nine(iron), AE2Net.compressed("compressed_iron_block", 1));
        // This fill is valid, but there is no blank to write on, so encode() fails with the
        // encoding_blocked message.
        assertFalse(menu.encode());
        assertEquals(List.of("gui.dysoncubeproject_addon.dyson_pattern.invalid_recipe",
                "gui.dysoncubeproject_addon.dyson_pattern.encoding_blocked"), chat(player));

        // Without the craft permission the fill request is dropped.
        EntityPlayerMP stranger = TestWorld.player("ae2-encoder-stranger");
        DysonPatternEncodingContainer other = open(stranger, 9420);
        ((SecurityCache) other.getNetworkNode().getGrid().<ISecurityGrid>getCache(ISecurityGrid.class)).setPermissions(
                AEApi.instance().registries().players().getID(player), EnumSet.allOf(SecurityPermissions.class));
        other.requestFill(CRAFTING, nine(iron), AE2Net.compressed("compressed_iron_block", 1));
        assertEquals(0, filled(other));
        // The refusal for missing permission sends no chat, unlike the other two refusals.
        assertTrue(stranger.receivedChat.isEmpty());
    }

    /** The terminal on a cable bus beside a powered drive, right-clicked: AE2's pattern terminal screen opens. */
    private static DysonPatternEncodingContainer open(EntityPlayerMP player, int x) {
        AE2Net.drive(x, 64, 9000);
        // The part sits one block east of the drive, facing WEST toward it.
        DysonPatternEncodingTerminal part = AE2Net.part(player, x + 1, 64, 9000,
                AE2Net.stack("dyson_pattern_encoding_terminal"), ForgeDirection.WEST);
        part.onPartActivate(player, null);
        return assertInstanceOf(DysonPatternEncodingContainer.class, player.field_71070_bA);
    }

    private static int filled(DysonPatternEncodingContainer menu) {
        // Counts occupied slots in the crafting-input grid; an empty grid gives 0 and a full fill
        // gives 9.
        var grid = menu.getPatternTerminal().getAEInventoryByName(StorageName.CRAFTING_INPUT);
        int count = 0;
        for (int i = 0; i < grid.getSizeInventory(); i++) if (grid.getAEStackInSlot(i) != null) count++;
        return count;
    }

    private static List<String> chat(EntityPlayerMP player) {
        // Each received chat component becomes a string so the list can be compared with expected
        // keys.
        return player.receivedChat.stream().map(line -> line.func_150260_c()).toList();
    }

    private static ItemStack blank(int count) {
        return AEApi.instance().definitions().materials().blankPattern().maybeStack(count).get();
    }

    private static ItemStack[] nine(ItemStack stack) {
        ItemStack[] grid = new ItemStack[9];
        // Each slot gets its own copy, so no two slots share a stack object.
        for (int i = 0; i < 9; i++) grid[i] = stack.func_77946_l();
        return grid;
    }
}
