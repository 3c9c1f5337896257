/*
 * Works out one processing step for a hub's item and fluid slots. It tries the furnace recipe list
 * first, then an optional blast-furnace registry reached by reflection, then the GregTech blast
 * furnace recipe map, also reached by reflection. Each attempt returns a Result holding a State,
 * an OreProcessingRecipePlan and a source label, and resolve prefers a READY result, then the more
 * informative of the remaining states. Smelt settings can veto a candidate plan, and absent mods
 * or unexpected recipe objects end in NONE or UNSUPPORTED instead of an exception.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import cpw.mods.fml.common.Loader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraftforge.fluids.FluidStack;

public final class OreProcessingRecipeResolver {

    /**
     * Upper bound on recipe voltage: it is passed to the GregTech query as the available voltage,
     * and readRecipe rejects any recipe whose mEUt exceeds it.
     */
    static final int MAX_EU_PER_TICK = 512;
    /**
     * readRecipe rejects any recipe whose mSpecialValue is negative or above this value.
     */
    static final int MAX_BLAST_HEAT = 1_800;

    /**
     * NONE means no candidate matched, READY carries a runnable plan, UNSUPPORTED means matches
     * existed but none could be run or the recipe API failed, and RULE_BLOCKED means a runnable
     * plan was vetoed by the settings.
     */
    enum State { NONE, READY, UNSUPPORTED, RULE_BLOCKED }

    /**
     * Outcome of one lookup; plan is non-null only for READY, and source is empty for none() and
     * ruleBlocked().
     */
    static final class Result {
        final State state;
        final OreProcessingRecipePlan plan;
        final String source;

        private Result(State state, OreProcessingRecipePlan plan, String source) {
            this.state = state;
            this.plan = plan;
            this.source = source;
        }

        static Result none() { return new Result(State.NONE, null, ""); }
        static Result unsupported(String source) { return new Result(State.UNSUPPORTED, null, source); }
        static Result ruleBlocked() { return new Result(State.RULE_BLOCKED, null, ""); }
        static Result ready(OreProcessingRecipePlan plan, String source) {
            return new Result(State.READY, plan, source);
        }
    }

    private OreProcessingRecipeResolver() {}

    /**
     * Cooking recipes win whenever they are READY. Otherwise the GregTech result replaces the
     * cooking result unless it is NONE, so a cooking RULE_BLOCKED survives only when GregTech
     * found nothing at all.
     */
    static Result resolve(ItemStack[] items, FluidStack[] fluids, Random random, int rfPerEu,
                          OreProcessingSmeltSettings rules) {
        // A non-positive rfPerEu would give recipes zero or negative energy, so it is treated like
        // missing input.
        if (items == null || fluids == null || random == null || rfPerEu <= 0) return Result.none();
        Result mc = resolveCooking(items, fluids, rules, OreProcessingRecipeResolver::blastingResult);
        if (mc.state == State.READY) return mc;
        // The Random is only used to roll GregTech chanced outputs.
        Result gt = Loader.isModLoaded("gregtech")
                ? findGT(items, fluids, random, rfPerEu, rules, null) : Result.none();
        return gt.state == State.NONE ? mc : gt;
    }

    /**
     * The blasting lookup is a parameter, so callers can supply their own. Blasting is consulted
     * only when furnace smelting is not READY, and its result replaces the furnace result unless
     * blasting found nothing.
     */
    static Result resolveCooking(ItemStack[] items, FluidStack[] fluids,
                                 OreProcessingSmeltSettings rules,
                                 Function<ItemStack, ItemStack> blasting) {
        // Each stack is looked up in the furnace recipe list; the method reference is bound once
        // per call.
        Result furnace = singleInputPlan(items, fluids, rules,
                FurnaceRecipes.func_77602_a()::func_151395_a, "smelting");
        if (furnace.state == State.READY) return furnace;
        Result blast = singleInputPlan(items, fluids, rules, blasting, "blasting");
        return blast.state == State.NONE ? furnace : blast;
    }

    /**
     * Furnace output takes priority; an absent or empty furnace result falls through to the
     * blast-furnace registry, which may itself return null.
     */
    public static ItemStack linkedCookingResult(ItemStack input) {
        ItemStack furnace = FurnaceRecipes.func_77602_a().func_151395_a(input);
        return furnace != null && furnace.field_77994_a > 0 ? furnace : blastingResult(input);
    }

    /**
     * Reports whether an item id can be processed. Here only the blasting registry is checked for
     * direct matches, then GregTech recipes are tried with a fixed-seed Random so chanced outputs
     * roll the same way on every call, with no settings veto, and only plans that consume the
     * requested id count.
     */
    static boolean supportsItem(String id, ItemStack[] items, FluidStack[] fluids, int rfPerEu) {
        for (ItemStack stack : items) {
            if (id.equals(OreProcessingHubTile.itemId(stack)) && blastingResult(stack) != null) {
                return true;
            }
        }
        return rfPerEu > 0 && Loader.isModLoaded("gregtech")
                && findGT(items, fluids, new Random(0L), rfPerEu, null, id).state == State.READY;
    }

    /**
     * Tries each non-empty slot in order, consuming one unit of it. The first candidate the
     * settings allow is returned, and the fixed 12_000 and 1 take the energy and duration
     * positions that GregTech plans fill from RecipeData.
     */
    private static Result singleInputPlan(ItemStack[] items, FluidStack[] fluids,
                                          OreProcessingSmeltSettings rules,
                                          Function<ItemStack, ItemStack> outputs,
                                          String source) {
        // Once any candidate is vetoed this stays true, but a later allowed slot still returns
        // READY. Only when every candidate was vetoed is RULE_BLOCKED reported.
        boolean blockedOnly = false;
        for (int index = 0; index < items.length; index++) {
            ItemStack stack = items[index];
            if (stack == null || stack.field_77994_a <= 0) continue;
            ItemStack output = outputs.apply(stack);
            if (output == null || output.field_77994_a <= 0) continue;
            // Two independent copies keep the before snapshot apart from the after state being
            // edited below.
            ItemStack[] originalItems = copyItems(items);
            ItemStack[] remaining = copyItems(items);
            // A slot holding 1 item becomes empty (null), while a slot holding 5 drops to 4.
            if (remaining[index].field_77994_a == 1) remaining[index] = null;
            else remaining[index].field_77994_a--;
            OreProcessingRecipePlan plan = new OreProcessingRecipePlan(
                    originalItems, remaining, fluids, fluids, new ItemStack[] { output },
                    new FluidStack[0], 12_000, 1, source);
            // The settings judge the plan by the items it processes, not by its outputs.
            if (rules.allows(plan.processedItems)) return Result.ready(plan, source);
            blockedOnly = true;
        }
        return blockedOnly ? Result.ruleBlocked() : Result.none();
    }

    /**
     * Looks up a blast-furnace result by reflection. The class is loaded without initialising it,
     * and nothing is invoked unless the owning mod reports as loaded. Missing classes, methods or
     * incompatible linkage all yield null, and an empty output is normalised to null.
     */
    public static ItemStack blastingResult(ItemStack input) {
        if (input == null) return null;
        try {
            Class<?> recipes = Class.forName(
                    "ganymedes01.etfuturum.recipes.BlastFurnaceRecipes", false,
                    OreProcessingRecipeResolver.class.getClassLoader());
            if (!Loader.isModLoaded("etfuturum")) return null;
            Object registry = recipes.getMethod("smelting").invoke(null);
            ItemStack output = (ItemStack) recipes.getMethod("getSmeltingResult", ItemStack.class)
                    .invoke(registry, input);
            return output == null || output.field_77994_a <= 0 ? null : output;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /** Looks up the GregTech blast furnace recipe map reflectively; a missing map counts as no recipe. */
    private static Result findGT(ItemStack[] items, FluidStack[] fluids, Random random, int rfPerEu,
                                 OreProcessingSmeltSettings rules, String targetItem) {
        Object map;
        try {
            Class<?> maps = Class.forName("gregtech.api.recipe.RecipeMaps", false,
                    OreProcessingRecipeResolver.class.getClassLoader());
            Field field = maps.getField("blastFurnaceRecipes");
            map = field.get(null);
            if (map == null) return Result.none();
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException absent) {
            return Result.none();
        } catch (LinkageError incompatible) {
            return Result.none();
        }
        return queryGT(map, items, fluids, random, rfPerEu, rules, targetItem);
    }

    /** Queries the recipe map for all matches and returns the first recipe the hub can run. */
    static Result queryGT(Object map, ItemStack[] items, FluidStack[] fluids, Random random,
                          int rfPerEu, OreProcessingSmeltSettings rules, String targetItem) {
        // The same source label is attached to every GregTech result, including failures.
        String source = "gt_blast_furnace";
        try {
            Object query = map.getClass().getMethod("findRecipeQuery").invoke(map);
            // The query only sees copies of non-empty slots, so its indices are compacted.
            // createGTPlan maps them back to real slot positions.
            ItemStack[] queryItems = presentItems(items);
            FluidStack[] queryFluids = presentFluids(fluids);
            query = query.getClass().getMethod("items", ItemStack[].class).invoke(query, (Object) queryItems);
            query = query.getClass().getMethod("fluids", FluidStack[].class).invoke(query, (Object) queryFluids);
            query = query.getClass().getMethod("voltage", long.class).invoke(query, (long) MAX_EU_PER_TICK);
            Object found = query.getClass().getMethod("findAll").invoke(query);
            // A findAll result of another type is treated as an API this code cannot read.
            if (!(found instanceof Stream)) return Result.unsupported(source);
            // Set once any match is seen. It separates "no match" (NONE) from "matches, but none
            // usable" (UNSUPPORTED).
            boolean recipeSurfaceChecked = false;
            boolean ruleBlockedRecipe = false;
            // Try-with-resources closes the stream whether a plan is returned early or the loop
            // finishes.
            try (Stream<?> recipes = (Stream<?>) found) {
                Iterator<?> iterator = recipes.iterator();
                while (iterator.hasNext()) {
                    Object recipe = iterator.next();
                    recipeSurfaceChecked = true;
                    RecipeData data = readRecipe(recipe, source, rfPerEu);
                    if (data == null) continue;
                    OreProcessingRecipePlan plan = createGTPlan(recipe, data, items, fluids,
                            queryItems, queryFluids, random, source);
                    if (plan == null || !plan.valid()) continue;
                    // When supportsItem asks about a specific item, plans that do not consume it
                    // are skipped even if they are otherwise runnable.
                    if (targetItem != null && !plan.processedItems.containsKey(targetItem)) continue;
                    // A null settings object means no veto, which is how supportsItem calls in.
                    if (rules == null || rules.allows(plan.processedItems)) {
                        return Result.ready(plan, source);
                    }
                    ruleBlockedRecipe = true;
                }
                // A vetoed runnable recipe is reported ahead of merely unusable matches.
                if (ruleBlockedRecipe) return Result.ruleBlocked();
                return recipeSurfaceChecked ? Result.unsupported(source) : Result.none();
            }
        } catch (ReflectiveOperationException | RuntimeException unsupportedRecipeApi) {
            return Result.unsupported(source);
        } catch (LinkageError absentOptionalMod) {
            return Result.none();
        }
    }

    /**
     * Values already checked against the hub's limits. energyRf is the total RF for the whole
     * recipe, not a per-tick rate.
     */
    private static final class RecipeData {
        final int duration;
        final int energyRf;
        final ItemStack[] outputs;
        final FluidStack[] fluidOutputs;

        RecipeData(int duration, int energyRf, ItemStack[] outputs, FluidStack[] fluidOutputs) {
            this.duration = duration;
            this.energyRf = energyRf;
            this.outputs = outputs;
            this.fluidOutputs = fluidOutputs;
        }
    }

    /**
     * Reads public GregTech recipe fields and returns null for any recipe the hub cannot run.
     * Reflection errors and arithmetic overflow are treated the same way.
     */
    private static RecipeData readRecipe(Object recipe, String source, int rfPerEu) {
        try {
            Object specialItems = field(recipe, "mSpecialItems");
            int specialValue = integerField(recipe, "mSpecialValue");
            int duration = integerField(recipe, "mDuration");
            int voltage = integerField(recipe, "mEUt");
            // Recipes with special items, heat outside 0..MAX_BLAST_HEAT, non-positive duration or
            // voltage, or voltage above MAX_EU_PER_TICK are skipped.
            if (specialItems != null || specialValue < 0 || specialValue > MAX_BLAST_HEAT
                    || duration <= 0 || voltage <= 0 || voltage > MAX_EU_PER_TICK) return null;
            if (!booleanField(recipe, "mEnabled") || booleanField(recipe, "mFakeRecipe")
                    || booleanField(recipe, "mNeedsEmptyOutput")) return null;
            // Recipes with chanced inputs are excluded, since plans assume every listed input is
            // consumed.
            if (!allDefaultInputChances(recipe)) return null;

            ItemStack[] inputs = itemField(recipe, "mInputs");
            FluidStack[] fluidInputs = fluidField(recipe, "mFluidInputs");
            ItemStack[] outputs = itemField(recipe, "mOutputs");
            FluidStack[] fluidOutputs = fluidField(recipe, "mFluidOutputs");
            // A recipe must yield at least one item or fluid.
            if (present(outputs).isEmpty() && present(fluidOutputs).isEmpty()) return null;
            // Each present-entry count must fit the hub's matching slot count, and at least one
            // item input is required.
            if (present(inputs).size() == 0 || present(inputs).size() > OreProcessingHubTile.INPUT_COUNT
                    || present(fluidInputs).size() > OreProcessingHubTile.FLUID_INPUT_COUNT
                    || present(outputs).size() > OreProcessingHubTile.OUTPUT_COUNT
                    || present(fluidOutputs).size() > OreProcessingHubTile.FLUID_OUTPUT_COUNT) return null;
            // Example: 30 EU/t for 200 ticks at 4 RF per EU gives 30*200*4 = 24,000 RF.
            // multiplyExact throws ArithmeticException on long overflow, which the catch turns
            // into null.
            long rf = Math.multiplyExact(Math.multiplyExact((long) voltage, duration), rfPerEu);
            // The total must be positive and no larger than the hub's RF capacity.
            if (rf <= 0L || rf > OreProcessingHubTile.capacityRf()) return null;
            return new RecipeData(duration, (int) rf, outputs, fluidOutputs);
        } catch (ReflectiveOperationException | ArithmeticException unsupportedRecipeObject) {
            return null;
        }
    }

    /**
     * Builds a plan by letting the recipe consume inputs from copies of the compacted query
     * arrays, then writing those copies back into the real slot layout. Output chances are rolled
     * once here, so each plan carries a single fixed outcome.
     */
    private static OreProcessingRecipePlan createGTPlan(Object recipe, RecipeData data,
                                                        ItemStack[] originalItems,
                                                        FluidStack[] originalFluids,
                                                        ItemStack[] queryItems,
                                                        FluidStack[] queryFluids,
                                                        Random random,
                                                        String source) {
        try {
            int[] itemSlots = presentItemSlots(originalItems);
            int[] fluidSlots = presentFluidSlots(originalFluids);
            ItemStack[] consumedQueryItems = copyItems(queryItems);
            FluidStack[] consumedQueryFluids = copyFluids(queryFluids);
            Method consume = recipe.getClass().getMethod("consumeInput",
                    int.class, FluidStack[].class, ItemStack[].class);
            // consumeInput edits the copied stacks in place; the originals passed in are left
            // alone by this step.
            consume.invoke(recipe, 1, consumedQueryFluids, consumedQueryItems);

            ItemStack[] remainingItems = copyItems(originalItems);
            FluidStack[] remainingFluids = copyFluids(originalFluids);
            // The write-back relies on consumption keeping array lengths equal to the number of
            // present slots; otherwise positions cannot be matched.
            if (consumedQueryItems.length != itemSlots.length
                    || consumedQueryFluids.length != fluidSlots.length) return null;
            // Example: slots [A, null, B] give itemSlots [0, 2]. Query entry 0 goes back to slot 0
            // and entry 1 to slot 2, while the null slot keeps its copy.
            for (int index = 0; index < itemSlots.length; index++) {
                remainingItems[itemSlots[index]] = consumedQueryItems[index];
            }
            for (int index = 0; index < fluidSlots.length; index++) {
                remainingFluids[fluidSlots[index]] = consumedQueryFluids[index];
            }
            // A match that consumes no items would never make progress, so it is rejected.
            if (OreProcessingRecipePlan.countConsumedItems(originalItems, remainingItems).isEmpty()) {
                return null;
            }

            List<ItemStack> itemOutputs = new ArrayList<ItemStack>();
            Method itemChance = recipe.getClass().getMethod("getOutputChance", int.class);
            for (int index = 0; index < data.outputs.length; index++) {
                ItemStack output = data.outputs[index];
                if (output == null || output.field_77994_a <= 0) continue;
                int chance = (Integer) itemChance.invoke(recipe, index);
                // Chances are out of 10_000. At 2_500, nextInt(10_000) < 2_500 succeeds 25% of the
                // time; 0 or less never succeeds, and 10_000 or more always succeeds without
                // drawing a number.
                if (chance >= 10_000 || (chance > 0 && random.nextInt(10_000) < chance)) {
                    // Outputs are copied so the plan never shares stacks with the recipe object.
                    itemOutputs.add(output.func_77946_l());
                }
            }
            List<FluidStack> fluidOutputs = new ArrayList<FluidStack>();
            Method fluidChance = recipe.getClass().getMethod("getFluidOutputChance", int.class);
            for (int index = 0; index < data.fluidOutputs.length; index++) {
                FluidStack output = data.fluidOutputs[index];
                if (output == null || output.amount <= 0) continue;
                int chance = (Integer) fluidChance.invoke(recipe, index);
                if (chance >= 10_000 || (chance > 0 && random.nextInt(10_000) < chance)) {
                    fluidOutputs.add(output.copy());
                }
            }
            return new OreProcessingRecipePlan(originalItems, remainingItems, originalFluids, remainingFluids,
                    itemOutputs.toArray(new ItemStack[itemOutputs.size()]),
                    fluidOutputs.toArray(new FluidStack[fluidOutputs.size()]),
                    data.energyRf, data.duration, source);
        } catch (ReflectiveOperationException | RuntimeException mutatedCandidate) {
            return null;
        }
    }

    /**
     * True only when every non-null item and fluid input reports a chance of exactly 10_000,
     * meaning it is always consumed.
     */
    private static boolean allDefaultInputChances(Object recipe) throws ReflectiveOperationException {
        ItemStack[] items = itemField(recipe, "mInputs");
        FluidStack[] fluids = fluidField(recipe, "mFluidInputs");
        Method itemChance = recipe.getClass().getMethod("getInputChance", int.class);
        Method fluidChance = recipe.getClass().getMethod("getFluidInputChance", int.class);
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null && ((Integer) itemChance.invoke(recipe, index)) != 10_000) {
                return false;
            }
        }
        for (int index = 0; index < fluids.length; index++) {
            if (fluids[index] != null && ((Integer) fluidChance.invoke(recipe, index)) != 10_000) {
                return false;
            }
        }
        return true;
    }

    /**
     * getField only sees public fields, including inherited ones. A missing field throws
     * NoSuchFieldException, which callers treat as an unreadable recipe.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getField(name);
        return field.get(owner);
    }

    /**
     * Accepting any Number lets fields of other numeric types be read; intValue truncates values
     * outside int range.
     */
    private static int integerField(Object owner, String name) throws ReflectiveOperationException {
        return ((Number) field(owner, name)).intValue();
    }

    private static boolean booleanField(Object owner, String name) throws ReflectiveOperationException {
        return (Boolean) field(owner, name);
    }

    /**
     * A null array becomes empty so callers can loop and count without null checks.
     */
    private static ItemStack[] itemField(Object owner, String name) throws ReflectiveOperationException {
        ItemStack[] values = (ItemStack[]) field(owner, name);
        return values == null ? new ItemStack[0] : values;
    }

    private static FluidStack[] fluidField(Object owner, String name) throws ReflectiveOperationException {
        FluidStack[] values = (FluidStack[]) field(owner, name);
        return values == null ? new FluidStack[0] : values;
    }

    /**
     * Drops nulls only; stack sizes and fluid amounts are not checked here.
     */
    private static List<Object> present(Object[] values) {
        List<Object> result = new ArrayList<Object>();
        for (Object value : values) if (value != null) result.add(value);
        return result;
    }

    /**
     * Keeps non-empty stacks in slot order as copies. This order must match presentItemSlots for
     * createGTPlan's write-back to line up.
     */
    private static ItemStack[] presentItems(ItemStack[] source) {
        List<ItemStack> result = new ArrayList<ItemStack>();
        for (ItemStack stack : source) {
            if (stack != null && stack.field_77994_a > 0) result.add(stack.func_77946_l());
        }
        return result.toArray(new ItemStack[result.size()]);
    }

    private static FluidStack[] presentFluids(FluidStack[] source) {
        List<FluidStack> result = new ArrayList<FluidStack>();
        for (FluidStack fluid : source) {
            if (fluid != null && fluid.amount > 0) result.add(fluid.copy());
        }
        return result.toArray(new FluidStack[result.size()]);
    }

    /**
     * Uses the same non-empty test as presentItems, so entry i holds the slot index of the i-th
     * query stack. The first pass sizes the array and the second fills it.
     */
    private static int[] presentItemSlots(ItemStack[] source) {
        int size = 0;
        for (ItemStack stack : source) if (stack != null && stack.field_77994_a > 0) size++;
        int[] result = new int[size];
        int cursor = 0;
        for (int index = 0; index < source.length; index++) {
            if (source[index] != null && source[index].field_77994_a > 0) {
                result[cursor++] = index;
            }
        }
        return result;
    }

    /**
     * Fluid counterpart of presentItemSlots, using the same test as presentFluids.
     */
    private static int[] presentFluidSlots(FluidStack[] source) {
        int size = 0;
        for (FluidStack fluid : source) if (fluid != null && fluid.amount > 0) size++;
        int[] result = new int[size];
        int cursor = 0;
        for (int index = 0; index < source.length; index++) {
            if (source[index] != null && source[index].amount > 0) result[cursor++] = index;
        }
        return result;
    }

    /**
     * Copies each stack while keeping nulls and positions, so slot indices stay valid in the copy.
     */
    private static ItemStack[] copyItems(ItemStack[] source) {
        ItemStack[] result = new ItemStack[source.length];
        for (int index = 0; index < source.length; index++) {
            result[index] = source[index] == null ? null : source[index].func_77946_l();
        }
        return result;
    }

    private static FluidStack[] copyFluids(FluidStack[] source) {
        FluidStack[] result = new FluidStack[source.length];
        for (int index = 0; index < source.length; index++) {
            result[index] = source[index] == null ? null : source[index].copy();
        }
        return result;
    }
}
