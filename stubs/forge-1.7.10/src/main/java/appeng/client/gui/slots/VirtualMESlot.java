// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.slots;

import appeng.api.storage.data.IAEStack;

import java.util.List;

import net.minecraft.client.Minecraft;

/** A slot of a terminal screen showing an AE stack (not a container slot); x and y are relative to the panel. */
public abstract class VirtualMESlot {
    private final int x;
    private final int y;
    private final int slotIndex;
    private boolean hidden;
    private boolean showAmount = true;

    protected VirtualMESlot(int x, int y, int slotIndex) {
        this.x = x;
        this.y = y;
        this.slotIndex = slotIndex;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getSlotIndex() { return slotIndex; }

    public abstract IAEStack<?> getAEStack();

    public boolean isHidden() { return hidden; }

    public boolean isShowAmount() { return showAmount; }

    public void setShowAmount(boolean showAmount) { this.showAmount = showAmount; }

    /** The point (relative to the panel) is over this slot. */
    public boolean isHovered(int mouseX, int mouseY) {
        return !hidden && mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
    }

    /** Adds the stack's tooltip lines. */
    public void addTooltip(List<String> lines) {
        IAEStack<?> stack = getAEStack();
        if (stack != null) lines.add(stack.getDisplayName());
    }

    /** Draws the stack (the item itself draws nothing here) and its count; returns whether the mouse is over it. */
    public abstract boolean drawStackAndOverlay(Minecraft minecraft, int mouseX, int mouseY);
}
