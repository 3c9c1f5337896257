/*
 * Flat GUI button that draws itself as a dark outline, a solid fill and centred, width-clipped
 * text instead of a textured sprite. The fill and text colour depend on the hover test done at
 * draw time and on field_146124_l. An optional white line marks the inner top edge.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;

@SideOnly(Side.CLIENT)
final class ClientDysonWorkbenchButton extends GuiButton {

    private final boolean highlightEdge;

    ClientDysonWorkbenchButton(int id, int x, int y, int width, int height, String text, boolean highlightEdge) {
        super(id, x, y, width, height, text);
        this.highlightEdge = highlightEdge;
    }

    @Override
    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
        if (!this.field_146125_m) {
            return;
        }
        // Hover is computed here with half-open bounds, because this method replaces the inherited
        // drawing entirely.
        this.field_146123_n = mouseX >= this.field_146128_h && mouseX < this.field_146128_h + this.field_146120_f
            && mouseY >= this.field_146129_i
            && mouseY < this.field_146129_i + this.field_146121_g;

        // When field_146124_l is false, the fill is gray regardless of hover. Otherwise hover
        // picks the pale blue-gray and the default is mid gray.
        int fill = !this.field_146124_l ? 0xFFC3C3C3 : this.field_146123_n ? 0xFFE8E8F0 : 0xFFD6D6D6;
        this.func_73734_a(
            this.field_146128_h,
            this.field_146129_i,
            this.field_146128_h + this.field_146120_f,
            this.field_146129_i + this.field_146121_g,
            0xFF555555);
        this.func_73734_a(
            this.field_146128_h + 1,
            this.field_146129_i + 1,
            this.field_146128_h + this.field_146120_f - 1,
            this.field_146129_i + this.field_146121_g - 1,
            fill);
        // The line runs from x+1 to x+width-2 on the first row inside the 1 px border.
        if (this.highlightEdge) {
            this.func_73730_a(
                this.field_146128_h + 1,
                this.field_146128_h + this.field_146120_f - 2,
                this.field_146129_i + 1,
                0xFFFFFFFF);
        }

        FontRenderer renderer = mc.field_71466_p;
        // The text is trimmed to width minus 6, leaving about 3 px per side, clamped at 0 for tiny
        // buttons. Centring uses integer division, so a 60 px button with 40 px text starts at
        // x+10.
        String text = renderer.func_78269_a(this.field_146126_j, Math.max(0, this.field_146120_f - 6));
        renderer.func_78276_b(
            text,
            this.field_146128_h + (this.field_146120_f - renderer.func_78256_a(text)) / 2,
            this.field_146129_i + (this.field_146121_g - renderer.field_78288_b) / 2,
            this.field_146124_l ? 0x303030 : 0x777777);
    }
}
