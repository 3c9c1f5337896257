/*
 * Verifies an AE2 processing pattern against a named vanilla smelting or blasting recipe in the
 * live recipe manager. The pattern must encode exactly one input of amount 1 and one positive
 * output; an AEProcessingPattern rebuilt from the same definition must agree with the given
 * details; and the recipe, run on one input item, must produce exactly the declared output with no
 * leftovers. Success yields a VerifiedRecipe holding the level, manager, recipe object and the
 * pattern's facts. Its matchesCurrentRecipe repeats the verification and compares field by field,
 * so a recipe reload or a changed pattern makes the match fail.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/** Independently verifies a concrete encoded processing pattern against the live recipe manager. */
public final class CookingProcessingPatternAdmission {
    /**
     * Id reported by VerifiedRecipe.adapterId().
     */
    private static final ResourceLocation ADAPTER_ID =
            ResourceLocation.fromNamespaceAndPath("dysoncubeproject_addon", "vanilla_cooking");

    private CookingProcessingPatternAdmission() {}

    /**
     * The two recipe kinds accepted; the name also picks the binding string checked against the
     * pattern.
     */
    public enum RecipeKind { SMELTING, BLASTING }

    /**
     * Returns null on any failed check instead of throwing, so callers test only for null.
     */
    public static VerifiedRecipe verify(IPatternDetails details, ServerLevel level, ResourceLocation recipeId) {
        // Only AE2's own processing pattern class with a definition is accepted.
        if (details == null || details.getClass() != AEProcessingPattern.class
                || level == null || recipeId == null || details.getDefinition() == null) return null;
        AEItemKey definition = details.getDefinition();
        EncodedProcessingPattern encoded = definition.get(AEComponents.ENCODED_PROCESSING_PATTERN);
        if (encoded == null) return null;
        // Lists longer than the given capacity are rejected by singleStack.
        GenericStack declaredInput = singleStack(encoded.sparseInputs(), 81);
        GenericStack declaredOutput = singleStack(encoded.sparseOutputs(), 27);
        // Output is capped at Integer.MAX_VALUE so the later int casts here and in the machine
        // adapter stay exact.
        if (declaredInput == null || declaredOutput == null
                || !(declaredInput.what() instanceof AEItemKey input)
                || !(declaredOutput.what() instanceof AEItemKey output)
                || declaredInput.amount() != 1L
                || declaredOutput.amount() <= 0L
                || declaredOutput.amount() > Integer.MAX_VALUE
                || !BatchItemIdentity.isSupportedOutput(input)
                || !BatchItemIdentity.isSupportedOutput(output)) return null;

        // Rebuilding from the definition checks that it decodes; a constructor failure means an
        // unusable pattern.
        AEProcessingPattern processing;
        try {
            processing = new AEProcessingPattern(definition);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return null;
        }
        // The given details must show the same outputs as the rebuilt pattern, so a details object
        // that disagrees with its own definition fails.
        if (!details.getOutputs().equals(processing.getOutputs())) return null;
        IPatternDetails.IInput[] inputs = details.getInputs();
        // One input slot with multiplier 1, offering only the declared item at amount 1 and
        // leaving no remaining item.
        if (inputs == null || inputs.length != 1 || inputs[0] == null || inputs[0].getMultiplier() != 1L) return null;
        GenericStack[] choices = inputs[0].getPossibleInputs();
        if (choices == null || choices.length != 1 || choices[0] == null
                || !choices[0].equals(new GenericStack(input, 1L))
                || inputs[0].getRemainingKey(input) != null) return null;

        RecipeHolder<?> holder = level.getRecipeManager().byKey(recipeId).orElse(null);
        if (holder == null) return null;
        RecipeKind kind;
        // Both the exact class and the recipe type must match; subclasses and any other class or
        // type are refused.
        if (holder.value().getClass() == SmeltingRecipe.class
                && holder.value().getType() == RecipeType.SMELTING) {
            kind = RecipeKind.SMELTING;
        } else if (holder.value().getClass() == BlastingRecipe.class
                && holder.value().getType() == RecipeType.BLASTING) {
            kind = RecipeKind.BLASTING;
        } else {
            return null;
        }
        // The pattern's stored binding must name this recipe id and kind.
        if (!DysonPatternCodec.bindingMatches(definition, recipeId,
                kind == RecipeKind.SMELTING ? "smelting" : "blasting")) return null;
        AbstractCookingRecipe recipe = (AbstractCookingRecipe) holder.value();
        // Requires a single non-custom ingredient, finite non-negative experience and non-negative
        // cooking time.
        if (recipe.getIngredients().size() != 1 || recipe.getIngredients().getFirst().isCustom()
                || !Float.isFinite(recipe.getExperience()) || recipe.getExperience() < 0.0F
                || recipe.getCookingTime() < 0) return null;
        ItemStack inputStack = input.toStack(1);
        SingleRecipeInput recipeInput = new SingleRecipeInput(inputStack);
        // The recipe must accept a one-item stack of the input and leave no remainder items.
        if (!recipe.matches(recipeInput, level)
                || recipe.getRemainingItems(recipeInput).stream().anyMatch(stack -> !stack.isEmpty())) return null;
        ItemStack actualOutput = recipe.assemble(recipeInput, level.registryAccess());
        ItemStack declaredStack = output.toStack((int) declaredOutput.amount());
        // The assembled stack must be non-empty and equal both the declared stack and the recipe's
        // result item. Example: a pattern declaring 2 of an item passes only when assembly yields
        // exactly those 2.
        if (actualOutput.isEmpty() || !ItemStack.matches(actualOutput, declaredStack)
                || !ItemStack.matches(actualOutput, recipe.getResultItem(level.registryAccess()))) return null;

        // The pattern key is taken from the rebuilt pattern, not from the details passed in.
        return new VerifiedRecipe(level, level.getRecipeManager(), recipe, holder.id(), kind,
                processing.getDefinition(), input, declaredInput.amount(), output, declaredOutput.amount());
    }

    /**
     * Skips null slots and returns the one filled stack; returns null when the list is null, empty
     * or over capacity, when there is no filled stack or more than one, or when the amount is not
     * positive.
     */
    private static GenericStack singleStack(List<GenericStack> stacks, int capacity) {
        if (stacks == null || stacks.isEmpty() || stacks.size() > capacity) return null;
        GenericStack result = null;
        for (GenericStack stack : stacks) {
            if (stack == null) continue;
            if (result != null || stack.amount() <= 0L) return null;
            result = stack;
        }
        return result;
    }

    /**
     * Snapshot of one successful verification, tied to the level and recipe manager it was made
     * against.
     */
    public static final class VerifiedRecipe {
        private final ServerLevel level;
        private final RecipeManager manager;
        private final AbstractCookingRecipe recipe;
        private final ResourceLocation recipeId;
        private final RecipeKind kind;
        private final AEItemKey patternKey;
        private final AEItemKey input;
        private final long inputAmount;
        private final AEItemKey output;
        private final long outputAmount;
        /**
         * Experience and cooking time are copied when the snapshot is built, so a later change in
         * the recipe shows up as a mismatch.
         */
        private final float experiencePerOperation;
        private final int cookingTime;

        private VerifiedRecipe(ServerLevel level, RecipeManager manager, AbstractCookingRecipe recipe,
                               ResourceLocation recipeId, RecipeKind kind, AEItemKey patternKey,
                               AEItemKey input, long inputAmount,
                               AEItemKey output, long outputAmount) {
            this.level = level;
            this.manager = manager;
            this.recipe = recipe;
            this.recipeId = recipeId;
            this.kind = kind;
            this.patternKey = patternKey;
            this.input = input;
            this.inputAmount = inputAmount;
            this.output = output;
            this.outputAmount = outputAmount;
            experiencePerOperation = recipe.getExperience();
            cookingTime = recipe.getCookingTime();
        }

        public ResourceLocation recipeId() { return recipeId; }
        public RecipeKind kind() { return kind; }
        public AEItemKey patternKey() { return patternKey; }
        public AEItemKey input() { return input; }
        public long inputAmount() { return inputAmount; }
        public AEItemKey output() { return output; }
        public long outputAmount() { return outputAmount; }
        public ResourceLocation adapterId() { return ADAPTER_ID; }
        public float experiencePerOperation() { return experiencePerOperation; }
        public int cookingTime() { return cookingTime; }

        /**
         * Fails when the level or its recipe manager instance has changed, then re-runs verify and
         * requires the same recipe object and equal pattern, input, output, experience and cooking
         * time.
         */
        public boolean matchesCurrentRecipe(IPatternDetails details, ServerLevel liveLevel) {
            if (level != liveLevel || manager != liveLevel.getRecipeManager()) return false;
            VerifiedRecipe current = verify(details, liveLevel, recipeId);
            return current != null && recipe == current.recipe && kind == current.kind
                    && patternKey.equals(current.patternKey)
                    && input.equals(current.input) && inputAmount == current.inputAmount
                    && output.equals(current.output) && outputAmount == current.outputAmount
                    && Float.compare(experiencePerOperation, current.experiencePerOperation) == 0
                    && cookingTime == current.cookingTime;
        }
    }
}
