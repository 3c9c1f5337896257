// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An item, a count and an optional NBT tag. Damage lives in the tag under "Damage", as in the game.
 * A stack of air or of count 0 or less is empty.
 */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);
    public static final ItemStack EMPTY = f_41583_;
    /** JSON/NBT form {id, Count, tag (SNBT text)}; an empty stack does not encode. */
    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    /** As CODEC, but the empty stack encodes as an empty map and decodes back (1.21). */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new StackCodec(true);
    /** Network form, as {@link FriendlyByteBuf#m_130055_} writes it (1.21). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            StreamCodec.of(FriendlyByteBuf::m_130055_, FriendlyByteBuf::m_130267_);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(ItemLike item, int count, CompoundTag tag) {
        this(item, count);
        this.tag = tag;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean is(Item other) {
        return m_150930_(other);
    }

    public boolean m_204117_(TagKey<Item> tagKey) {
        return m_41720_().m_204114_().m_203656_(tagKey);
    }

    public boolean is(TagKey<Item> tagKey) {
        return m_204117_(tagKey);
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public int getCount() {
        return m_41613_();
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** Takes up to {@code amount} off this stack and returns them as a new stack. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_255036_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack split(int amount) {
        return m_41620_(amount);
    }

    public int m_41741_() {
        return m_41720_().getMaxStackSize(this);
    }

    public int getMaxStackSize() {
        return m_41741_();
    }

    public boolean m_41753_() {
        // Any damageable item counts as unstackable here, while the game refuses only damaged
        // ones.
        return m_41741_() > 1 && !m_41763_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag getTag() {
        return m_41783_();
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public boolean hasTag() {
        return m_41782_();
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** Sets the tag itself (not a copy), as the game does. */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null;
    }

    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41465_() && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public boolean isDamageableItem() {
        return m_41763_();
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public boolean hasCraftingRemainingItem() {
        return m_41720_().hasCraftingRemainingItem(this);
    }

    public ItemStack getCraftingRemainingItem() {
        return m_41720_().getCraftingRemainingItem(this);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        return m_255036_(count);
    }

    public String m_41778_() {
        return m_41720_().m_5671_(this);
    }

    public String getDescriptionId() {
        return m_41778_();
    }

    /** The custom name from display.Name when set, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        // The game parses display.Name as a JSON text component and falls back to the item's name
        // when that fails; here the raw string becomes literal text.
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) return Component.m_237113_(display.m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }

    public Component getHoverName() {
        return m_41786_();
    }

    /** Writes id, Count and (when present) tag into {@code out}. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public CompoundTag save(CompoundTag out) {
        return m_41739_(out);
    }

    /** Reads a stack written by {@link #m_41739_}; unknown items give the empty stack. */
    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", Tag.TAG_COMPOUND)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    public static ItemStack of(CompoundTag in) {
        return m_41712_(in);
    }

    /** Same item and equal tags (no tag and an empty tag differ, as in the game). */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_();
    }

    /** Same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return m_41728_(a, b);
    }

    /** 1.21: same item and equal tags (the tag stands for the data components). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return m_150942_(a, b);
    }

    /** 1.21: a hash of the item and the tag, matching {@link #isSameItemSameComponents}. */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.m_41619_() ? 0 : 31 * stack.m_41720_().hashCode() + Objects.hashCode(stack.tag);
    }

    /** 1.21: the stack as a tag (registries are global here). */
    public Tag save(HolderLookup.Provider registries) {
        // The 1.21 game throws on an empty stack and writes lowercase count and components; this
        // stub writes the 1.20 form, with air and Count 0 for an empty stack.
        return m_41739_(new CompoundTag());
    }

    /** 1.21: reads a stack saved by {@link #save(HolderLookup.Provider)}; anything unreadable gives the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.m_128456_() ? f_41583_ : m_41712_(tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    private record StackCodec(boolean optional) implements Codec<ItemStack> {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> fields = new LinkedHashMap<>();
            if (stack.m_41619_()) {
                return optional ? DataResult.success(ops.createMap(fields)) : DataResult.error(() -> "Empty stack");
            }
            fields.put("id", ops.createString(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()));
            fields.put("Count", ops.createNumeric(stack.m_41613_()));
            // The tag is written as SNBT text here, while the game's 1.20.1 codec stores it as a
            // nested compound.
            if (stack.tag != null) fields.put("tag", ops.createString(stack.tag.toString()));
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(fields -> {
                if (fields.isEmpty() && optional) return DataResult.success(f_41583_);
                T idValue = fields.get("id");
                if (idValue == null) return DataResult.error(() -> "Missing id");
                return ops.getStringValue(idValue).flatMap(idText -> {
                    ResourceLocation id = ResourceLocation.m_135820_(idText);
                    if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) return DataResult.error(() -> "Unknown item " + idText);
                    // A missing Count gives 1 here, while the game's 1.20.1 codec requires the
                    // Count field.
                    int count = 1;
                    if (fields.containsKey("Count")) {
                        DataResult<Number> number = ops.getNumberValue(fields.get("Count"));
                        if (!number.isSuccess()) return DataResult.error(() -> "Bad count");
                        count = number.getOrThrow().intValue();
                    }
                    ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), count);
                    if (fields.containsKey("tag")) {
                        DataResult<String> text = ops.getStringValue(fields.get("tag"));
                        if (!text.isSuccess()) return DataResult.error(() -> "Bad tag");
                        try {
                            stack.tag = TagParser.m_129359_(text.getOrThrow());
                        } catch (CommandSyntaxException e) {
                            return DataResult.error(e::getMessage);
                        }
                    }
                    return DataResult.success(stack);
                });
            });
        }
    }
}
