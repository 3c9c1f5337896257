/*
 * Finds which workbench recipes can make an item on an AE2 grid, and crafts them for the grid.
 * Loader collects the pattern indexes of the dedicated providers on one grid and answers a recipe
 * list for each item. It reads those indexes first, and only if they give nothing does it read
 * patterns that active providers publish on the grid, checking each one again against the current
 * recipes. verify and encode read and write the workbench's own NBT encoding, and describe turns a
 * grid pattern into a verified recipe. pushPattern queues its result in PENDING, and that result
 * reaches the grid only when deliverPending is later called for the same grid.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.CraftingPatternItem;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.me.service.CraftingService;
import appeng.menu.AutoCraftingMenu;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchRecipe;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

final class DysonWorkbenchPatterns {
    /**
     * The 3x3 crafting grid: every encoding holds at most this many slots, and a compression
     * recipe needs all of them filled with the same item.
     */
    private static final int GRID_SIZE = 9;
    /**
     * A compression step always takes nine of its input for one output; compressionStep passes
     * this count as the recipe's input amount.
     */
    private static final CraftingQuantity COMPRESSION_INPUT_COUNT = CraftingQuantity.of(GRID_SIZE);
    /** Workbench results crafted this dispatch and not yet handed to the grid (server thread). */
    private static final Map<IGrid, List<GenericStack>> PENDING = new WeakHashMap<>();

    private DysonWorkbenchPatterns() {
    }

    /**
     * Only providers that report themselves online on this grid are used, kept in the order the
     * grid returns them. The lookup function gives null for an unknown id, so callers test its
     * result with instanceof.
     */
    static Loader loader(Level level, IGrid grid) {
        List<DysonWorkbenchPatternIndex> providers = grid.getActiveMachines(DysonPatternProviderBlockEntity.class)
            .stream()
            .filter(provider -> provider.isOnlineOn(grid))
            .map(DysonPatternProviderBlockEntity::patternIndex)
            .toList();
        return new Loader(providers, id -> level.m_7465_().m_44043_(id).orElse(null), level.m_9598_(),
            level, grid);
    }

    /**
     * The planner uses this as its recipe source for each item. activeProviders and
     * convertedPatterns are built on first use and never rebuilt, so one Loader reflects the grid
     * as it was then.
     */
    static final class Loader implements Function<AEItemKey, List<WorkbenchRecipe<AEItemKey>>> {
        private final List<DysonWorkbenchPatternIndex> providers;
        private final Function<ResourceLocation, ?> recipes;
        private final RegistryAccess registries;
        private final Level level;
        private final IGrid grid;
        private final CraftingService craftingService;
        /**
         * An identity map, because providers are matched by reference to what
         * craftingService.getProviders returns. A null value marks an active provider that has no
         * pattern container.
         */
        private Map<ICraftingProvider, PatternContainer> activeProviders;
        /**
         * Maps an output item to the raw pattern-item tags whose converted forms other providers
         * publish. Stays null until apply first needs it.
         */
        private Map<AEItemKey, List<ConvertedPattern>> convertedPatterns;

        Loader(List<DysonWorkbenchPatternIndex> providers, Function<ResourceLocation, ?> recipes,
               RegistryAccess registries, Level level) {
            // With no grid, craftingService stays null, so only the dedicated indexes are read and
            // activeProviders, which reads the grid's nodes, is never built.
            this(providers, recipes, registries, level, null);
        }

        Loader(List<DysonWorkbenchPatternIndex> providers, Function<ResourceLocation, ?> recipes,
               RegistryAccess registries, Level level, IGrid grid) {
            this.providers = List.copyOf(providers);
            this.recipes = recipes;
            this.registries = registries;
            this.level = level;
            this.grid = grid;
            // The grid fallback needs AE2's own CraftingService class; any other implementation
            // leaves it null and turns the fallback off.
            this.craftingService = grid != null && grid.getCraftingService() instanceof CraftingService service
                ? service
                : null;
        }

        /**
         * Returns candidate outputs in first-seen order with no duplicates: first the dedicated
         * index keys in provider order, then grid craftables that have at least one verified
         * recipe.
         */
        Set<AEItemKey> indexedPatterns(Predicate<AEItemKey> filter) {
            LinkedHashSet<AEItemKey> candidates = new LinkedHashSet<>();
            for (DysonWorkbenchPatternIndex provider : providers) {
                for (AEItemKey key : provider.keys()) {
                    if (filter.test(key)) {
                        candidates.add(key);
                    }
                }
            }
            if (craftingService != null) {
                // The filter skips unsupported item identities and keys already found, so the
                // costly apply call below runs only for new items.
                for (AEKey key : craftingService.getCraftables(what -> what instanceof AEItemKey itemKey
                    && BatchItemIdentity.supported(itemKey) && filter.test(itemKey) && !candidates.contains(itemKey))) {
                    // An item the grid says it can craft is dropped when none of its patterns
                    // passes workbench verification.
                    if (key instanceof AEItemKey item && !apply(item).isEmpty()) {
                        candidates.add(item);
                    }
                }
            }
            return candidates;
        }

        @Override
        public List<WorkbenchRecipe<AEItemKey>> apply(AEItemKey key) {
            // Each index checks its stored encodings through verify. Null results and recipes for
            // some other output are removed, and distinct drops recipes that are equal by equals.
            List<WorkbenchRecipe<AEItemKey>> dedicated = providers.stream()
                .flatMap(provider -> provider.recipes(key, recipes,
                    encoded -> verify(encoded, recipes, registries, level)))
                .filter(found -> found != null && found.output().equals(key))
                .distinct()
                .toList();
            // Dedicated recipes win outright; the grid is read only when they are missing and a
            // CraftingService is present.
            if (craftingService == null || !dedicated.isEmpty()) {
                return dedicated;
            }

            // Fall back to patterns published on the grid by active providers.
            LinkedHashSet<WorkbenchRecipe<AEItemKey>> result = new LinkedHashSet<>();
            // Set when a pattern of some other kind could be the converted form of a crafting
            // pattern; only then is the costly convertedPatterns scan run.
            boolean hasConvertedCandidate = false;
            for (IPatternDetails pattern : craftingService.getCraftingFor(key)) {
                if (!isPublishedByActiveProvider(pattern)) {
                    continue;
                }
                WorkbenchRecipe<AEItemKey> recipe = null;
                // Only single-output crafting patterns are read. The recipe id comes from the
                // "recipe" string in the definition tag, and a missing id gives a null binding,
                // which verifyPublishedCrafting rejects.
                if (pattern instanceof AECraftingPattern crafting && crafting.getOutputs().length == 1) {
                    CompoundTag tag = crafting.getDefinition().getTag();
                    ResourceLocation binding = tag != null && tag.m_128425_("recipe", Tag.TAG_STRING)
                        ? ResourceLocation.m_135820_(tag.m_128461_("recipe"))
                        : null;
                    recipe = verifyPublishedCrafting(binding, crafting.getSparseInputs(), crafting.getPrimaryOutput(),
                        key, recipes, registries, level);
                } else if (pattern instanceof CompressionPatternDetails && level != null) {
                    recipe = verifyPublishedCompression(pattern, key, level, frame -> level.m_7465_()
                        .m_44015_(RecipeType.f_44107_, frame, level)
                        .orElse(null));
                } else if (canBeConverted(pattern)) {
                    hasConvertedCandidate = true;
                }
                if (recipe != null) {
                    result.add(recipe);
                }
            }
            // A converted candidate counts only if its original tag still verifies and at least
            // one publication of that output matches the recipe's amounts exactly.
            if (hasConvertedCandidate) {
                for (ConvertedPattern candidate : convertedPatterns().getOrDefault(key, List.of())) {
                    WorkbenchRecipe<AEItemKey> recipe = verifyOriginal(candidate.original(), key, recipes,
                        registries, level);
                    if (recipe != null && candidate.publications().stream()
                        .anyMatch(publication -> matchesConvertedPublication(publication, recipe))) {
                        result.add(recipe);
                    }
                }
            }
            // Hands back the results in insertion order as a list that cannot be changed.
            return List.copyOf(result);
        }

        AEItemKey compressionBase(AEItemKey key, Map<AEItemKey, CraftingQuantity> stocks) {
            return DysonWorkbenchPatternIndex.baseOf(providers, key, stocks, recipes);
        }

        /**
         * A node counts when it offers an ICraftingProvider, is active and belongs to this grid.
         * Its container is the node's owner if that is a PatternContainer on this grid, otherwise
         * the provider itself under the same test.
         */
        private Map<ICraftingProvider, PatternContainer> activeProviders() {
            if (activeProviders != null) {
                return activeProviders;
            }
            activeProviders = new IdentityHashMap<>();
            for (IGridNode node : grid.getNodes()) {
                ICraftingProvider provider = node.getService(ICraftingProvider.class);
                if (provider == null || !node.isActive() || node.getGrid() != grid) {
                    continue;
                }
                Object owner = node.getOwner();
                PatternContainer container = owner instanceof PatternContainer host && host.getGrid() == grid
                    ? host
                    : provider instanceof PatternContainer service && service.getGrid() == grid ? service : null;
                if (container != null) {
                    activeProviders.put(provider, container);
                } else {
                    // Providers without a pattern container still count as active.
                    activeProviders.putIfAbsent(provider, null);
                }
            }
            return activeProviders;
        }

        /**
         * Patterns published only by inactive providers, or by providers on another grid, are
         * ignored by the fallback.
         */
        private boolean isPublishedByActiveProvider(IPatternDetails pattern) {
            Map<ICraftingProvider, PatternContainer> providers = activeProviders();
            for (ICraftingProvider provider : craftingService.getProviders(pattern)) {
                if (providers.containsKey(provider)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each active non-dedicated provider, the raw tags of crafting-pattern items in its
         * terminal inventory are grouped by their "out" stack. They are then paired with that same
         * provider's publications for those outputs. Each original gets the full list of that
         * provider's matching publications, and several providers that make the same output add to
         * one shared list.
         */
        private Map<AEItemKey, List<ConvertedPattern>> convertedPatterns() {
            if (convertedPatterns != null) {
                return convertedPatterns;
            }
            convertedPatterns = new HashMap<>();
            for (Map.Entry<ICraftingProvider, PatternContainer> entry : activeProviders().entrySet()) {
                PatternContainer container = entry.getValue();
                // Dedicated providers are handled through their own pattern index.
                if (container == null || container instanceof DysonPatternProviderBlockEntity) {
                    continue;
                }
                ICraftingProvider provider = entry.getKey();
                HashMap<AEItemKey, List<CompoundTag>> originals = new HashMap<>();
                for (ItemStack stack : container.getTerminalPatternInventory()) {
                    if (!(stack.m_41720_() instanceof CraftingPatternItem)) {
                        continue;
                    }
                    CompoundTag tag = stack.m_41783_();
                    // Pattern items with no "out" compound, or whose output gives no key, are
                    // skipped.
                    if (tag != null && tag.m_128425_("out", Tag.TAG_COMPOUND)) {
                        AEItemKey output = AEItemKey.of(ItemStack.m_41712_(tag.m_128469_("out")));
                        if (output != null) {
                            originals.computeIfAbsent(output, ignored -> new ArrayList<>()).add(tag);
                        }
                    }
                }
                // A provider with no crafting-pattern items cannot hold converted patterns, so its
                // published list is not scanned.
                if (originals.isEmpty()) {
                    continue;
                }
                HashMap<AEItemKey, List<IPatternDetails>> byOutput = new HashMap<>();
                for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                    // A publication must be of a kind that could be converted, give an item that
                    // some original also gives, and be published by this same provider, not just
                    // by any provider on the grid.
                    if (canBeConverted(pattern)
                        && pattern.getPrimaryOutput().what() instanceof AEItemKey output
                        && originals.containsKey(output)
                        && isPublishedBy(pattern, provider)) {
                        byOutput.computeIfAbsent(output, ignored -> new ArrayList<>()).add(pattern);
                    }
                }
                byOutput.forEach((matchedOutput, publications) -> {
                    List<ConvertedPattern> matches = convertedPatterns.computeIfAbsent(matchedOutput,
                        ignored -> new ArrayList<>());
                    for (CompoundTag original : originals.get(matchedOutput)) {
                        matches.add(new ConvertedPattern(original, publications));
                    }
                });
            }
            return convertedPatterns;
        }

        /**
         * Reference equality, matching how the grid hands out provider instances.
         */
        private boolean isPublishedBy(IPatternDetails pattern, ICraftingProvider expected) {
            for (ICraftingProvider provider : craftingService.getProviders(pattern)) {
                if (provider == expected) {
                    return true;
                }
            }
            return false;
        }
    }

    private record ConvertedPattern(CompoundTag original, List<IPatternDetails> publications) {
    }

    /**
     * True for any pattern that is neither an AE2 crafting pattern nor a compression pattern and
     * has exactly one output, for example a processing-style pattern made from a crafting pattern.
     */
    private static boolean canBeConverted(IPatternDetails pattern) {
        return !(pattern instanceof AECraftingPattern)
            && !(pattern instanceof CompressionPatternDetails)
            && pattern.getOutputs().length == 1;
    }

    /**
     * Reads a crafting pattern item's tag: a "recipe" id string, an "in" list of one to nine
     * compounds, and an "out" stack. An empty compound in "in" stands for an empty slot. Slots
     * after the end of the list are treated as empty by verifyPublishedCrafting. A missing id, an
     * empty or oversized list, or an entry that cannot be decoded gives null.
     */
    private static WorkbenchRecipe<AEItemKey> verifyOriginal(
        CompoundTag tag, AEItemKey output, Function<ResourceLocation, ?> recipes,
        RegistryAccess registries, Level level) {
        if (!tag.m_128425_("recipe", Tag.TAG_STRING)) {
            return null;
        }
        ResourceLocation binding = ResourceLocation.m_135820_(tag.m_128461_("recipe"));
        ListTag slots = tag.m_128437_("in", Tag.TAG_COMPOUND);
        if (slots.isEmpty() || slots.size() > GRID_SIZE) {
            return null;
        }
        GenericStack[] encodedInputs = new GenericStack[slots.size()];
        for (int slot = 0; slot < slots.size(); slot++) {
            CompoundTag encoded = slots.m_128728_(slot);
            // Empty compounds leave the array slot null, which verifyPublishedCrafting turns into
            // an empty grid slot.
            if (!encoded.m_128456_()) {
                encodedInputs[slot] = GenericStack.fromItemStack(ItemStack.m_41712_(encoded));
                if (encodedInputs[slot] == null) {
                    return null;
                }
            }
        }
        GenericStack encodedOutput = GenericStack.fromItemStack(ItemStack.m_41712_(tag.m_128469_("out")));
        if (encodedOutput == null) {
            return null;
        }
        return verifyPublishedCrafting(binding, encodedInputs, encodedOutput, output, recipes, registries, level);
    }

    /**
     * Each publication input must offer one item with no remainder key, and the amounts must fit
     * in nine slots. Amounts times multipliers are then summed per item and must equal
     * recipe.inputs exactly. For example, an input of 2 with multiplier 3 fills 6 slots, so the
     * next input may have at most (9 - 6) / multiplier items. Because the bound is checked before
     * multiplying, the product stays within 9 and the int cast is exact.
     */
    private static boolean matchesConvertedPublication(
        IPatternDetails publication, WorkbenchRecipe<AEItemKey> recipe) {
        GenericStack output = publication.getPrimaryOutput();
        // The published output must be a positive amount of the same item the recipe makes, in the
        // same quantity.
        if (output.amount() < 1
            || !recipe.output().equals(output.what())
            || !recipe.outputAmount().equals(CraftingQuantity.of(output.amount()))) {
            return false;
        }
        HashMap<AEItemKey, CraftingQuantity> counts = new HashMap<>();
        int occupied = 0;
        for (IPatternDetails.IInput input : publication.getInputs()) {
            GenericStack[] alternatives = input.getPossibleInputs();
            long multiplier = input.getMultiplier();
            if (alternatives.length != 1
                || multiplier < 1
                || multiplier > GRID_SIZE - occupied) {
                return false;
            }
            GenericStack stack = alternatives[0];
            if (!(stack.what() instanceof AEItemKey key)
                || stack.amount() < 1
                || stack.amount() > (GRID_SIZE - occupied) / multiplier
                || input.getRemainingKey(key) != null) {
                return false;
            }
            long count = stack.amount() * multiplier;
            occupied += (int) count;
            counts.merge(key, CraftingQuantity.of(count), CraftingQuantity::add);
        }
        // Map equality ignores order, so a publication may list its inputs in any order as long as
        // the totals per item agree.
        return counts.equals(recipe.inputs());
    }

    /**
     * Rejects a missing or unsupported recipe, a different output item, an output amount outside 1
     * to Integer.MAX_VALUE (this keeps the int cast below exact), or more than nine inputs. Every
     * filled slot must hold exactly one item. verifyGrid then makes the final check against the
     * encoded output amount.
     */
    static WorkbenchRecipe<AEItemKey> verifyPublishedCrafting(
        ResourceLocation binding, GenericStack[] encodedInputs, GenericStack encodedOutput,
        AEItemKey output, Function<ResourceLocation, ?> recipes,
        RegistryAccess registries, Level level) {
        if (binding == null || !(recipes.apply(binding) instanceof CraftingRecipe recipe)
            || !supported(recipe)
            || !encodedOutput.what().equals(output)
            || encodedOutput.amount() < 1
            || encodedOutput.amount() > Integer.MAX_VALUE
            || encodedInputs.length > GRID_SIZE) {
            return null;
        }
        ItemStack[] slots = new ItemStack[GRID_SIZE];
        for (int slot = 0; slot < GRID_SIZE; slot++) {
            GenericStack input = slot < encodedInputs.length ? encodedInputs[slot] : null;
            if (input == null) {
                slots[slot] = ItemStack.f_41583_;
            } else if (!(input.what() instanceof AEItemKey key) || input.amount() != 1) {
                return null;
            } else {
                slots[slot] = key.toStack();
            }
        }
        return verifyGrid(recipe, slots, output.toStack((int) encodedOutput.amount()), registries, level);
    }

    /**
     * The pattern is decoded again from its definition and must give the same primary output and
     * the same outputs array. Its first input's first alternative is then laid into all nine
     * slots. The recipe findRecipe returns for that grid must be a compression recipe that is not
     * base-only, matches the grid and assembles to exactly this output.
     */
    static WorkbenchRecipe<AEItemKey> verifyPublishedCompression(
        IPatternDetails published, AEItemKey output, Level level,
        Function<TransientCraftingContainer, CraftingRecipe> findRecipe) {
        if (!(published instanceof CompressionPatternDetails) || !BatchItemIdentity.isSupportedCompression(output)) {
            return null;
        }
        // The published pattern must decode again to the same output and outputs.
        CompressionPatternDetails current = CompressionPatternDetails.decode(published.getDefinition(), level);
        if (current == null
            || !current.getPrimaryOutput().what().equals(output)
            || !Arrays.equals(current.getOutputs(), published.getOutputs())) {
            return null;
        }

        GenericStack input = current.getInputs()[0].getPossibleInputs()[0];
        if (!(input.what() instanceof AEItemKey key) || !BatchItemIdentity.isSupportedCompression(key)) {
            return null;
        }

        // Only a non-base compression recipe matching a full grid of the input is accepted.
        ItemStack[] slots = new ItemStack[GRID_SIZE];
        Arrays.setAll(slots, slot -> key.toStack());
        TransientCraftingContainer frame = craftingGrid(slots);
        CraftingRecipe recipe = findRecipe.apply(frame);
        if (!(recipe instanceof CompressionRecipe compression)
            || compression.baseOnly()
            || !compression.matches(frame, level)
            || !output.matches(compression.assemble(frame, RegistryAccess.f_243945_))) {
            return null;
        }
        return compressionStep(compression, key, output);
    }

    /**
     * Builds the recipe lookup and registries from the level. With no tag or no level the result
     * is null.
     */
    static WorkbenchRecipe<AEItemKey> verify(CompoundTag encoded, Level level) {
        if (encoded == null || level == null) {
            return null;
        }
        return verify(encoded, id -> level.m_7465_().m_44043_(id).orElse(null), level.m_9598_(), level);
    }

    /**
     * Reads the workbench's own encoding: a "recipe" id, an "inputs" list of exactly nine
     * compounds (empty means an empty slot), and an "output" stack. Compression recipes go to
     * verifyCompression and all other supported recipes to verifyGrid. Any RuntimeException while
     * decoding gives null rather than escaping to the caller.
     */
    static WorkbenchRecipe<AEItemKey> verify(
        CompoundTag encoded, Function<ResourceLocation, ?> recipes,
        RegistryAccess registries, Level level) {
        if (encoded == null) {
            return null;
        }
        try {
            ResourceLocation id = ResourceLocation.m_135820_(encoded.m_128461_("recipe"));
            if (id == null || !(recipes.apply(id) instanceof CraftingRecipe recipe) || !supported(recipe)) {
                return null;
            }
            ListTag input = encoded.m_128437_("inputs", Tag.TAG_COMPOUND);
            if (input.size() != GRID_SIZE) {
                return null;
            }
            if (recipe instanceof CompressionRecipe compression) {
                return verifyCompression(compression, input, encoded.m_128469_("output"));
            }
            ItemStack[] slots = new ItemStack[GRID_SIZE];
            for (int slot = 0; slot < GRID_SIZE; slot++) {
                CompoundTag entry = input.m_128728_(slot);
                slots[slot] = ItemStack.m_41712_(entry);
                // A non-empty compound that decodes to an empty stack rejects the whole encoding,
                // so an entry is never quietly turned into an empty slot.
                if (!entry.m_128456_() && slots[slot].m_41619_()) {
                    return null;
                }
            }
            return verifyGrid(recipe, slots, ItemStack.m_41712_(encoded.m_128469_("output")), registries, level);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * All nine slot tags must be equal, and the input and output must be single items, with the
     * output being the recipe's item. A base-only recipe needs an untagged base item in and level
     * one out. Any other needs the recipe's item in, with an output equal to the input raised one
     * level; for example, an input at level 3 must give exactly the same stack at level 4.
     */
    private static WorkbenchRecipe<AEItemKey> verifyCompression(
        CompressionRecipe recipe, ListTag slots, CompoundTag outputTag) {
        CompoundTag first = slots.m_128728_(0);
        for (int slot = 1; slot < GRID_SIZE; slot++) {
            if (!first.equals(slots.m_128728_(slot))) {
                return null;
            }
        }
        ItemStack input = ItemStack.m_41712_(first);
        ItemStack output = ItemStack.m_41712_(outputTag);
        if (input.m_41613_() != 1 || output.m_41613_() != 1 || !output.m_150930_(recipe.item())) {
            return null;
        }
        AEItemKey inputKey = AEItemKey.of(input);
        AEItemKey outputKey = AEItemKey.of(output);
        if (!BatchItemIdentity.supported(inputKey) || !BatchItemIdentity.isSupportedCompression(outputKey)) {
            return null;
        }
        if (recipe.baseOnly()) {
            if (input.m_41782_()
                || !input.m_150930_(recipe.baseItem())
                || !ItemStack.m_41728_(CompressedItem.withLevel(recipe.item(), BigInteger.ONE), output)) {
                return null;
            }
        } else {
            if (!input.m_150930_(recipe.item()) || !BatchItemIdentity.isSupportedCompression(inputKey)) {
                return null;
            }
            // Works on a copy, so the decoded input is not changed when the expected output is
            // built.
            ItemStack actual = input.m_41777_();
            DCPAttachments.COMPRESSION_LEVEL.set(actual, CompressedItem.getLevel(input).add(BigInteger.ONE));
            if (!ItemStack.m_41728_(actual, output)) {
                return null;
            }
        }
        return compressionStep(recipe, inputKey, outputKey);
    }

    // The identity combines the recipe id with the exact input and output item identities.
    static WorkbenchRecipe<AEItemKey> compressionStep(
        CompressionRecipe recipe, AEItemKey inputKey, AEItemKey outputKey) {
        // The output is always one of outputKey, made from nine of inputKey.
        return new WorkbenchRecipe<>(recipe.m_6423_() + "/" + compressionIdentity(inputKey)
            + "/" + compressionIdentity(outputKey), outputKey, CraftingQuantity.one(),
            Map.of(inputKey, COMPRESSION_INPUT_COUNT), true, true);
    }

    /**
     * Writes only what verifyGrid accepts: a supported recipe, nine slots, a grid the recipe
     * matches, and the result the recipe produces for it. The tag layout is the one verify reads
     * back.
     */
    static CompoundTag encode(CraftingRecipe recipe, ItemStack[] slots, RegistryAccess registries, Level level) {
        if (!supported(recipe) || slots.length != GRID_SIZE) {
            return null;
        }
        TransientCraftingContainer grid = craftingGrid(slots);
        if (!recipe.m_5818_(grid, level)) {
            return null;
        }
        ItemStack result = recipe.m_5874_(grid, registries);
        if (verifyGrid(recipe, slots, result, registries, level) == null) {
            return null;
        }

        CompoundTag encoded = new CompoundTag();
        encoded.m_128359_("recipe", recipe.m_6423_().toString());
        ListTag input = new ListTag();
        for (ItemStack stack : slots) {
            // Empty slots are written as empty compounds, which verify reads back as empty slots.
            input.add(stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag()));
        }
        encoded.m_128365_("inputs", input);
        encoded.m_128365_("output", result.m_41739_(new CompoundTag()));
        return encoded;
    }

    /**
     * Every filled slot must hold one supported item, and the counts are summed per item. For a
     * compression recipe that means exactly one item kind filling all nine slots, and an untagged
     * one if the recipe is base-only. The recipe must then match the grid, produce a stack equal
     * to expected in item, count and tag, and leave no non-empty remainder.
     */
    private static WorkbenchRecipe<AEItemKey> verifyGrid(
        CraftingRecipe recipe, ItemStack[] slots, ItemStack expected, RegistryAccess registries, Level level) {
        if (!safeItem(expected)) {
            return null;
        }
        TransientCraftingContainer grid = craftingGrid(slots);
        // Keys stay in the order of first slot use, so the identity string built at the end
        // follows the grid layout; nine identical slots give one entry with a count of 9.
        Map<AEItemKey, CraftingQuantity> inputs = new LinkedHashMap<>();
        for (ItemStack stack : slots) {
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_41613_() != 1 || !safeItem(stack)) {
                return null;
            }
            AEItemKey key = AEItemKey.of(stack);
            if (key == null) {
                return null;
            }
            inputs.merge(key, CraftingQuantity.one(), CraftingQuantity::add);
        }
        if (inputs.isEmpty()) {
            return null;
        }
        if (recipe instanceof CompressionRecipe compression) {
            if (inputs.size() != 1
                || inputs.values().iterator().next().compareTo(CraftingQuantity.of(GRID_SIZE)) != 0
                || (compression.baseOnly() && inputs.keySet().iterator().next().hasTag())) {
                return null;
            }
        }
        if (!recipe.m_5818_(grid, level) || !ItemStack.m_41728_(expected, recipe.m_5874_(grid, registries))) {
            return null;
        }
        if (recipe.m_7457_(grid).stream().anyMatch(remaining -> !remaining.m_41619_())) {
            return null;
        }
        AEItemKey output = AEItemKey.of(expected);
        if (output == null) {
            return null;
        }
        // The identity combines the recipe id, the input counts and the output key; the output
        // amount is expected's stack count.
        return new WorkbenchRecipe<>(recipe.m_6423_() + "/" + inputs + "/" + output, output,
            CraftingQuantity.of(expected.m_41613_()), inputs, true);
    }

    /**
     * An untagged key is identified by its item id alone. A tagged key adds its compression level
     * and the two optional properties, with "-" when a property is absent.
     */
    private static String compressionIdentity(AEItemKey key) {
        if (!key.hasTag()) {
            return key.getId().toString();
        }
        CompoundTag tag = key.getTag();
        return key.getId() + "/" + tag.m_128461_("dysoncubeproject_addon:compression_level")
            + "/" + compressionProperty(tag, "dysoncubeproject_addon:solar_sail")
            + "/" + compressionProperty(tag, "dysoncubeproject_addon:beam");
    }

    private static String compressionProperty(CompoundTag tag, String name) {
        return tag.m_128441_(name) ? Integer.toString(tag.m_128451_(name)) : "-";
    }

    /**
     * Matches the exact class, so a subclass of a shaped, shapeless or compression recipe is
     * refused.
     */
    private static boolean supported(CraftingRecipe recipe) {
        if (recipe == null) {
            return false;
        }
        Class<?> type = recipe.getClass();
        return type == ShapedRecipe.class || type == ShapelessRecipe.class || type == CompressionRecipe.class;
    }

    /**
     * Refuses empty stacks and items whose identity BatchItemIdentity does not support.
     */
    private static boolean safeItem(ItemStack stack) {
        return !stack.m_41619_() && BatchItemIdentity.supported(AEItemKey.of(stack));
    }

    /**
     * The workbench recipe a grid pattern stands for, verified against the current recipes: an AE2
     * crafting pattern bound to a supported recipe, or a compression pattern. Null for anything
     * the workbench can't craft itself (processing patterns, the planner's synthetic pattern).
     */
    static WorkbenchRecipe<AEItemKey> describe(IPatternDetails pattern, Level level) {
        // A pattern must have exactly one output and it must be an item; the crafting branch reads
        // its recipe binding the same way Loader.apply does. Any other kind of pattern falls
        // through to null.
        if (pattern == null || level == null || pattern.getOutputs().length != 1
            || !(pattern.getPrimaryOutput().what() instanceof AEItemKey output)) {
            return null;
        }
        try {
            if (pattern instanceof AECraftingPattern crafting && crafting.getDefinition() != null) {
                CompoundTag tag = crafting.getDefinition().getTag();
                ResourceLocation binding = tag != null && tag.m_128425_("recipe", Tag.TAG_STRING)
                    ? ResourceLocation.m_135820_(tag.m_128461_("recipe"))
                    : null;
                return verifyPublishedCrafting(binding, crafting.getSparseInputs(), crafting.getPrimaryOutput(),
                    output, id -> level.m_7465_().m_44043_(id).orElse(null), level.m_9598_(), level);
            }
            if (pattern instanceof CompressionPatternDetails) {
                return verifyPublishedCompression(pattern, output, level,
                    frame -> level.m_7465_().m_44015_(RecipeType.f_44107_, frame, level).orElse(null));
            }
        } catch (RuntimeException invalid) {
            // A pattern whose recipe can no longer be checked is not the workbench's to craft.
            return null;
        }
        return null;
    }

    /**
     * Crafts one run of the pattern in place from the extracted inputs. The result is queued for
     * the grid, not inserted at once: the CPU records what it waits for only after the push, so
     * deliverPending hands it over once the CPU's dispatch returns. Refused (false, nothing
     * changed) unless the inputs are exactly the verified recipe's and the grid can take the result.
     */
    static boolean pushPattern(IGrid grid, CraftingService service, Level level, IPatternDetails pattern,
                               KeyCounter[] inputs) {
        WorkbenchRecipe<AEItemKey> recipe = describe(pattern, level);
        if (grid == null || service == null || recipe == null || inputs == null) {
            return false;
        }
        // Amounts are summed per item across all counters, and null counters are skipped. A
        // non-item or non-positive entry refuses the push. The total must equal the recipe's
        // inputs exactly, so for a recipe that needs 9 of an item, supplying 8 or 10 is refused.
        Map<AEItemKey, CraftingQuantity> supplied = new HashMap<>();
        for (KeyCounter counter : inputs) {
            if (counter == null) {
                continue;
            }
            for (var entry : counter) {
                if (!(entry.getKey() instanceof AEItemKey key) || entry.getLongValue() <= 0) {
                    return false;
                }
                supplied.merge(key, CraftingQuantity.of(entry.getLongValue()), CraftingQuantity::add);
            }
        }
        if (!supplied.equals(recipe.inputs())) {
            return false;
        }
        long amount;
        try {
            // An output amount that cannot be a positive long refuses the push instead of
            // throwing.
            amount = recipe.outputAmount().exactPositiveLong("recipe output amount");
        } catch (RuntimeException tooLarge) {
            return false;
        }
        var storage = grid.getStorageService().getInventory();
        IActionSource source = IActionSource.empty();
        // The whole amount must fit on a simulated insert. The simulation reserves no space, so
        // deliverPending can still meet a refusal, and it keeps any remainder queued.
        if (storage.insert(recipe.output(), amount, Actionable.SIMULATE, source) != amount) {
            return false;
        }
        // Only the queue changes here; the result reaches storage when deliverPending runs for
        // this grid.
        PENDING.computeIfAbsent(grid, ignored -> new ArrayList<>()).add(new GenericStack(recipe.output(), amount));
        return true;
    }

    /**
     * Inserts the results pushPattern queued for the grid, where the CPUs waiting for them take
     * them first. What the grid refuses stays queued for the next call.
     */
    static void deliverPending(IGrid grid) {
        // The queue is removed before inserting, so only refused remainders are put back.
        List<GenericStack> queued = grid == null ? null : PENDING.remove(grid);
        if (queued == null) {
            return;
        }
        var storage = grid.getStorageService().getInventory();
        List<GenericStack> refused = new ArrayList<>();
        for (GenericStack stack : queued) {
            long inserted = storage.insert(stack.what(), stack.amount(), Actionable.MODULATE, IActionSource.empty());
            // Only the part not inserted is kept; for example, 64 queued with 40 inserted leaves
            // 24 queued.
            if (inserted < stack.amount()) {
                refused.add(new GenericStack(stack.what(), stack.amount() - inserted));
            }
        }
        if (!refused.isEmpty()) {
            // computeIfAbsent adds to any list already present for the grid rather than replacing
            // it.
            PENDING.computeIfAbsent(grid, ignored -> new ArrayList<>()).addAll(refused);
        }
    }

    /**
     * The slots array must hold at least nine non-null stacks. Each is copied into a fresh 3x3
     * container, so matching or assembling a recipe cannot change the caller's stacks.
     */
    static TransientCraftingContainer craftingGrid(ItemStack[] slots) {
        TransientCraftingContainer grid = new TransientCraftingContainer(new AutoCraftingMenu(), 3, 3);
        for (int slot = 0; slot < GRID_SIZE; slot++) {
            grid.m_6836_(slot, slots[slot].m_41777_());
        }
        return grid;
    }
}
