// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

import org.lwjgl.input.Keyboard;

/**
 * A screen over a container. initGui makes the container the player's open one and centres the panel; a click on a
 * slot goes to the player controller as a window click (shift-click with Shift held); Escape or the inventory key
 * closes the player's screen; closing the screen closes the container.
 */
public abstract class GuiContainer extends GuiScreen {
    /** xSize */
    protected int field_146999_f = 176;
    /** ySize */
    protected int field_147000_g = 166;
    /** inventorySlots */
    public Container field_147002_h;
    /** guiLeft */
    protected int field_147003_i;
    /** guiTop */
    protected int field_147009_r;

    public GuiContainer(Container container) { field_147002_h = container; }

    @Override public void func_73866_w_() {
        super.func_73866_w_();
        if (field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.field_71070_bA = field_147002_h;
        field_147003_i = (field_146294_l - field_146999_f) / 2;
        field_147009_r = (field_146295_m - field_147000_g) / 2;
    }

    /** drawScreen: background layer, buttons, then the foreground layer */
    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_146976_a(partialTicks, mouseX, mouseY);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        func_146979_b(mouseX, mouseY);
    }

    /** drawGuiContainerForegroundLayer: coordinates relative to the panel */
    protected void func_146979_b(int mouseX, int mouseY) {}

    /** drawGuiContainerBackgroundLayer */
    protected abstract void func_146976_a(float partialTicks, int mouseX, int mouseY);

    /** The slot under the point, or null. */
    private Slot slotAt(int x, int y) {
        for (Object entry : field_147002_h.field_75151_b) {
            Slot slot = (Slot) entry;
            if (func_146978_c(slot.field_75223_e, slot.field_75221_f, 16, 16, x, y)) return slot;
        }
        return null;
    }

    /** isPointInRegion: the region is relative to the panel */
    protected boolean func_146978_c(int left, int top, int width, int height, int x, int y) {
        x -= field_147003_i;
        y -= field_147009_r;
        return x >= left - 1 && x < left + width + 1 && y >= top - 1 && y < top + height + 1;
    }

    @Override protected void func_73864_a(int mouseX, int mouseY, int button) {
        super.func_73864_a(mouseX, mouseY, button);
        Slot slot = slotAt(mouseX, mouseY);
        if (slot != null && (button == 0 || button == 1))
            func_146984_a(slot, slot.field_75222_d, button, func_146272_n() ? 1 : 0);
    }

    /** handleMouseClick: a window click through the player controller */
    protected void func_146984_a(Slot slot, int slotId, int button, int mode) {
        field_146297_k.field_71442_b.func_78753_a(field_147002_h.field_75152_c, slotId, button, mode, field_146297_k.field_71439_g);
    }

    @Override protected void func_73869_a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) field_146297_k.field_71439_g.func_71053_j();
    }

    @Override public void func_146281_b() {
        if (field_146297_k.field_71439_g != null) field_147002_h.func_75134_a(field_146297_k.field_71439_g);
    }
}
