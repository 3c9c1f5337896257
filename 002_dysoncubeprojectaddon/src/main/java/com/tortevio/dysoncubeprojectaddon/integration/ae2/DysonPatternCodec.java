/*
 * Builds and checks Dyson dedicated pattern stacks and turns them into AE2 pattern details.
 * encodeCrafting and encodeCooking check a recipe against the live recipe manager, write an AE2
 * payload onto the Dyson item and attach a binding with bind. Each then runs decode as a final
 * check and returns EMPTY if decoding fails. decode parses the binding, looks up the recipe,
 * snapshots the stack and checks an access-ordered cache keyed by that snapshot. On a miss it
 * re-verifies the payload against the recipe and builds AE2 details on a standard AE2 pattern
 * item. The cache is read and written only inside methods synchronized on the class.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.crafting.pattern.EncodedCraftingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

/**
 * Encodes and decodes Dyson dedicated patterns.
 *
 * A dedicated pattern stack carries a typed recipe binding in its custom data
 * together with a standard AE2 crafting or processing payload. Decoding checks the
 * payload against the bound recipe and builds the AE2 pattern details from a
 * standard AE2 pattern item carrying the same components.
 */
public final class DysonPatternCodec {
    /**
     * Custom-data key under which bind writes, and binding reads, the version, kind and recipe
     * fields.
     */
    private static final String BINDING = "DysonDedicatedPattern";
    /**
     * Upper bound on cached entries; decode evicts down to this after each insert.
     */
    private static final int CACHE_LIMIT = 1_024;
    /**
     * The access-order flag makes iteration start at the least recently used key, so removing the
     * first key gives LRU eviction.
     */
    private static final Map<AEItemKey, Cached> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    private DysonPatternCodec() {}

    public static boolean isDedicated(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof DysonPatternItem;
    }

    /**
     * Returns null unless the tag has version 1, a recipe id with a non-blank path and a kind of
     * crafting, smelting or blasting; for example kind "campfire" yields null.
     */
    public static Binding binding(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // copyTag works on a copy, so reading never touches the stack's data.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.contains(BINDING, Tag.TAG_COMPOUND)) return null;
        CompoundTag tag = root.getCompound(BINDING);
        if (tag.getInt("version") != 1) return null;
        String recipeText = tag.getString("recipe");
        // Blank text is skipped and a malformed id parses to null, and both fail the check below.
        ResourceLocation recipe = recipeText.isBlank() ? null : ResourceLocation.tryParse(recipeText);
        String kind = tag.getString("kind");
        if (recipe == null || recipe.getPath().isBlank()
                || !(kind.equals("crafting") || kind.equals("smelting") || kind.equals("blasting"))) {
            return null;
        }
        return new Binding(kind, recipe);
    }

    public static boolean hasBinding(AEItemKey definition) {
        // Looks only for the key's presence, so a malformed binding still counts as present.
        return definition != null && definition.toStack().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .contains(BINDING);
    }

    public static boolean bindingMatches(AEItemKey definition, ResourceLocation recipeId, String kind) {
        // Definitions without a binding accept any recipe; a present but unparsable binding
        // matches nothing.
        if (!hasBinding(definition)) return true;
        Binding binding = binding(definition.toStack());
        return binding != null && binding.recipeId().equals(recipeId) && binding.kind().equals(kind);
    }

    public static synchronized IPatternDetails decode(ItemStack stack, Level level) {
        // Only Dyson pattern items with a valid binding and a level are decoded; anything else
        // gives null.
        if (!isDedicated(stack) || level == null) return null;
        Binding binding = binding(stack);
        if (binding == null) return null;
        RecipeHolder<?> holder = level.getRecipeManager().byKey(binding.recipeId()).orElse(null);
        if (holder == null) return null;

        // Works on a snapshot so the cache key and checks use a stable copy; a malformed crafting
        // payload turns into EMPTY here.
        ItemStack definition = snapshotDefinition(stack);
        if (definition.isEmpty()) return null;
        AEItemKey key = AEItemKey.of(definition);
        Cached cached = CACHE.get(key);
        // A hit needs the same level, the same recipe manager instance and the same recipe object;
        // cleared weak references read as null and miss.
        if (cached != null && cached.level().get() == level
                && cached.manager().get() == level.getRecipeManager()
                && cached.recipe() == holder.value()) {
            // Details are held weakly and may have been collected, in which case they are rebuilt.
            IPatternDetails details = cached.details().get();
            if (details != null) return details;
        }

        IPatternDetails created;
        try {
            // The backend is built from a fresh snapshot so it does not share the definition
            // instance.
            ItemStack backend = backend(snapshotDefinition(definition), binding);
            if (binding.kind().equals("crafting")) {
                // The crafting kind requires a crafting payload only and a CraftingRecipe; a stack
                // carrying both payloads is rejected.
                if (definition.has(AEComponents.ENCODED_PROCESSING_PATTERN)
                        || !definition.has(AEComponents.ENCODED_CRAFTING_PATTERN)
                        || !(holder.value() instanceof CraftingRecipe recipe)) return null;
                EncodedCraftingPattern pattern = definition.get(AEComponents.ENCODED_CRAFTING_PATTERN);
                // The payload's own recipe id must equal the bound one.
                if (pattern == null || !pattern.recipeId().equals(binding.recipeId())) return null;
                // Inputs go into a 3x3 grid, and the recipe must both match them and assemble to a
                // stack equal to the stored result.
                CraftingInput input = CraftingInput.ofPositioned(3, 3, pattern.inputs()).input();
                if (!recipe.matches(input, level)
                        || !ItemStack.matches(pattern.result(),
                        recipe.assemble(input, level.registryAccess()))) return null;
                created = new AECraftingPattern(AEItemKey.of(backend), level);
            } else {
                // Cooking kinds require a processing payload only, and verification needs a server
                // level.
                if (definition.has(AEComponents.ENCODED_CRAFTING_PATTERN)
                        || !definition.has(AEComponents.ENCODED_PROCESSING_PATTERN)
                        || !(level instanceof ServerLevel serverLevel)) return null;
                created = new AEProcessingPattern(AEItemKey.of(backend));
                var verified = CookingProcessingPatternAdmission.verify(created, serverLevel, binding.recipeId());
                // The verified recipe kind must agree with the binding: SMELTING maps to
                // "smelting", any other kind to "blasting".
                if (verified == null || !binding.kind().equals(
                        verified.kind() == CookingProcessingPatternAdmission.RecipeKind.SMELTING
                        ? "smelting" : "blasting")) return null;
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
        // Only recipe classes passing cacheable are stored; others are rebuilt on every decode.
        if (cacheable(holder.value())) {
            CACHE.put(key, new Cached(new WeakReference<>(level),
                    new WeakReference<>(level.getRecipeManager()), holder.value(),
                    new WeakReference<>(created)));
            while (CACHE.size() > CACHE_LIMIT) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return created;
    }

    public static ItemStack encodeCrafting(Level level, RecipeHolder<CraftingRecipe> holder,
                                           ItemStack[] inputs, boolean substitute, boolean fluids, Item item) {
        // Needs exactly nine grid slots and a Dyson pattern item.
        if (level == null || holder == null || inputs == null || inputs.length != 9
                || !(item instanceof DysonPatternItem)) return ItemStack.EMPTY;
        var current = level.getRecipeManager().byKey(holder.id());
        // The holder must be the instance currently registered under its id, not an older one.
        if (current.isEmpty() || current.get().value() != holder.value()) return ItemStack.EMPTY;
        List<ItemStack> displayed = Arrays.stream(inputs)
                .map(stack -> stack == null ? ItemStack.EMPTY : stack.copyWithCount(stack.isEmpty() ? 0 : 1))
                .toList();
        CraftingInput input = CraftingInput.ofPositioned(3, 3, displayed).input();
        if (!holder.value().matches(input, level)) return ItemStack.EMPTY;
        ItemStack result = holder.value().assemble(input, level.registryAccess());
        if (result.isEmpty()) return ItemStack.EMPTY;
        ItemStack pattern = new ItemStack(item);
        AECraftingPattern.encode(pattern, holder, displayed.toArray(ItemStack[]::new), result,
                substitute, fluids);
        // Binding is written after AE2 encoding and replaces the whole custom data component.
        bind(pattern, new Binding("crafting", holder.id()));
        // The round trip through decode rejects any stack it cannot read back, and on success it
        // may also fill the cache.
        return decode(pattern, level) == null ? ItemStack.EMPTY : pattern;
    }

    public static ItemStack encodeCooking(ServerLevel level, RecipeHolder<?> holder,
                                          ItemStack input, Item item) {
        if (level == null || holder == null || input == null || input.isEmpty()
                || !(item instanceof DysonPatternItem)) return ItemStack.EMPTY;
        var current = level.getRecipeManager().byKey(holder.id());
        if (current.isEmpty() || current.get().value() != holder.value()) return ItemStack.EMPTY;
        String kind;
        // Exact class checks exclude subclasses of the smelting and blasting recipes.
        if (holder.value().getClass() == SmeltingRecipe.class) kind = "smelting";
        else if (holder.value().getClass() == BlastingRecipe.class) kind = "blasting";
        else return ItemStack.EMPTY;
        AbstractCookingRecipe recipe = (AbstractCookingRecipe) holder.value();
        // The recipe is tested on a single item, for example one ore from a stack of 64.
        SingleRecipeInput recipeInput = new SingleRecipeInput(input.copyWithCount(1));
        if (!recipe.matches(recipeInput, level)) return ItemStack.EMPTY;
        ItemStack result = recipe.assemble(recipeInput, level.registryAccess());
        if (result.isEmpty()) return ItemStack.EMPTY;
        ItemStack pattern = new ItemStack(item);
        // Encodes one input of count 1 and the assembled result as the only output.
        AEProcessingPattern.encode(pattern, List.of(GenericStack.fromItemStack(input.copyWithCount(1))),
                List.of(GenericStack.fromItemStack(result)));
        bind(pattern, new Binding(kind, holder.id()));
        return decode(pattern, level) == null ? ItemStack.EMPTY : pattern;
    }

    private static void bind(ItemStack pattern, Binding binding) {
        // Field names and version 1 mirror what binding() parses.
        CompoundTag data = new CompoundTag();
        data.putInt("version", 1);
        data.putString("kind", binding.kind());
        data.putString("recipe", binding.recipeId().toString());
        CompoundTag root = new CompoundTag();
        root.put(BINDING, data);
        // Overwrites the stack's entire custom data, so any other custom entries are lost.
        pattern.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    private static ItemStack snapshotDefinition(ItemStack stack) {
        EncodedCraftingPattern crafting = stack.get(AEComponents.ENCODED_CRAFTING_PATTERN);
        ItemStack snapshot = stack.copy();
        // Stacks without a crafting payload are copied as they are.
        if (crafting == null) return snapshot;
        // Requires nine non-null inputs, each empty or of count 1, plus a non-null result; an
        // input of two diamonds, for example, makes decode return null.
        if (crafting.inputs() == null || crafting.inputs().size() != 9 || crafting.result() == null
                || crafting.inputs().stream().anyMatch(input -> input == null
                || (!input.isEmpty() && input.getCount() != 1))) return ItemStack.EMPTY;
        // The payload is rebuilt from copied stacks so the snapshot shares no item stacks with the
        // source.
        snapshot.set(AEComponents.ENCODED_CRAFTING_PATTERN,
                new EncodedCraftingPattern(crafting.inputs().stream().map(ItemStack::copy).toList(),
                        crafting.result().copy(), crafting.recipeId(),
                        crafting.canSubstitute(), crafting.canSubstituteFluids()));
        return snapshot;
    }

    private static ItemStack backend(ItemStack pattern, Binding binding) {
        // The backend item follows the binding's kind, not whichever payload the
        // stack happens to carry.
        ItemStack backend = binding.kind().equals("crafting")
                ? AEItems.CRAFTING_PATTERN.stack() : AEItems.PROCESSING_PATTERN.stack();
        // Copies the dedicated stack's component changes, payload and binding included, onto the
        // AE2 item.
        backend.applyComponents(pattern.getComponentsPatch());
        return backend;
    }

    public static ItemStack displayOutput(ItemStack pattern) {
        if (!isDedicated(pattern)) return ItemStack.EMPTY;
        EncodedCraftingPattern crafting = pattern.get(AEComponents.ENCODED_CRAFTING_PATTERN);
        // A crafting payload shows its stored result.
        if (crafting != null) return crafting.result().copy();
        EncodedProcessingPattern processing = pattern.get(AEComponents.ENCODED_PROCESSING_PATTERN);
        // Otherwise the first item output with an amount from 1 to Integer.MAX_VALUE is shown, for
        // example amount 3 gives a 3-count stack; fluid or larger outputs are skipped.
        if (processing != null) for (GenericStack output : processing.sparseOutputs()) {
            if (output != null && output.what() instanceof AEItemKey item
                    && output.amount() > 0L && output.amount() <= Integer.MAX_VALUE) {
                return item.toStack((int) output.amount());
            }
        }
        return ItemStack.EMPTY;
    }

    private static boolean cacheable(Object recipe) {
        // Crafting recipes with any custom ingredient are never cached.
        if (recipe instanceof CraftingRecipe crafting
                && crafting.getIngredients().stream().anyMatch(Ingredient::isCustom)) return false;
        // Only these exact recipe classes qualify; subclasses are excluded.
        return recipe.getClass() == ShapedRecipe.class || recipe.getClass() == ShapelessRecipe.class
                || recipe.getClass() == CompressionRecipe.class
                || recipe.getClass() == SmeltingRecipe.class || recipe.getClass() == BlastingRecipe.class;
    }

    /**
     * Drops every entry, so the next decode of each stack rebuilds its details.
     */
    public static synchronized void invalidateCaches() { CACHE.clear(); }
    /** Number of currently cached pattern details. */
    static synchronized int cacheSize() { return CACHE.size(); }

    /**
     * The recipe kind and id stored on a dedicated pattern.
     */
    public record Binding(String kind, ResourceLocation recipeId) {}

    /**
     * Level, manager and details are weak so the cache does not keep them alive, while the recipe
     * is held strongly for the identity check.
     */
    private record Cached(WeakReference<Level> level, WeakReference<RecipeManager> manager,
                          Object recipe, WeakReference<IPatternDetails> details) {}
}
