// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** What a recipe slot accepts: any of some items, or any item of a tag (read when asked). */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of(), null);
    public static final Ingredient EMPTY = f_43901_;
    private final List<ItemStack> stacks;
    private final TagKey<Item> tag;

    private Ingredient(List<ItemStack> stacks, TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    public static Ingredient m_43929_(ItemLike... items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemLike item : items) stacks.add(new ItemStack(item));
        return m_43927_(stacks.toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemLike... items) {
        return m_43929_(items);
    }

    public static Ingredient m_43927_(ItemStack... stacks) {
        List<ItemStack> kept = Arrays.stream(stacks).filter(s -> !s.m_41619_()).map(ItemStack::m_41777_).toList();
        return kept.isEmpty() ? f_43901_ : new Ingredient(kept, null);
    }

    public static Ingredient of(ItemStack... stacks) {
        return m_43927_(stacks);
    }

    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return m_204132_(tag);
    }

    /** Reads {@code {"item": id}}, {@code {"tag": id}} or an array of these (any of them); an unknown item fails. */
    public static Ingredient m_43917_(JsonElement json) {
        if (json.isJsonArray()) {
            List<ItemStack> stacks = new ArrayList<>();
            // In an array, a tag entry is replaced by the tag's members as they stand at read
            // time, whereas vanilla keeps the tag in the ingredient; an array that yields nothing
            // gives EMPTY here, where vanilla throws.
            for (JsonElement element : json.getAsJsonArray()) stacks.addAll(Arrays.asList(m_43917_(element).m_43908_()));
            return m_43927_(stacks.toArray(ItemStack[]::new));
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("tag")) {
            return m_204132_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(object.get("tag").getAsString())));
        }
        ResourceLocation id = new ResourceLocation(object.get("item").getAsString());
        // An unknown item throws IllegalArgumentException here, whereas vanilla throws
        // JsonSyntaxException.
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item '" + id + "'");
        return m_43929_(BuiltInRegistries.f_257033_.m_7745_(id));
    }

    /** The stacks this ingredient shows (for a tag: one of each member). */
    public ItemStack[] m_43908_() {
        if (tag == null) return stacks.stream().map(ItemStack::m_41777_).toArray(ItemStack[]::new);
        List<ItemStack> members = new ArrayList<>();
        BuiltInRegistries.f_257033_.m_203431_(tag).ifPresent(set -> {
            for (Holder<Item> holder : set) members.add(new ItemStack(holder.m_203334_()));
        });
        return members.toArray(ItemStack[]::new);
    }

    public ItemStack[] getItems() {
        return m_43908_();
    }

    /** Accepts a non-empty stack of one of the items (tags are compared by item only). */
    @Override
    public boolean test(ItemStack stack) {
        // With a null stack, an empty ingredient gives true here, whereas vanilla returns false
        // for null.
        if (stack == null || stack.m_41619_()) return m_43947_();
        for (ItemStack accepted : m_43908_()) if (accepted.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    public boolean m_43947_() {
        return tag == null && stacks.isEmpty();
    }

    public boolean isEmpty() {
        return m_43947_();
    }

    @Override
    public String toString() {
        return tag != null ? "Ingredient{#" + tag.location() + "}" : "Ingredient" + stacks;
    }
}
