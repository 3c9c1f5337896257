// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** An item kind. Its name and translation key come from its id in the item registry. */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainder = properties.craftingRemainder;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public Holder.Reference<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.holder(this);
    }

    public int m_41459_() {
        return maxStackSize;
    }

    public int getMaxStackSize(ItemStack stack) {
        return m_41459_();
    }

    public boolean m_41465_() {
        return maxDamage > 0;
    }

    public Item m_41469_() {
        return craftingRemainder;
    }

    public boolean m_41470_() {
        return craftingRemainder != null;
    }

    /** Forge: whether a crafting grid leaves something behind for this stack. */
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return m_41470_();
    }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainder == null ? ItemStack.f_41583_ : new ItemStack(craftingRemainder);
    }

    /** Whether this item is the right tool for the block's drops; a plain item is none. */
    public boolean m_8096_(BlockState state) {
        return false;
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** {@code item.<namespace>.<path>} from the registry id. */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public String getDescriptionId() {
        return m_5524_();
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    public Component getName(ItemStack stack) {
        return m_7626_(stack);
    }

    /** Adds tooltip lines; the base item adds none. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Forge: the tag sent to clients with the stack. */
    public CompoundTag getShareTag(ItemStack stack) {
        return stack.m_41783_();
    }

    /** Forge: takes the tag a client received. */
    public void readShareTag(ItemStack stack, CompoundTag tag) {
        stack.m_41751_(tag);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(this).m_135815_();
    }

    /** How an item is built: stack size, durability, crafting remainder. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainder;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41495_(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }
    }
}
