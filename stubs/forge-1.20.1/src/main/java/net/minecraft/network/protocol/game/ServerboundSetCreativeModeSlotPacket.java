// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** A creative-mode player puts a stack into a slot of their inventory menu. */
public class ServerboundSetCreativeModeSlotPacket {
    private final int slotNum;
    private final ItemStack itemStack;

    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this.slotNum = slotNum;
        this.itemStack = itemStack.m_41777_();
    }

    public int m_134561_() {
        return slotNum;
    }

    public ItemStack m_134564_() {
        return itemStack;
    }

    public ItemStack getItem() {
        return m_134564_();
    }
}
