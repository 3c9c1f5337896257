package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.client.gui.me.common.MEStorageScreen;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEParts;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Exact amounts of Dyson cells in AE2's ME terminal, synced to the client, in slot labels and tooltips. */
class ExactAmountTerminalTest {

    @Test
    void aTerminalOverThreeQuadrillionIronShowsItsAmountInTheSlotAndTooltip() {
        ServerPlayer player = TestWorld.player("amounts");
        TestWorld.playAs(player);
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(16010, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));
        AE2Net.storage(drive.getMainNode().getGrid()).insert(AEItemKey.of(Items.IRON_INGOT), 3_000_000_000_000_000L,
                Actionable.MODULATE, IActionSource.empty());
        BlockPos terminal = new BlockPos(16011, 64, 0);
        ((CableBusBlockEntity) TestWorld.place(terminal, AEBlocks.CABLE_BUS.block()))
                .addPart(AEParts.TERMINAL.asItem(), Direction.UP, player);
        TestWorld.tick(1);
        TestWorld.use(player, terminal);
        MEStorageScreen<?> screen = assertInstanceOf(MEStorageScreen.class, TestWorld.screen());
        TestWorld.tick(10);
        screen.m_86600_();

        // The slot label: the mantissa over the exponent (drawn from the bottom line up); then, with the mouse on
        // the slot, its tooltip with the exact amount.
        List<String> drawn = TestWorld.draw(screen.getGuiLeft() + 12, screen.getGuiTop() + 22);
        int label = drawn.indexOf("E15");
        assertTrue(label >= 0, drawn.toString());
        assertEquals(List.of("E15", "3", "item.minecraft.iron_ingot", "gui.dysoncubeproject.ae2.exact_amount[3E15]"),
                drawn.subList(label, label + 4));
    }
}
