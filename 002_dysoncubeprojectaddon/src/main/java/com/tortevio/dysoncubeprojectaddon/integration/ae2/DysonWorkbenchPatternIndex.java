/*
 * Indexes the encoded patterns held in numbered slots so workbench crafting can look them up by
 * output, and checks whether a compressed item's whole tier chain can be built from one base item.
 * set keeps three maps in step: slot to entry, output key to entries, and for each compressed item
 * the tiers covered by each proof. recipes turns an output's entries into workbench recipes, using
 * the stored tag for unproven patterns and the live compression recipe for proven ones. The static
 * baseOf reads the coverage maps of several indexes together.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEItemKey;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchRecipe;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class DysonWorkbenchPatternIndex {
    /**
     * Levels above this, like levels below 1, count as tier 0 and are indexed as plain patterns,
     * which keeps BitSet sizes and intValueExact in range.
     */
    static final int MAX_INDEXED_TIER = 100000;

    private final Map<Integer, Entry> slots = new HashMap<>();
    private final Map<AEItemKey, List<Entry>> outputs = new LinkedHashMap<>();
    /**
     * Unproven compressed patterns are grouped under the null proof key, so baseOf can tell when
     * one of them falls within range.
     */
    private final Map<Item, Map<Proof, Levels>> proofs = new HashMap<>();

    void clear() {
        slots.clear();
        outputs.clear();
        proofs.clear();
    }

    void set(int slot, CompoundTag tag) {
        // The old entry is undone in all three maps before anything else, so a null tag simply
        // empties the slot.
        var old = this.slots.remove(slot);
        if (old != null) {
            var entries = this.outputs.get(old.output());
            entries.remove(old);
            if (entries.isEmpty()) this.outputs.remove(old.output());
            updateCoverage(old, false);
        }
        if (tag == null) return;

        var output = ItemStack.m_41712_(tag.m_128469_("output"));
        var key = AEItemKey.of(output);
        // An unsupported output leaves the slot empty, and it never reaches the coverage maps.
        if (!BatchItemIdentity.supported(key)) return;

        var tier = canonicalTier(key);
        var proof = tier == 0 ? null : proof(output, tier, tag);
        // The tag copy is kept only for unproven entries, which recipes hands to the fallback;
        // proven entries are rebuilt from the live recipe.
        var entry = new Entry(key, proof == null ? tag.m_6426_() : null, tier, proof);
        this.slots.put(slot, entry);
        this.outputs.computeIfAbsent(key, $ -> new ArrayList<>(1)).add(entry);
        updateCoverage(entry, true);
    }

    /**
     * Result is the matching slot numbers in ascending order.
     */
    Collection<Integer> search(String query) {
        var filter = DysonPatternProviderMenu.patternSearch(query);
        return this.slots.entrySet().stream()
                .filter(e -> filter.test(e.getValue().output().getReadOnlyStack()))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    /**
     * The returned set is a live view of the output map, not a copy.
     */
    Set<AEItemKey> keys() { return this.outputs.keySet(); }

    Stream<WorkbenchRecipe<AEItemKey>> recipes(AEItemKey target,
            Function<ResourceLocation, ?> currentRecipe,
            Function<CompoundTag,
            WorkbenchRecipe<AEItemKey>> fallback) {
        var entries = this.outputs.get(target);
        if (entries == null) return Stream.empty();
        // distinct merges equal entries from identical patterns in different slots; an element is
        // null when a proof's recipe no longer matches.
        return entries.stream().distinct().map(entry -> {
            var proof = entry.proof();
            if (proof == null) return fallback.apply(entry.encoded());
            var current = proof.current(currentRecipe, target.getItem());
            if (current == null) return null;
            // Tier 1 consumes the base item, while higher tiers consume the same item one level
            // lower, e.g. tier 3 is made from tier 2.
            var input = proof.base() != null
                    ? AEItemKey.of(proof.base())
                    : AEItemKey.of(CompressedItem.withLevel(target.getItem(), java.math.BigInteger.valueOf(entry.tier() - 1L)));
            return DysonWorkbenchPatterns.compressionStep(current, input, target);
        });
    }

    boolean contains(AEItemKey key) { return this.outputs.containsKey(key); }

    // Returns the base item only when every tier up to the target is covered by verified compression patterns
    // sharing that single base, no intermediate tier is in stock, and no provider already crafts the base.
    static AEItemKey baseOf(List<DysonWorkbenchPatternIndex> terminals,
            AEItemKey target,
            Map<AEItemKey, CraftingQuantity> inventory,
            Function<ResourceLocation, ?> currentRecipe) {
        var top = canonicalTier(target);
        if (top < 2) return null;

        // Any positive stock of an intermediate tier makes the answer null; for a target at tier
        // 5, holding tier 3 is enough.
        for (var stock : inventory.entrySet()) {
            var key = stock.getKey();
            if (key.getItem() != target.getItem() || stock.getValue().signum() <= 0) continue;
            var tier = canonicalTier(key);
            if (tier > 0 && tier < top) return null;
        }

        var covered = new BitSet(top + 1);
        Item base = null;
        for (var index : terminals) {
            var groups = index.proofs.get(target.getItem());
            if (groups == null) continue;
            for (var group : groups.entrySet()) {
                var proof = group.getKey();
                var levels = group.getValue().bits;
                // Groups whose lowest tier lies above the target are ignored, and proofs whose
                // recipe no longer matches add no coverage.
                if (levels.nextSetBit(1) > top) continue;
                // An unproven pattern within range blocks the result outright.
                if (proof == null) return null;
                if (proof.current(currentRecipe, target.getItem()) == null) continue;
                if (proof.base() != null) {
                    if (base != null && base != proof.base()) return null;
                    base = proof.base();
                }
                covered.or(levels);
            }
        }

        // E.g. top 4 with a base proof covering {1} and a chained proof covering {2,3,4}:
        // nextClearBit(1) is 5, so the base is accepted.
        if (base == null || covered.nextClearBit(1) <= top) return null;
        var baseKey = AEItemKey.of(base);
        return terminals.stream().anyMatch(index -> index.contains(baseKey)) ? null : baseKey;
    }

    private void updateCoverage(Entry entry, boolean add) {
        if (entry.tier() == 0) return;
        var perItem = this.proofs.computeIfAbsent(entry.output().getItem(), $ -> new HashMap<>());
        if (add) perItem.computeIfAbsent(entry.proof(), $ -> new Levels()).add(entry.tier());
        else {
            // The group exists because the same entry was added under this proof earlier.
            var levels = perItem.get(entry.proof());
            levels.remove(entry.tier());
            if (levels.bits.isEmpty()) perItem.remove(entry.proof());
            if (perItem.isEmpty()) this.proofs.remove(entry.output().getItem());
        }
    }

    private static int canonicalTier(AEItemKey key) {
        // A key with any tag entry besides its level counts as tier 0.
        if (!BatchItemIdentity.isSupportedCompression(key) || key.getTag().m_128440_() != 1) return 0;
        var tier = CompressedItem.getLevel(key.getReadOnlyStack());
        return tier.signum() <= 0 || tier.compareTo(java.math.BigInteger.valueOf(MAX_INDEXED_TIER)) > 0 ? 0 : tier.intValueExact();
    }

    private static Proof proof(ItemStack output, int tier, CompoundTag tag) {
        var recipe = ResourceLocation.m_135820_(tag.m_128461_("recipe"));
        // An unparsable recipe id or an output count other than 1 leaves the pattern unproven.
        if (recipe == null || output.m_41613_() != 1) return null;

        var inputs = tag.m_128437_("inputs", Tag.TAG_COMPOUND);
        // A proof needs exactly nine identical inputs of one item each.
        if (inputs.size() != 9) return null;
        var first = inputs.m_128728_(0);
        for (var i = 1; i < 9; i++) if (!first.equals(inputs.m_128728_(i))) return null;

        var input = ItemStack.m_41712_(first);
        if (input.m_41619_() || input.m_41613_() != 1 || !BatchItemIdentity.supported(AEItemKey.of(input))) return null;
        // At tier 1 the proof records the base item, which must carry no tag.
        if (tier == 1) return input.m_41782_() ? null : new Proof(recipe, input.m_41720_());

        var previous = CompressedItem.withLevel(output.m_41720_(), BigInteger.valueOf(tier - 1L));
        // Higher tiers must consume exactly the previous tier of the same item, and their proof
        // records no base.
        return ItemStack.m_41728_(previous, input) ? new Proof(recipe, null) : null;
    }

    private record Entry(AEItemKey output, CompoundTag encoded, int tier, Proof proof) {}

    private record Proof(ResourceLocation recipe, Item base) {
        CompressionRecipe current(Function<ResourceLocation, ?> recipes, Item item) {
            // baseOnly must match whether the proof has a base, and baseItem must be that same
            // item, so chained proofs need a null baseItem.
            return recipes.apply(recipe) instanceof CompressionRecipe current &&
                    current.item() == item && current.baseOnly() == (base != null) && current.baseItem() == base
                    ? current : null;
        }
    }

    // Set of indexed tiers; duplicates holds the total count for tiers registered more than once.
    private static final class Levels {
        private final BitSet bits = new BitSet();
        private final Map<Integer, Integer> duplicates = new HashMap<>();

        private void add(int tier) {
            // Adding tier 3 three times gives bits {3} and duplicates {3=3}.
            if (this.bits.get(tier)) this.duplicates.merge(tier, 2, (count, ignored) -> count + 1);
            else this.bits.set(tier);
        }

        /**
         * From {3=3}, removals go to {3=2}, then drop the duplicate entry, and only the third
         * clears the bit.
         */
        private void remove(int tier) {
            var duplicate = this.duplicates.get(tier);
            if (duplicate == null) this.bits.clear(tier);
            else if (duplicate == 2) this.duplicates.remove(tier);
            else this.duplicates.put(tier, duplicate - 1);
        }
    }
}
