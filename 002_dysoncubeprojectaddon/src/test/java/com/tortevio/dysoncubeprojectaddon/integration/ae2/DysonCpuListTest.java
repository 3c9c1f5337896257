package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.DysonAETerminalScreen;

import appeng.client.gui.me.crafting.CraftingStatusScreen;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** AE2's crafting status lists a Dyson CPU with ℵ₀ for its storage and co-processors. */
class DysonCpuListTest {
    private static final String NAME = "gui.dysoncubeproject_addon.dyson_cpu [ℵ₀]";

    @Test
    void theCraftingStatusOfATerminalShowsAlephForADysonCpusMetricsAndTooltip() {
        ServerPlayer player = TestWorld.player("cpu_list");
        TestWorld.playAs(player);
        DysonCraftingUnitTest.units(16000);
        AE2Net.part(player, new BlockPos(16001, 64, 0), "dyson_ae_terminal");
        TestWorld.use(player, new BlockPos(16001, 64, 0));
        assertInstanceOf(DysonAETerminalScreen.class, TestWorld.screen());

        TestWorld.press("gui.tooltips.ae2.CraftingStatus");
        CraftingStatusScreen screen = assertInstanceOf(CraftingStatusScreen.class, TestWorld.screen());
        TestWorld.tick(1);

        // The row: the CPU's name, then its storage and co-processors, both drawn as the symbol (with its outline).
        assertEquals(List.of(List.of("ℵ₀")), rows(TestWorld.draw()));

        // Its tooltip: both values as the symbol, and the batching line.
        List<String> tooltip = TestWorld.draw(screen.getGuiLeft() + 20, screen.getGuiTop() + 25);
        List<String> lines = tooltip.subList(tooltip.lastIndexOf(NAME) + 1, tooltip.size());
        assertEquals(List.of("gui.tooltips.ae2.CpuStatusStorage[ℵ₀]", "gui.tooltips.ae2.CpuStatusCoProcessors[ℵ₀]",
                "ℵ₀: Dyson BigNumber workbench batching is available; native AE2 jobs keep their finite limits."), lines);
    }

    @Test
    void aCpuWithOneKindOfUnitShowsOnlyThatMetricAsAlephAndItsBatchingState() {
        ServerPlayer player = TestWorld.player("cpu_units");
        TestWorld.playAs(player);
        // Two CPUs beside one drive: a lone crafting unit west of it, a lone parallel unit east of it.
        AE2Net.drive(new BlockPos(16030, 64, 0));
        TestWorld.place(new BlockPos(16029, 64, 0), AE2Net.block("dyson_crafting_unit"));
        TestWorld.place(new BlockPos(16031, 64, 0), AE2Net.block("dyson_parallel_unit"));
        AE2Net.part(player, new BlockPos(16030, 65, 0), "dyson_ae_terminal");
        TestWorld.use(player, new BlockPos(16030, 65, 0));
        TestWorld.press("gui.tooltips.ae2.CraftingStatus");
        CraftingStatusScreen screen = assertInstanceOf(CraftingStatusScreen.class, TestWorld.screen());
        TestWorld.tick(1);

        // Rows of 23 px: the crafting CPU's storage is the symbol and it has no co-processors; the parallel CPU
        // keeps its storage of 0 and shows the symbol for its co-processors.
        assertEquals(List.of(List.of("ℵ₀"), List.of("0", "ℵ₀")), rows(TestWorld.draw()));
        assertEquals("ℵ₀: BigNumber workbench batching requires both Dyson units in one active CPU.",
                tooltipEnd(screen, 0));
        DCPConfig.AE_NETWORK_ENABLED.set(false);
        try {
            assertEquals("ℵ₀: Dyson BigNumber workbench batching is disabled.", tooltipEnd(screen, 1));
        } finally {
            DCPConfig.AE_NETWORK_ENABLED.set(true);
        }
    }

    @Test
    void theSyncedFlagsRoundTripAndAMalformedListIsRefused() {
        DysonCpuListFlags flags = new DysonCpuListFlags(Map.of(1, DysonCpuListFlags.CRAFTING, 7, 3));
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        flags.writeToPacket(buffer);
        DysonCpuListFlags read = new DysonCpuListFlags(buffer);
        assertEquals(flags, read);
        assertEquals(0, read.get(2));

        // A negative serial, an empty or unknown mask and a repeated serial each fail the whole list.
        for (int[] entries : new int[][]{{-1, 1}, {1, 0}, {1, 4}, {1, 1, 1, 2}}) {
            FriendlyByteBuf bad = new FriendlyByteBuf(Unpooled.buffer());
            bad.m_130130_(entries.length / 2);
            for (int i = 0; i < entries.length; i += 2) {
                bad.m_130130_(entries[i]);
                bad.writeByte(entries[i + 1]);
            }
            assertThrows(IllegalArgumentException.class, () -> new DysonCpuListFlags(bad));
        }
    }

    /** The distinct texts drawn after each CPU name, row by row. */
    private static List<List<String>> rows(List<String> drawn) {
        List<List<String>> rows = new ArrayList<>();
        for (String text : drawn) {
            if (text.equals(NAME)) {
                rows.add(new ArrayList<>());
            } else if (!rows.isEmpty() && !rows.get(rows.size() - 1).contains(text)) {
                rows.get(rows.size() - 1).add(text);
            }
        }
        return rows;
    }

    /** The last line of the tooltip of the CPU in that row. */
    private static String tooltipEnd(CraftingStatusScreen screen, int row) {
        List<String> drawn = TestWorld.draw(screen.getGuiLeft() + 20, screen.getGuiTop() + 25 + 23 * row);
        return drawn.get(drawn.size() - 1);
    }
}
