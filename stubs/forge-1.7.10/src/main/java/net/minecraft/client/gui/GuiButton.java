// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;

/** A button: id, position, size, label, enabled and visible flags; a press hits when enabled, visible and inside. */
public class GuiButton extends Gui {
    /** width */
    public int field_146120_f;
    /** height */
    public int field_146121_g;
    /** xPosition */
    public int field_146128_h;
    /** yPosition */
    public int field_146129_i;
    /** displayString */
    public String field_146126_j;
    /** id */
    public int field_146127_k;
    /** enabled */
    public boolean field_146124_l = true;
    /** visible */
    public boolean field_146125_m = true;
    /** hovered (field_146123_n) */
    protected boolean field_146123_n;
    /** Forge: the label colour when not 0 (and the button is enabled and not hovered) */
    public int packedFGColour;

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        field_146127_k = id;
        field_146128_h = x;
        field_146129_i = y;
        field_146120_f = width;
        field_146121_g = height;
        field_146126_j = text;
    }

    /** drawButton: works out hover and draws the label centred (the texture draws nothing) */
    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
        if (!field_146125_m) return;
        field_146123_n = inside(mouseX, mouseY);
        int color = packedFGColour != 0 ? packedFGColour : !field_146124_l ? 0xA0A0A0 : field_146123_n ? 0xFFFFA0 : 0xE0E0E0;
        func_73732_a(mc.field_71466_p, field_146126_j, field_146128_h + field_146120_f / 2,
            field_146129_i + (field_146121_g - 8) / 2, color);
    }

    /** mouseReleased */
    public void func_146118_a(int mouseX, int mouseY) {}

    /** mousePressed: true when enabled, visible and the point is on the button */
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return field_146124_l && field_146125_m && inside(mouseX, mouseY);
    }

    /** playPressSound */
    public void func_146113_a(SoundHandler sounds) {}

    /** getButtonWidth */
    public int func_146117_b() { return field_146120_f; }

    private boolean inside(int x, int y) {
        return x >= field_146128_h && y >= field_146129_i && x < field_146128_h + field_146120_f && y < field_146129_i + field_146121_g;
    }
}
