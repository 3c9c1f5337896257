// Stand-in for NEI: only the members this mod calls.
package codechicken.nei;

import java.util.List;

import net.minecraft.item.ItemStack;

/** A stack (or a choice of stacks) at a position in a recipe's layout; item is the one shown. */
public class PositionedStack {
    public int relx;
    public int rely;
    public ItemStack[] items;
    public ItemStack item;

    /** object: an ItemStack, an ItemStack[] or a List of ItemStacks. */
    public PositionedStack(Object object, int x, int y, boolean genPerms) {
        relx = x;
        rely = y;
        if (object instanceof ItemStack stack) items = new ItemStack[] {stack};
        else if (object instanceof ItemStack[] stacks) items = stacks;
        else if (object instanceof List<?> list) items = list.toArray(new ItemStack[0]);
        else throw new ClassCastException("not an ItemStack, ItemStack[] or List: " + object);
        item = items.length == 0 ? null : items[0];
    }
}
