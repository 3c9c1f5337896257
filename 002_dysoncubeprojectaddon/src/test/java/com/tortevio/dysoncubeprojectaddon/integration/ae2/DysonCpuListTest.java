package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.DysonAETerminalScreen;

import appeng.client.gui.me.crafting.CraftingStatusScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 27 (the CPU list): AE2's crafting status lists a Dyson CPU with ℵ₀ for its storage and co-processors. */
class DysonCpuListTest {

    @Test
    void theCraftingStatusOfATerminalShowsAlephForADysonCpusMetricsAndTooltip() {
        ServerPlayer player = TestWorld.player("i16_cpu_list");
        TestWorld.playAs(player);
        DysonCraftingUnitTest.units(16000);
        AE2Net.part(player, new BlockPos(16001, 64, 0), "dyson_ae_terminal");
        TestWorld.use(player, new BlockPos(16001, 64, 0));
        assertInstanceOf(DysonAETerminalScreen.class, TestWorld.screen());

        TestWorld.press("gui.tooltips.ae2.CraftingStatus");
        CraftingStatusScreen screen = assertInstanceOf(CraftingStatusScreen.class, TestWorld.screen());
        TestWorld.tick(1);

        // The row: the CPU's name, then its storage and co-processors, both drawn as the symbol.
        List<String> row = TestWorld.draw();
        int name = row.indexOf("gui.dysoncubeproject_addon.dyson_cpu [ℵ₀]");
        assertTrue(name >= 0, row.toString());
        assertEquals(List.of("ℵ₀", "ℵ₀"), row.subList(name + 1, name + 3));

        // Its tooltip: both values as the symbol, and the batching line.
        List<String> tooltip = TestWorld.draw(screen.getGuiLeft() + 20, screen.getGuiTop() + 25);
        List<String> lines = tooltip.subList(tooltip.lastIndexOf("gui.dysoncubeproject_addon.dyson_cpu [ℵ₀]") + 1,
                tooltip.size());
        assertEquals(List.of("gui.tooltips.ae2.CpuStatusStorage[ℵ₀]", "gui.tooltips.ae2.CpuStatusCoProcessors[ℵ₀]",
                "ℵ₀: Dyson BigNumber workbench batching is available; native AE2 jobs keep their finite limits."), lines);
    }
}
