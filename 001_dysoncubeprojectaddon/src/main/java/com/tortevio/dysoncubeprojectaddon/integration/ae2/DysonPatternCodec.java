/*
 * Turns Dyson pattern items into tagged ItemStacks and reads them back as AE2
 * ICraftingPatternDetails. The three encoders check their input and then write a tag holding the
 * SCHEMA marker, a "crafting" flag, and either a TARGET compound or "in"/"out" stack lists. decode
 * reads that tag again and rebuilds a 3x3 InventoryCrafting through grid. It looks up the current
 * recipe with findRecipe and accepts the pattern only if that recipe still yields the stored
 * output. Every mismatch, and any RuntimeException, gives null. Details keeps the decoded inputs,
 * output and recipe, and checks them again when AE2 validates a slot or asks for output.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.container.ContainerNull;
import appeng.helpers.PatternHelper;
import appeng.util.item.AEItemStack;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingRecipeResolver;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.math.BigInteger;
import java.util.Objects;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

final class DysonPatternCodec {

    /**
     * validSchema needs 1 stored under this key plus a "crafting" entry, so decode and
     * displayOutput reject tags lacking either.
     */
    private static final String SCHEMA = "DysonPatternVersion";
    private static final String TARGET = "DysonCompressionTarget";
    /**
     * Size of the 3x3 grid built by grid: crafting patterns store exactly this many "in" entries,
     * cooking patterns store one.
     */
    private static final int GRID_SIZE = 9;

    private DysonPatternCodec() {}

    /**
     * Returns null unless the item is the compression variant and target is a CompressedItem with
     * a level. Only a count-1 copy made by one is stored, so a 64-stack and a single item encode
     * the same; compressionTarget relies on that count.
     */
    static ItemStack encodeCompression(final DysonPatternItem item, final ItemStack target) {
        if (!item.isCompression() || !isCompressionTarget(target)) return null;
        final ItemStack pattern = new ItemStack(item);
        final NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a(SCHEMA, 1);
        tag.func_74757_a("crafting", true);
        tag.func_74782_a(TARGET, one(target).func_77955_b(new NBTTagCompound()));
        pattern.func_77982_d(tag);
        return pattern;
    }

    static ItemStack compressionTarget(final ItemStack pattern) {
        final NBTTagCompound tag = pattern.func_77978_p();
        // Type 10 is the NBT compound tag id, the form encodeCompression writes for TARGET.
        if (!validSchema(tag) || !tag.func_74767_n("crafting")
                || !tag.func_150297_b(TARGET, 10)) return null;
        final ItemStack target = ItemStack.func_77949_a(tag.func_74775_l(TARGET));
        // A count other than 1 cannot come from encodeCompression, so such a tag is refused.
        return isCompressionTarget(target) && target.field_77994_a == 1 ? target : null;
    }

    static boolean isCompressionTarget(final ItemStack target) {
        return target != null && target.field_77994_a > 0 && target.func_77973_b() instanceof CompressedItem
                && CompressedItem.level(target) != null;
    }

    /**
     * Each non-null cell must have field_77994_a exactly 1, and null cells stay empty. A grid
     * whose first matching recipe is DysonCompressionPatternRecipe is refused. The output comes
     * from running the found recipe on the grid.
     */
    static ItemStack encodeCrafting(final DysonPatternItem item, final ItemStack[] grid,
                                    final boolean substitute, final World world) {
        if (item.isCompression() || grid.length != GRID_SIZE) return null;
        for (final ItemStack input : grid) {
            if (input != null && input.field_77994_a != 1) return null;
        }
        final InventoryCrafting craftingGrid = grid(grid);
        final IRecipe recipe = findRecipe(craftingGrid, world);
        if (recipe == null || recipe instanceof DysonCompressionPatternRecipe) return null;
        return encode(item, grid, recipe.func_77572_b(craftingGrid), true, substitute);
    }

    /**
     * Accepts only a count-1 input whose furnace or blasting result equals output, count included.
     * It is stored as a one-cell grid with both flags false.
     */
    static ItemStack encodeCooking(final DysonPatternItem item, final ItemStack input,
                                   final ItemStack output) {
        if (item.isCompression() || input == null || input.field_77994_a != 1
                || !matchesCookingResult(input, output)) {
            return null;
        }
        final ItemStack[] grid = {input};
        return encode(item, grid, output, false, false);
    }

    private static ItemStack encode(final DysonPatternItem item, final ItemStack[] grid,
                                    final ItemStack output, final boolean crafting, final boolean substitute) {
        // The output count must lie in 1..127, so a recipe producing 128 items is refused.
        if (output == null || output.field_77994_a <= 0 || output.field_77994_a > Byte.MAX_VALUE) return null;
        final NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a(SCHEMA, 1);
        tag.func_74757_a("crafting", crafting);
        tag.func_74757_a("substitute", substitute);
        final NBTTagList in = new NBTTagList();
        final NBTTagList out = new NBTTagList();
        for (final ItemStack input : grid) {
            // Empty cells are stored as empty compounds so list positions keep matching grid
            // slots; decode skips them by index.
            in.func_74742_a(input == null ? new NBTTagCompound()
                    : input.func_77955_b(new NBTTagCompound()));
        }
        out.func_74742_a(output.func_77955_b(new NBTTagCompound()));
        tag.func_74782_a("in", in);
        tag.func_74782_a("out", out);
        final ItemStack pattern = new ItemStack(item);
        pattern.func_77982_d(tag);
        return pattern;
    }

    /**
     * Returns null for null, empty or non-Dyson stacks and for any tag that fails the checks
     * below. Compression and ordinary patterns take separate branches.
     */
    static ICraftingPatternDetails decode(final ItemStack pattern, final World world) {
        if (pattern == null || pattern.field_77994_a <= 0 || !(pattern.func_77973_b() instanceof DysonPatternItem)) {
            return null;
        }
        final DysonPatternItem item = (DysonPatternItem) pattern.func_77973_b();
        final NBTTagCompound tag = pattern.func_77978_p();
        if (!validSchema(tag)) return null;
        try {
            if (item.isCompression()) {
                final ItemStack target = compressionTarget(pattern);
                if (target == null) return null;
                final ItemStack[] grid = new ItemStack[GRID_SIZE];
                // All nine cells hold the target, so only a CompressionRecipe taking nine
                // identical items passes. Example: a level-3 target must yield exactly the level-4
                // stack from withLevel.
                for (int i = 0; i < grid.length; i++) grid[i] = target.func_77946_l();
                final InventoryCrafting craftingGrid = grid(grid);
                final IRecipe recipe = findRecipe(craftingGrid, world);
                if (!(recipe instanceof CompressionRecipe)) return null;
                final ItemStack output = recipe.func_77572_b(craftingGrid);
                if (!sameStack(output, CompressedItem.withLevel(target,
                        CompressedItem.level(target).add(BigInteger.ONE)))) return null;
                // Compression patterns keep their recipe but never allow substitutions.
                return new Details(pattern, grid, output, recipe, false);
            }
            final boolean crafting = tag.func_74767_n("crafting");
            final NBTTagList in = tag.func_150295_c("in", 10);
            final NBTTagList out = tag.func_150295_c("out", 10);
            final ItemStack output = displayOutput(pattern);
            // Crafting needs 9 "in" entries and cooking needs 1. Both need exactly one "out" entry
            // that displayOutput can parse.
            if (in.func_74745_c() != (crafting ? GRID_SIZE : 1) || out.func_74745_c() != 1 || output == null)
                return null;
            final ItemStack[] grid = new ItemStack[in.func_74745_c()];
            for (int i = 0; i < grid.length; i++) {
                final NBTTagCompound stackTag = in.func_150305_b(i);
                // Only crafting patterns may leave a cell empty. A cooking pattern's single entry
                // must parse to a count-1 stack.
                if (crafting && stackTag.func_82582_d()) continue;
                final ItemStack input = ItemStack.func_77949_a(stackTag);
                if (input == null || input.field_77994_a != 1) return null;
                grid[i] = input;
            }
            if (!crafting) {
                // Cooking Details carry a null recipe, so isCraftable is false and
                // isValidItemForSlot and getOutput refuse everything.
                return matchesCookingResult(grid[0], output)
                        ? new Details(pattern, grid, output, null, false) : null;
            }
            final InventoryCrafting craftingGrid = grid(grid);
            final IRecipe recipe = findRecipe(craftingGrid, world);
            // The recipe is looked up again from the stored grid, so a pattern stops decoding once
            // no registered recipe yields the same output with the same count.
            if (recipe == null || recipe instanceof DysonCompressionPatternRecipe
                    || !sameStack(recipe.func_77572_b(craftingGrid), output)) return null;
            return new Details(pattern, grid, output, recipe, tag.func_74767_n("substitute"));
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Precondition: the stack's item must be a DysonPatternItem, since it is cast without a check.
     * A compression output is computed as the target at level plus one, not read from the tag.
     */
    static ItemStack displayOutput(final ItemStack pattern) {
        final NBTTagCompound tag = pattern.func_77978_p();
        if (!validSchema(tag)) return null;
        if (((DysonPatternItem) pattern.func_77973_b()).isCompression()) {
            final ItemStack target = compressionTarget(pattern);
            return target == null ? null
                    : CompressedItem.withLevel(target, CompressedItem.level(target).add(BigInteger.ONE));
        }
        final NBTTagList out = tag.func_150295_c("out", 10);
        if (out.func_74745_c() != 1) return null;
        final ItemStack output = ItemStack.func_77949_a(out.func_150305_b(0));
        return output == null || output.field_77994_a <= 0 ? null : output;
    }

    private static boolean validSchema(final NBTTagCompound tag) {
        // Type 1 is the NBT byte tag id, the form in which the encoders store the boolean
        // "crafting".
        return tag != null && tag.func_74762_e(SCHEMA) == 1 && tag.func_150297_b("crafting", 1);
    }

    /**
     * Scans the recipe list in order and returns the first match, or null when none matches the
     * grid.
     */
    static IRecipe findRecipe(final InventoryCrafting grid, final World world) {
        for (final Object raw : CraftingManager.func_77594_a().func_77592_b()) {
            final IRecipe recipe = (IRecipe) raw;
            if (recipe.func_77569_a(grid, world)) return recipe;
        }
        return null;
    }

    /**
     * Null for details built elsewhere. Cooking patterns also give null, since their Details hold
     * no recipe.
     */
    static IRecipe decodedRecipe(final ICraftingPatternDetails details) {
        return details instanceof Details ? ((Details) details).recipe : null;
    }

    /**
     * Either the furnace result or the blasting result must equal output, count included.
     */
    private static boolean matchesCookingResult(final ItemStack input, final ItemStack output) {
        return input != null && output != null && (sameStack(FurnaceRecipes.func_77602_a().func_151395_a(input), output)
                || sameStack(OreProcessingRecipeResolver.blastingResult(input), output));
    }

    /**
     * Backed by a ContainerNull, so it is used only for recipe matching. Entry i goes into slot i
     * as a count-1 copy, so a one-entry cooking grid fills only slot 0.
     */
    static InventoryCrafting grid(final ItemStack[] input) {
        final InventoryCrafting grid = new InventoryCrafting(new ContainerNull(), 3, 3);
        for (int i = 0; i < input.length; i++) {
            if (input[i] != null) grid.func_70299_a(i, one(input[i]));
        }
        return grid;
    }

    /**
     * Used wherever a stack must count as one item, such as grid cells, stored targets and the
     * normalized pattern.
     */
    static ItemStack one(final ItemStack stack) {
        final ItemStack one = stack.func_77946_l();
        one.field_77994_a = 1;
        return one;
    }

    private static boolean sameItem(final ItemStack left, final ItemStack right) {
        // Two nulls count as equal and a single null does not. field_77994_a is ignored here.
        if (left == null || right == null) return left == right;
        return left.func_77969_a(right) && ItemStack.func_77970_a(left, right);
    }

    /**
     * Unlike sameItem, a null on either side never matches.
     */
    static boolean sameStack(final ItemStack left, final ItemStack right) {
        // Stack size must match as well as item, damage and NBT.
        return left != null && right != null && left.field_77994_a == right.field_77994_a
                && sameItem(left, right);
    }

    /**
     * Pattern details handed to AE2. Equality and hashing follow the normalized pattern stack.
     */
    private static final class Details implements ICraftingPatternDetails {

        private final ItemStack pattern;
        /**
         * Mixes Item.func_150891_b, func_77960_j and the tag hash with factor 31. It is taken from
         * the count-1 copy, so hashing agrees with equals.
         */
        private final int identityHash;
        private final ItemStack[] inputs;
        private final ItemStack output;
        private final IRecipe recipe;
        private final boolean substitutions;
        /**
         * The only mutable field, changed solely through setPriority.
         */
        private int priority;

        private Details(final ItemStack pattern, final ItemStack[] inputs,
                        final ItemStack output, final IRecipe recipe, final boolean substitutions) {
            this.pattern = one(pattern);
            this.identityHash = 31 * (31 * Item.func_150891_b(this.pattern.func_77973_b())
                    + this.pattern.func_77960_j()) + Objects.hashCode(this.pattern.func_77978_p());
            // The array is kept as given, without copying; getInputs hands out copies of its
            // stacks.
            this.inputs = inputs;
            this.output = output.func_77946_l();
            this.recipe = recipe;
            this.substitutions = substitutions;
        }

        @Override
        public ItemStack getPattern() {
            return this.pattern.func_77946_l();
        }

        @Override
        public boolean isCraftable() {
            return this.recipe != null;
        }

        public boolean canSubstitute() {
            return this.substitutions;
        }

        public boolean canBeSubstitute() {
            return false;
        }

        public int getPriority() {
            return this.priority;
        }

        public void setPriority(final int priority) {
            this.priority = priority;
        }

        /**
         * An exact sameItem match passes first. Otherwise a candidate is accepted only with
         * substitutions on, a non-empty slot and a non-null stack, and only if the recipe still
         * matches and gives an identical output with the candidate placed there.
         */
        public boolean isValidItemForSlot(final int slot, final ItemStack stack, final World world) {
            if (this.recipe == null || slot < 0 || slot >= this.inputs.length
                    || stack != null && stack.field_77994_a <= 0) {
                return false;
            }
            if (sameItem(this.inputs[slot], stack)) return true;
            // An empty expected slot accepts only null, through sameItem above.
            if (!this.substitutions || this.inputs[slot] == null || stack == null) {
                return false;
            }
            final InventoryCrafting grid = grid(this.inputs);
            grid.func_70299_a(slot, one(stack));
            return this.recipe.func_77569_a(grid, world) && sameStack(this.output, this.recipe.func_77572_b(grid));
        }

        /**
         * The grid size must equal the stored input count, 9 for crafting. Any empty or mismatched
         * slot not covered by substitution gives null, and a copy of the output is returned.
         */
        public ItemStack getOutput(final InventoryCrafting grid, final World world) {
            if (this.recipe == null || grid.func_70302_i_() != this.inputs.length) return null;
            for (int i = 0; i < this.inputs.length; i++) {
                final ItemStack actual = grid.func_70301_a(i);
                if (actual != null && actual.field_77994_a <= 0) return null;
                // With substitutions, a filled expected slot holding any item skips the item check
                // and leaves it to the recipe check below. Otherwise sameItem must hold, so empty
                // slots must stay empty.
                if (!(this.substitutions && this.inputs[i] != null && actual != null)
                        && !sameItem(this.inputs[i], actual)) return null;
            }
            // A recipe removed from the registered list after decoding makes this pattern yield
            // nothing.
            return CraftingManager.func_77594_a().func_77592_b().contains(this.recipe)
                    && this.recipe.func_77569_a(grid, world)
                    && sameStack(this.output, this.recipe.func_77572_b(grid)) ? this.output.func_77946_l() : null;
        }

        /**
         * One entry per grid cell with nulls kept, so positions line up with recipe slots.
         */
        public IAEItemStack[] getInputs() {
            final IAEItemStack[] result = new IAEItemStack[this.inputs.length];
            for (int i = 0; i < this.inputs.length; i++) {
                if (this.inputs[i] != null) result[i] = AEItemStack.create(this.inputs[i].func_77946_l());
            }
            return result;
        }

        public IAEItemStack[] getCondensedInputs() {
            return PatternHelper.convertToCondensedList(getInputs());
        }

        public IAEItemStack[] getOutputs() {
            return new IAEItemStack[] {AEItemStack.create(this.output.func_77946_l())};
        }

        /**
         * There is only one output, so condensing changes nothing.
         */
        public IAEItemStack[] getCondensedOutputs() {
            return getOutputs();
        }

        @Override
        public int hashCode() {
            return this.identityHash;
        }

        @Override
        public boolean equals(final Object obj) {
            // Compares normalized pattern stacks through sameItem, so the decoded contents play no
            // part.
            return obj instanceof Details && sameItem(this.pattern, ((Details) obj).pattern);
        }
    }
}
