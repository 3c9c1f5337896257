/*
 * Drives the Dyson pattern encoding terminal through its screen. open() places a drive with the
 * terminal part beside it and uses it as the player. It checks the client screen and server menu,
 * then shift-clicks two blank patterns into the blank slot. grid() sets all nine inputs to one
 * stack, and the Encode button is pressed. Nine compressed blocks of level 1 become a Dyson
 * pattern whose output is level 2, using one blank. Nine plain iron ingots are refused with a
 * message, and both blanks stay.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.DysonPatternEncodingScreen;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The pattern encoding terminal encodes a crafting grid into a Dyson pattern, and refuses a wrong one. */
class DysonPatternEncodingTerminalTest {

    @Test
    void aCompressionGridIsEncodedOntoABlankFromTheScreensEncodeButton() {
        ServerPlayer player = TestWorld.player("encoder");
        DysonPatternEncodingTerminalPart part = open(player, 19030);
        // Nine level 1 blocks fill the grid, so the expected output is one level higher.
        grid(part, AE2Net.compressed("compressed_iron_block", 1));
        TestWorld.press("gui.tooltips.ae2.Encode");

        ItemStack pattern = part.getLogic().getEncodedPatternInv().getStackInSlot(0);
        assertTrue(pattern.m_150930_(AE2Integration.DYSON_PATTERN.get()), pattern.toString());
        // One of the two blanks was used: 2 - 1 = 1.
        assertEquals(1, part.getLogic().getBlankPatternInv().getStackInSlot(0).m_41613_());
        // The output is read from the pattern's "output" tag as an item stack.
        ItemStack output = ItemStack.m_41712_(pattern.m_41783_().m_128469_("output"));
        assertEquals(BigInteger.TWO, CompressedItem.getLevel(output));
    }

    @Test
    void aGridNoRecipeMakesIsRefusedWithAMessageAndNoBlankIsUsed() {
        ServerPlayer player = TestWorld.player("encoder_wrong");
        DysonPatternEncodingTerminalPart part = open(player, 19040);
        // Nine iron ingots make no recipe here, so encoding must refuse.
        grid(part, new ItemStack(Items.IRON_INGOT));
        TestWorld.press("gui.tooltips.ae2.Encode");

        assertTrue(part.getLogic().getEncodedPatternInv().getStackInSlot(0).m_41619_());
        // Both blanks are still in the slot after the refusal.
        assertEquals(2, part.getLogic().getBlankPatternInv().getStackInSlot(0).m_41613_());
        // The message is compared by its string, and exactly one message is expected.
        assertEquals(List.of("gui.dysoncubeproject_addon.dyson_pattern.invalid_recipe"),
                player.receivedMessages().stream().map(Component::getString).toList());
    }

    /**
     * The terminal on a cable bus beside a powered drive, used by the player: the Dyson encoding screen opens, and
     * two blank patterns go from the player's inventory into the blank slot (shift-click).
     */
    private static DysonPatternEncodingTerminalPart open(ServerPlayer player, int x) {
        TestWorld.playAs(player);
        // The drive sits at x and the terminal at x+1, so the part joins the drive's grid.
        AE2Net.drive(new BlockPos(x, 64, 0));
        DysonPatternEncodingTerminalPart part = AE2Net.part(player, new BlockPos(x + 1, 64, 0),
                "dyson_pattern_encoding_terminal");
        TestWorld.use(player, new BlockPos(x + 1, 64, 0));
        // The screen is checked on the client side, and the menu on the server player.
        assertInstanceOf(DysonPatternEncodingScreen.class, TestWorld.screen());
        DysonPatternEncodingMenu menu = assertInstanceOf(DysonPatternEncodingMenu.class, player.f_36096_);
        // Two blank patterns go into the player's inventory slot 0.
        player.m_150109_().m_6836_(0, AEItems.BLANK_PATTERN.stack(2));
        // The player's 36 slots are the last in the menu's list, and the click goes to the first
        // of them.
        int playerSlot = menu.f_38839_.size() - 36;
        menu.m_150399_(playerSlot, 0, ClickType.QUICK_MOVE, player);
        return part;
    }

    /** Nine of the stack in the encoding grid, as the player sets its ghost slots. */
    private static void grid(DysonPatternEncodingTerminalPart part, ItemStack stack) {
        // All nine cells of the 3×3 grid get the same key with amount 1.
        for (int slot = 0; slot < 9; slot++) {
            part.getLogic().getEncodedInputInv().setStack(slot, new GenericStack(AEItemKey.of(stack), 1));
        }
    }
}
