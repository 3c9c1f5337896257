// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.slots;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.client.me.ItemRepo;
import appeng.client.render.StackSizeRenderer;
import appeng.core.AEConfig;

import net.minecraft.client.Minecraft;

/** A terminal slot showing the repo's stack at its index (only stacks of the given type, when one is given). */
public class VirtualMEMonitorableSlot extends VirtualMESlot {
    private final ItemRepo repo;
    private final IAEStackType<?> stackType;

    public VirtualMEMonitorableSlot(int x, int y, ItemRepo repo, int slotIndex, IAEStackType<?> stackType) {
        super(x, y, slotIndex);
        this.repo = repo;
        this.stackType = stackType;
    }

    @Override
    public IAEStack<?> getAEStack() {
        IAEStack<?> stack = repo == null ? null : repo.getReferenceItem(getSlotIndex());
        return stack == null || stackType != null && stack.getStackType() != stackType ? null : stack;
    }

    @Override
    public boolean drawStackAndOverlay(Minecraft minecraft, int mouseX, int mouseY) {
        IAEStack<?> stack = getAEStack();
        if (stack != null && !isHidden() && isShowAmount() && stack.getStackSize() > 0) {
            StackSizeRenderer.drawStackSize(getX(), getY(), format(stack.getStackSize()),
                    minecraft == null ? null : minecraft.field_71466_p, AEConfig.instance.getTerminalFontSize());
        }
        return isHovered(mouseX, mouseY);
    }

    /** Counts under 10000 as they are, bigger ones as 12K, 3M, ... */
    private static String format(long size) {
        if (size < 10_000) return Long.toString(size);
        String[] units = {"K", "M", "G", "T", "P", "E"};
        int unit = -1;
        long value = size;
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        return value + units[unit];
    }
}
