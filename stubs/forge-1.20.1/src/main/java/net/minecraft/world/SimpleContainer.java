// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A plain container of a given size. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.items = NonNullList.m_122783_(ItemStack.f_41583_, stacks);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        items.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /** Merges {@code stack} into matching then empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            ItemStack here = items.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, rest)) {
                int moved = Math.min(rest.m_41613_(), Math.min(m_6893_(), here.m_41741_()) - here.m_41613_());
                if (moved > 0) {
                    here.m_41769_(moved);
                    rest.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, rest.m_41777_());
                rest = ItemStack.f_41583_;
            }
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    public ItemStack addItem(ItemStack stack) {
        return m_19173_(stack);
    }

    /**
     * Does nothing here; Minecraft's SimpleContainer keeps listeners, and its setChanged notifies
     * each of them.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        items.clear();
        m_6596_();
    }
}
