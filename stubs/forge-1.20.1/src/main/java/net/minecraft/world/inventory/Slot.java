// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container. */
public class Slot {
    private final int slot;
    public final Container f_40218_;
    public final Container container;
    public int f_40219_;
    public int index;
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = this.container = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    public ItemStack getItem() {
        return m_7993_();
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    public void set(ItemStack stack) {
        m_5852_(stack);
    }

    public void m_6654_() {
        f_40218_.m_6596_();
    }

    public void setChanged() {
        m_6654_();
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public boolean m_8010_(Player player) {
        return true;
    }

    public boolean m_6659_() {
        return true;
    }

    public boolean isActive() {
        return m_6659_();
    }

    public int m_6641_() {
        return f_40218_.m_6893_();
    }

    public int getMaxStackSize() {
        return m_6641_();
    }

    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    public int getMaxStackSize(ItemStack stack) {
        return m_5866_(stack);
    }

    public ItemStack m_6201_(int amount) {
        return f_40218_.m_7407_(slot, amount);
    }

    public ItemStack remove(int amount) {
        return m_6201_(amount);
    }

    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    /** Puts up to {@code amount} of {@code stack} in; returns the stack with what is left. */
    public ItemStack m_150656_(ItemStack stack, int amount) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack here = m_7993_();
        int moved = Math.min(Math.min(amount, stack.m_41613_()), m_5866_(stack) - here.m_41613_());
        // Minecraft's own method has no such check: it goes on even when nothing fits and still
        // writes the slot back, marking the container changed. This stub returns at once instead,
        // so nothing is marked changed.
        if (moved <= 0) return stack;
        if (here.m_41619_()) {
            m_5852_(stack.m_41620_(moved));
        } else if (ItemStack.m_150942_(here, stack)) {
            stack.m_41774_(moved);
            here.m_41769_(moved);
            m_5852_(here);
        }
        return stack;
    }
}
