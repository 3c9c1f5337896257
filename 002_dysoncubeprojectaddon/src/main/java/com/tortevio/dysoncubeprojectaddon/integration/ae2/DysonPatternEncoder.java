/*
 * Builds the addon's dedicated pattern items from the encoding terminal's current slots and places
 * them in the terminal's output slot. encodeCurrent reads the mode and slots of a
 * DysonPatternEncodingLogic. In crafting mode it turns the 3x3 grid into a crafting input and
 * tries the logic's selected recipe before the recipe manager's own match. In processing mode it
 * needs one single-item input and one output, and it tries cooking recipes whose decoded outputs
 * equal that output. selectRecipe encodes a given recipe and loads the result back into the logic,
 * and commitEncoding writes an encoded stack into the output slot; all encoding and decoding goes
 * through DysonPatternCodec.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.parts.encoding.EncodingMode;
import appeng.util.ConfigInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

public final class DysonPatternEncoder {
    private DysonPatternEncoder() {}

    /**
     * Returns ItemStack.EMPTY when level or logic is null, when the slots fit neither supported
     * layout, or when no recipe yields a pattern.
     */
    public static ItemStack encodeCurrent(ServerLevel level, DysonPatternEncodingLogic logic, Item shape) {
        if (level == null || logic == null) return ItemStack.EMPTY;
        if (logic.getMode() == EncodingMode.CRAFTING) {
            ItemStack[] grid = new ItemStack[9];
            for (int i = 0; i < grid.length; i++) {
                GenericStack stack = logic.getEncodedInputInv().getStack(i);
                // Each grid slot must be empty or hold exactly one item; a fluid or a stack of two
                // rejects the whole encode rather than skipping that slot.
                if (stack != null && (!(stack.what() instanceof AEItemKey) || stack.amount() != 1)) return ItemStack.EMPTY;
                grid[i] = stack == null ? ItemStack.EMPTY : ((AEItemKey) stack.what()).toStack(1);
            }
            // Input slots after the ninth must be empty, because only the first nine are copied
            // into the 3x3 grid.
            for (int i = 9; i < logic.getEncodedInputInv().size(); i++) if (logic.getEncodedInputInv().getStack(i) != null) return ItemStack.EMPTY;
            // ofPositioned takes the nine stacks as a 3x3 grid, and input() gives the input that
            // recipe matching uses.
            CraftingInput input = CraftingInput.ofPositioned(3, 3, Arrays.asList(grid)).input();
            // The selected recipe wins when several recipes match the same grid, but only while it
            // is still a crafting recipe that matches; if it does not, or its encoding comes back
            // empty, the recipe manager's match is used instead.
            if (logic.selectedRecipe() != null) {
                var selected = level.getRecipeManager().byKey(logic.selectedRecipe()).orElse(null);
                if (selected != null && selected.value() instanceof CraftingRecipe recipe && recipe.matches(input, level)) {
                    ItemStack encoded = DysonPatternCodec.encodeCrafting(
                        level,
                        new RecipeHolder<>(selected.id(), recipe),
                        grid,
                        logic.isSubstitution(),
                        logic.isFluidSubstitution(),
                        shape);
                    if (!encoded.isEmpty()) return encoded;
                }
            }
            // When no crafting recipe matches, recipe is null and is passed on to the codec as is.
            RecipeHolder<CraftingRecipe> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .orElse(null);
            return DysonPatternCodec.encodeCrafting(
                level,
                recipe,
                grid,
                logic.isSubstitution(),
                logic.isFluidSubstitution(),
                shape);
        }
        // Any mode other than crafting or processing encodes nothing.
        if (logic.getMode() != EncodingMode.PROCESSING) return ItemStack.EMPTY;
        List<GenericStack> inputs = stacks(logic.getEncodedInputInv());
        List<GenericStack> outputs = stacks(logic.getEncodedOutputInv());
        // Needs exactly one filled input slot holding one item and exactly one filled output slot;
        // for example one ore in and one ingot out passes, while two ores or two outputs give
        // EMPTY.
        if (inputs.size() != 1 || outputs.size() != 1 || inputs.getFirst().amount() != 1
            || !(inputs.getFirst().what() instanceof AEItemKey input)) return ItemStack.EMPTY;
        // The selected recipe is tried first and is accepted only when its decoded outputs equal
        // the output slots.
        if (logic.selectedRecipe() != null) {
            ItemStack encoded = encodeMatchingCooking(
                level,
                logic.selectedRecipe(),
                input,
                outputs,
                shape);
            if (!encoded.isEmpty()) return encoded;
        }
        SingleRecipeInput recipeInput = new SingleRecipeInput(input.toStack(1));
        // The LinkedHashSet keeps smelting ahead of blasting and keeps one copy when both lookups
        // return the same id; removing the selected id stops the recipe that already failed above
        // from being tried again.
        LinkedHashSet<ResourceLocation> candidates = new LinkedHashSet<>();
        level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, recipeInput, level)
            .ifPresent(recipe -> candidates.add(recipe.id()));
        level.getRecipeManager().getRecipeFor(RecipeType.BLASTING, recipeInput, level)
            .ifPresent(recipe -> candidates.add(recipe.id()));
        candidates.remove(logic.selectedRecipe());
        for (ResourceLocation id : candidates) {
            ItemStack encoded = encodeMatchingCooking(level, id, input, outputs, shape);
            if (!encoded.isEmpty()) return encoded;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Encodes the recipe for one input item, decodes the result and returns it only when the
     * decoded output list equals the requested outputs, amounts included; an unknown id or any
     * mismatch gives EMPTY.
     */
    private static ItemStack encodeMatchingCooking(
            ServerLevel level,
            ResourceLocation id,
            AEItemKey input,
            List<GenericStack> outputs,
            Item shape) {
        var recipe = level.getRecipeManager().byKey(id).orElse(null);
        if (recipe == null) return ItemStack.EMPTY;
        ItemStack encoded = DysonPatternCodec.encodeCooking(level, recipe, input.toStack(1), shape);
        IPatternDetails decoded = DysonPatternCodec.decode(encoded, level);
        return decoded != null && decoded.getOutputs().equals(outputs) ? encoded : ItemStack.EMPTY;
    }

    /**
     * Inputs must be one to nine non-null stacks, each empty or of count one. Nine stacks with a
     * crafting recipe give a crafting pattern, and any single stack goes to encodeCooking. Other
     * counts encode nothing. The result counts only if the logic loads the pattern back.
     */
    public static boolean selectRecipe(
            ServerLevel level,
            DysonPatternEncodingLogic logic,
            ResourceLocation id,
            List<ItemStack> inputs,
            Item shape) {
        if (level == null || logic == null || id == null || inputs == null || inputs.isEmpty() || inputs.size() > 9
                || inputs.stream().anyMatch(stack -> stack == null || !stack.isEmpty() && stack.getCount() != 1)) return false;
        var recipe = level.getRecipeManager().byKey(id).orElse(null);
        if (recipe == null) return false;
        ItemStack encoded = ItemStack.EMPTY;
        // A recipe that is not a crafting recipe, or a list that is not nine long, falls through
        // to the single-stack branch.
        if (recipe.value() instanceof CraftingRecipe crafting && inputs.size() == 9) {
            encoded = DysonPatternCodec.encodeCrafting(
                level,
                new RecipeHolder<>(recipe.id(), crafting),
                inputs.toArray(ItemStack[]::new),
                logic.isSubstitution(),
                logic.isFluidSubstitution(),
                shape);
        } else if (inputs.size() == 1) {
            encoded = DysonPatternCodec.encodeCooking(level, recipe, inputs.getFirst(), shape);
        }
        return !encoded.isEmpty() && logic.loadDedicatedPattern(encoded);
    }

    /**
     * The encoded stack must be one item that decodes as a pattern. The output slot may be empty
     * or hold one blank pattern, one native AE2 pattern that still decodes, or one dedicated
     * pattern that decodes. The old item is overwritten, not handed back.
     */
    public static boolean commitEncoding(ServerLevel level, DysonPatternEncodingLogic logic, ItemStack encoded) {
        if (logic == null || encoded == null || encoded.getCount() != 1 ||
                DysonPatternCodec.decode(encoded, level) == null) return false;
        InternalInventory output = logic.getEncodedPatternInv();
        ItemStack existing = output.getStackInSlot(0);
        // An empty slot yields the air id, which matches none of the four pattern ids; the empty
        // case is handled on its own below.
        var existingId = BuiltInRegistries.ITEM.getKey(existing.getItem());
        boolean nativePattern = existingId.equals(AEItems.CRAFTING_PATTERN.id()) ||
            existingId.equals(AEItems.PROCESSING_PATTERN.id()) ||
            existingId.equals(AEItems.SMITHING_TABLE_PATTERN.id()) ||
            existingId.equals(AEItems.STONECUTTING_PATTERN.id());
        boolean reusable = !existing.isEmpty() && (
            AEItems.BLANK_PATTERN.is(existing) ||
            nativePattern && PatternDetailsHelper.decodePattern(existing, level) != null ||
            DysonPatternCodec.decode(existing, level) != null);
        if (!existing.isEmpty() && (!reusable || existing.getCount() != 1)) return false;
        if (existing.isEmpty()) {
            InternalInventory blank = logic.getBlankPatternInv();
            // The simulated extract checks that one blank can really be taken before the real
            // extract removes it, so nothing is consumed on failure.
            if (!AEItems.BLANK_PATTERN.is(blank.getStackInSlot(0)) || blank.extractItem(0, 1, true).getCount() != 1) return false;
            blank.extractItem(0, 1, false);
        }
        // A copy is stored so the caller's stack and the slot's stack stay separate objects.
        output.setItemDirect(0, encoded.copy());
        return true;
    }

    /**
     * Collects the filled slots in slot order and drops the gaps, so the list size is the number
     * of filled slots.
     */
    private static List<GenericStack> stacks(ConfigInventory inventory) {
        List<GenericStack> stacks = new ArrayList<>();
        for (int i = 0; i < inventory.size(); i++) {
            GenericStack stack = inventory.getStack(i);
            if (stack != null) stacks.add(stack);
        }
        return stacks;
    }
}
