package com.tortevio.dysoncubeprojectaddon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import appeng.blockentity.crafting.CraftingBlockEntity;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The client font hook: text holding the ℵ₀ symbol is drawn through AlephTextRenderer. */
class AlephFontHookTest {
    @Test
    void aDysonCpuNameIsDrawnThroughTheAlephRenderer() {
        BlockPos at = new BlockPos(15400, 64, 0);
        CraftingBlockEntity unit = (CraftingBlockEntity) TestWorld.place(at, TestWorld.block("dyson_crafting_unit"));
        TestWorld.tick(1);
        Component name = unit.getCluster().getName();
        assertTrue(name.getString().endsWith(" [ℵ₀]"), name.getString());

        // AE2's CPU list draws the name with the font: the text around the symbol goes as it is, the symbol
        // itself as its outline and fill copies.
        Font font = Minecraft.m_91087_().f_91062_;
        GuiGraphics graphics = new GuiGraphics(Minecraft.m_91087_(), null);
        GuiGraphics.clearDrawnText();
        int end = graphics.m_280614_(font, name, 10, 20, 0xFFFFFFFF, false);
        List<String> drawn = GuiGraphics.drawnText();
        String plain = name.getString();
        assertEquals(plain.substring(0, plain.length() - 3), drawn.get(0));
        assertEquals("]", drawn.get(drawn.size() - 1));
        List<String> symbol = drawn.subList(1, drawn.size() - 1);
        assertTrue(symbol.size() >= 5 && symbol.stream().allMatch("ℵ₀"::equals), drawn.toString());
        assertEquals(10 + font.m_92895_(plain), end);

        // Text without the symbol is drawn in one piece.
        GuiGraphics.clearDrawnText();
        graphics.m_280614_(font, Component.m_237113_("Crafting CPU"), 10, 20, 0xFFFFFFFF, false);
        assertEquals(List.of("Crafting CPU"), GuiGraphics.drawnText());
    }
}
