// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item with its tag (null when it has none); the tag is copied in and never changed. */
public final class AEItemKey extends AEKey {
    private final Item item;

    private AEItemKey(Item item, CompoundTag tag) {
        super(tag);
        this.item = item;
    }

    /** Null for an empty stack. */
    public static AEItemKey of(ItemStack stack) {
        return stack == null || stack.m_41619_() ? null : new AEItemKey(stack.m_41720_(), stack.m_41783_());
    }

    public static AEItemKey of(ItemLike item) {
        return of(item, null);
    }

    public static AEItemKey of(ItemLike item, CompoundTag tag) {
        return item == null || item.m_5456_() == null ? null : new AEItemKey(item.m_5456_(), tag);
    }

    /** Reads {"id": item id, "tag": {...}}; null when the item is unknown. */
    public static AEItemKey fromTag(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) return null;
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        return of(item, tag.m_128425_("tag", Tag.TAG_COMPOUND) ? tag.m_128469_("tag") : null);
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.f_257033_.m_7981_(item);
    }

    public Item getItem() {
        return item;
    }

    public boolean is(ItemLike other) {
        return other != null && item == other.m_5456_();
    }

    /** True when the stack holds this item with this tag, whatever its size. */
    public boolean matches(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() == item
                && Objects.equals(getTag(), emptyToNull(stack.m_41783_()));
    }

    /** A one-item stack of this key (a new stack each call; callers only read it). */
    public ItemStack getReadOnlyStack() {
        return toStack(1);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        ItemStack stack = new ItemStack(item, count);
        if (hasTag()) stack.m_41751_(getTag().m_6426_());
        return stack;
    }

    @Override
    public Object getPrimaryKey() {
        return item;
    }

    @Override
    public AEItemKey dropSecondary() {
        return !hasTag() ? this : new AEItemKey(item, null);
    }

    @Override
    public Component getDisplayName() {
        return toStack().m_41786_();
    }

    @Override
    public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
        int max = Math.max(1, item.m_41459_());
        while (amount > 0) {
            int size = (int) Math.min(max, amount);
            drops.add(toStack(size));
            amount -= size;
        }
    }

    private static CompoundTag emptyToNull(CompoundTag tag) {
        return tag == null || tag.m_128456_() ? null : tag;
    }
}
