/*
 * Turns AE2 crafting patterns on a grid into WorkbenchRecipe descriptions for the workbench
 * planner, and builds the single-item keys both sides compare. load asks the crafting grid for
 * patterns that make an output and keeps the ones describe accepts for that same output. describe
 * decodes each pattern again, checks its advertised inputs and output against the decoded pattern
 * and the recipe's real crafted result, and builds an id from the recipe type, the output and the
 * sorted inputs. key and amounts pass every stack through safeItem, so patterns using tagged,
 * damageable or container-returning items are rejected.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;
import appeng.helpers.PatternHelper;
import appeng.util.item.AEItemStack;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchRecipe;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.item.crafting.ShapelessRecipes;
import net.minecraft.world.World;
import net.minecraftforge.oredict.ShapedOreRecipe;
import net.minecraftforge.oredict.ShapelessOreRecipe;

final class DysonWorkbenchPatterns {
    private DysonWorkbenchPatterns() {
    }

    /**
     * A candidate that describe rejects is skipped without failing the whole load, so the list may
     * be empty. A candidate is kept only when its single output key equals output.
     */
    static List<WorkbenchRecipe<IAEItemStack>> load(ICraftingGrid crafting, IAEItemStack output, World world) {
        List<WorkbenchRecipe<IAEItemStack>> recipes = new ArrayList<>();
        for (ICraftingPatternDetails details : crafting.getCraftingFor(output, null, 0, world)) {
            WorkbenchRecipe<IAEItemStack> recipe = describe(details, world);
            if (recipe != null && recipe.output().equals(output)) {
                recipes.add(recipe);
            }
        }

        return recipes;
    }

    /**
     * Returns null for any pattern it cannot fully verify. This includes patterns for which the
     * codec or the quantity helpers throw IllegalArgumentException or IllegalStateException. Only
     * a non-null result marks a pattern as usable.
     */
    static WorkbenchRecipe<IAEItemStack> describe(ICraftingPatternDetails details, World world) {
        if (details == null || !details.isCraftable() || details.getPattern() == null)
            return null;
        try {
            // Work on a copy of the pattern stack.
            ItemStack pattern = details.getPattern().func_77946_l();
            final ICraftingPatternDetails wrapped;
            // DysonPatternItem patterns go through DysonPatternCodec. A plain AE2 pattern is
            // rebuilt from the copied stack, so the checks below run on freshly decoded contents.
            if (pattern.func_77973_b() instanceof DysonPatternItem) {
                wrapped = DysonPatternCodec.decode(pattern, world);
            } else if (details.getClass() == PatternHelper.class) {
                // Only plain AE2 patterns are decoded again; subclasses and other wrappers are rejected.
                wrapped = new PatternHelper(pattern, world);
            } else {
                return null;
            }
            if (wrapped == null || !wrapped.isCraftable())
                return null;
            // The details must agree with the fresh decode: there must be exactly one output kind,
            // at the same amount. Further down, the inputs must also equal the totals of the grid
            // slots.
            Map<IAEItemStack, CraftingQuantity> advertisedInputs = amounts(details.getCondensedAEInputs());
            Map<IAEItemStack, CraftingQuantity> currentOutputs = amounts(wrapped.getCondensedAEOutputs());
            // amounts returns null for any non-item or out-of-range stack, so such patterns are
            // rejected here as well.
            if (advertisedInputs == null || currentOutputs == null || currentOutputs.size() != 1
                    || !currentOutputs.equals(amounts(details.getCondensedAEOutputs()))) {
                return null;
            }

            // A 3x3 crafting inventory backed by a ContainerNull is the grid the recipe is matched
            // and crafted against. A pattern with more slots than the grid holds is rejected.
            InventoryCrafting inputGrid = new InventoryCrafting(new ContainerNull(), 3, 3);
            IAEStack<?>[] slots = wrapped.getAEInputs();
            if (slots.length > inputGrid.func_70302_i_())
                return null;
            // Null slots stay empty in the grid, so slot positions keep the layout a shaped recipe
            // needs.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null)
                    continue;
                // Each grid slot must hold exactly one plain item without a container item.
                if (!(slots[i] instanceof IAEItemStack) || slots[i].getStackSize() != 1)
                    return null;
                ItemStack input = ((IAEItemStack) slots[i]).getItemStack();
                if (!safeItem(input) || input.func_77973_b().hasContainerItem(input))
                    return null;
                inputGrid.func_70299_a(i, input);
            }
            // Comparing condensed totals catches advertised inputs that disagree with the slots.
            // For example, two slots holding one item each must be advertised as 2 of that item.
            // An empty input map is rejected.
            if (advertisedInputs.isEmpty() || !advertisedInputs.equals(amounts(slots))) {
                return null;
            }

            // Only vanilla, Forge ore and compression recipes are accepted.
            IRecipe recipe = pattern.func_77973_b() instanceof DysonPatternItem
                    ? DysonPatternCodec.decodedRecipe(wrapped)
                    : DysonPatternCodec.findRecipe(inputGrid, world);
            if (recipe == null)
                return null;
            Class<?> recipeType = recipe.getClass();
            boolean compression = recipeType == CompressionRecipe.class;
            if (!compression &&
                    recipeType != ShapedRecipes.class && recipeType != ShapelessRecipes.class
                    && recipeType != ShapedOreRecipe.class && recipeType != ShapelessOreRecipe.class) {
                return null;
            }
            // There is exactly one entry here, because currentOutputs passed the size check above.
            Map.Entry<IAEItemStack, CraftingQuantity> output = currentOutputs.entrySet().iterator().next();
            // The crafted result must match the pattern's output at the advertised amount. For
            // non-compression recipes, the second sameStack call also requires func_77571_b to
            // match the crafted result.
            ItemStack decoded = recipe.func_77572_b(inputGrid);
            ItemStack expectedOutput = output.getKey().getItemStack();
            // The expected stack's size is set to the advertised output amount before the
            // comparison.
            expectedOutput.field_77994_a = (int) output.getValue().exactPositiveLong("pattern output");
            if (!DysonPatternCodec.sameStack(decoded, expectedOutput)
                    || !compression && !DysonPatternCodec.sameStack(recipe.func_77571_b(), decoded)) {
                return null;
            }

            // The id joins the recipe class, the output token and the "token=amount" input pairs,
            // sorted as strings, so map order does not change it. matchesReviewedRecipes compares
            // these ids later.
            String id = recipeType.getName() + "/" + DysonWorkbenchItem.token(output.getKey()) + "/"
                    + advertisedInputs.entrySet().stream()
                            .map(entry -> DysonWorkbenchItem.token(entry.getKey()) + "=" + entry.getValue())
                            .sorted().collect(Collectors.joining(","));
            return new WorkbenchRecipe<>(id, output.getKey(), output.getValue(), advertisedInputs, true);
        } catch (IllegalArgumentException | IllegalStateException invalidPattern) {
            return null;
        }
    }

    /**
     * Returns a size-1 AE key, or null when safeItem rejects the stack or AE2 creates no key.
     * DysonPatternCodec.one is applied to the stack first.
     */
    static IAEItemStack key(ItemStack stack) {
        if (!safeItem(stack))
            return null;
        IAEItemStack key = AEItemStack.create(DysonPatternCodec.one(stack));
        return key == null ? null : key.setStackSize(1);
    }

    /**
     * Condenses stacks into per-key totals in first-seen order, and duplicates are summed. For
     * example, two stacks of 3 of one item give 6. Null entries are skipped, so an all-null array
     * gives an empty map. A non-item stack, a zero, negative or over-int size, or an item that key
     * rejects makes the whole result null.
     */
    private static Map<IAEItemStack, CraftingQuantity> amounts(IAEStack<?>[] stacks) {
        Map<IAEItemStack, CraftingQuantity> amounts = new LinkedHashMap<>();
        for (IAEStack<?> stack : stacks) {
            if (stack == null)
                continue;
            // Stack sizes must be positive and fit in an int.
            if (!(stack instanceof IAEItemStack) || stack.getStackSize() <= 0
                    || stack.getStackSize() > Integer.MAX_VALUE) {
                return null;
            }
            IAEItemStack key = key(((IAEItemStack) stack).getItemStack());
            if (key == null)
                return null;
            amounts.merge(key, CraftingQuantity.of(stack.getStackSize()), CraftingQuantity::add);
        }
        return amounts;
    }

    /**
     * Rejects a null stack, a stack with a null item, a stack for which func_77645_m is true, and
     * items that have a container item.
     */
    private static boolean safeItem(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null || stack.func_77973_b().func_77645_m()
                || stack.func_77973_b().hasContainerItem(stack)) {
            return false;
        }
        // Stacks without a tag pass. A tagged stack passes only as a CompressedItem with a
        // readable level and exactly one tag key, CompressionLevel, of the checked type.
        if (!stack.func_77942_o())
            return true;
        // The only accepted NBT is a compressed item's single compression level tag.
        return stack.func_77973_b() instanceof CompressedItem
                && CompressedItem.level(stack) != null
                && stack.func_77978_p().func_150296_c().size() == 1
                && stack.func_77978_p().func_150297_b("CompressionLevel", 7);
    }
}
