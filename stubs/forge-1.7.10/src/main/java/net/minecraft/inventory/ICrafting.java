// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.inventory;

import java.util.List;

import net.minecraft.item.ItemStack;

/** A listener of a container (a player viewing it). */
public interface ICrafting {
    /** sendContainerAndContentsToPlayer */
    void func_71110_a(Container container, List stacks);
    /** sendSlotContents */
    void func_71111_a(Container container, int slot, ItemStack stack);
    /** sendProgressBarUpdate */
    void func_71112_a(Container container, int id, int value);
}
