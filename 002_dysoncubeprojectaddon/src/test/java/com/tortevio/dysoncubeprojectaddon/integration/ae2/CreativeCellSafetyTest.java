package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A creative client's copy of an oversized Dyson cell (a summary) never replaces the cell on the server. */
class CreativeCellSafetyTest {
    /** The inventory menu's slot of hotbar slot 0. */
    private static final int HOTBAR_0 = 36;

    @Test
    void theSummaryACreativeClientSendsBackOverAnOversizedCellIsRefused() {
        ServerPlayer player = TestWorld.player("creative");
        player.setCreative(true);
        // A cell holding 2000 kinds (compressed iron of levels 1 to 2000): too large to send whole.
        ItemStack cell = cell(2000);
        player.m_150109_().m_6836_(0, cell);

        // The client sees the cell as the network sends it, and its creative inventory sends that copy back.
        ItemStack client = clientCopy(cell);
        assertTrue(DCPAttachments.DYSON_AE_CELL_CONTENTS.get(client).m_128471_("networkSummary"));
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket(HOTBAR_0, client));

        ItemStack kept = player.m_150109_().m_8020_(0);
        assertEquals(BigInteger.ONE, DysonCellTest.amount(kept, AEItemKey.of(AE2Net.compressed("compressed_iron_block", 2000))));
        assertEquals(List.of("message.dysoncubeproject.cell_creative_safety"),
                player.receivedMessages().stream().map(Component::getString).toList());
    }

    @Test
    void aSmallCellIsSentWholeAndReplacedFreelyWhileASummaryIsRefusedEvenOverNothing() {
        ServerPlayer player = TestWorld.player("creative_small");
        player.setCreative(true);
        ItemStack small = cell(3);
        assertEquals(DCPAttachments.DYSON_AE_CELL_CONTENTS.get(small),
                DCPAttachments.DYSON_AE_CELL_CONTENTS.get(clientCopy(small)));
        player.m_150109_().m_6836_(0, small);
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket(HOTBAR_0,
                AE2Net.stack("dyson_exact_storage_cell")));
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(player.m_150109_().m_8020_(0),
                AEItemKey.of(AE2Net.compressed("compressed_iron_block", 1))));

        // The summary keeps only the count of kinds and the total as text.
        ItemStack summary = clientCopy(cell(2000));
        CompoundTag contents = DCPAttachments.DYSON_AE_CELL_CONTENTS.get(summary);
        assertEquals(2000, contents.m_128451_("typeCount"));
        assertTrue(contents.m_128437_("entries", Tag.TAG_COMPOUND).isEmpty());
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket(HOTBAR_0 + 1, summary));
        assertTrue(player.m_150109_().m_8020_(1).m_41619_());
    }

    /** A Dyson cell holding one each of compressed iron of levels 1 to kinds. */
    private static ItemStack cell(int kinds) {
        ItemStack cell = AE2Net.stack("dyson_exact_storage_cell");
        StorageCell storage = StorageCells.getCellInventory(cell, null);
        for (int level = 1; level <= kinds; level++) {
            storage.insert(AEItemKey.of(AE2Net.compressed("compressed_iron_block", level)), 1, Actionable.MODULATE,
                    IActionSource.empty());
        }
        return cell;
    }

    /** The stack as the client receives it over the network. */
    private static ItemStack clientCopy(ItemStack stack) {
        return new FriendlyByteBuf(Unpooled.buffer()).m_130055_(stack).m_130267_();
    }
}
