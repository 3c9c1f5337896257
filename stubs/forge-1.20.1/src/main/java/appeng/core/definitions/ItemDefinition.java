// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** One of AE2's items with its registry id. */
public class ItemDefinition<T extends Item> implements ItemLike {
    private final ResourceLocation id;
    private final T item;

    public ItemDefinition(ResourceLocation id, T item) {
        this.id = id;
        this.item = item;
    }

    public ResourceLocation id() {
        return id;
    }

    public T asItem() {
        return item;
    }

    @Override
    public Item m_5456_() {
        return item;
    }

    public boolean is(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() == item;
    }

    public ItemStack stack() {
        return stack(1);
    }

    public ItemStack stack(int count) {
        return new ItemStack(item, count);
    }
}
