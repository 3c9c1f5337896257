/*
 * Prices a crafting request of a given number of operations for an AE2 processing pattern on one
 * hub machine. quote() checks the pattern's shape, finds its single input item, asks the machine
 * for a preview cooking batch, and cross-checks that preview against
 * CookingProcessingPatternAdmission's verified recipe and the live recipe manager. The returned
 * Quote computes output, energy, shortages and limit flags once from that preview.
 * isReadyAndCurrent re-checks the live machine and recipe, and reserveParallel reserves capacity
 * on the machine only after that check passes.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.ids.AEComponents;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CookingProcessingMachineAdapter {
    private CookingProcessingMachineAdapter() {}

    public static Quote quote(OreProcessingHubBlockEntity machine, Player player,
                              IPatternDetails pattern, CraftingQuantity operations) {
        // The exact class test rejects subclasses of AEProcessingPattern; operations must be a
        // nonzero whole number.
        if (machine == null
                || !(machine.getLevel() instanceof ServerLevel level)
                || pattern == null || pattern.getClass() != AEProcessingPattern.class
                || operations == null || operations.isZero() || !operations.isWholeNumber()) return null;
        AEItemKey encoded = pattern.getDefinition();
        if (encoded == null) return null;
        EncodedProcessingPattern processing = encoded.get(AEComponents.ENCODED_PROCESSING_PATTERN);
        if (processing == null) return null;

        AEItemKey input = null;
        // Null entries are empty slots. Exactly one filled slot is allowed, holding 1 of a
        // supported item key; a second filled slot returns null.
        for (GenericStack stack : processing.sparseInputs()) {
            if (stack == null) continue;
            if (input != null || stack.amount() != 1L
                    || !(stack.what() instanceof AEItemKey key)
                    || !BatchItemIdentity.isSupportedOutput(key)) return null;
            input = key;
        }
        if (input == null) return null;

        // A pattern without a binding is previewed with a null recipe id, leaving the choice to
        // the machine.
        DysonPatternCodec.Binding binding = DysonPatternCodec.binding(encoded.toStack());
        OreProcessingHubBlockEntity.CookingBatchState state = machine.previewCookingBatch(
                player, input.getItem(), binding == null ? null : binding.recipeId());
        if (state == null) return null;
        CookingProcessingPatternAdmission.VerifiedRecipe recipe =
                CookingProcessingPatternAdmission.verify(pattern, level, state.recipe().id());
        // Rejects when verification fails, when the verified input differs from the pattern's,
        // when the recipe id no longer maps to the very recipe object the machine previewed (a
        // missing id also rejects), or when the machine's output stack differs from the declared
        // output. The int cast holds because verify refuses outputs above Integer.MAX_VALUE.
        if (recipe == null || !recipe.input().equals(input)
                || level.getRecipeManager().byKey(state.recipe().id())
                .map(current -> current.value() != state.recipe().value()).orElse(true)
                || !ItemStack.matches(state.output(), recipe.output().toStack((int) recipe.outputAmount()))) {
            return null;
        }
        return new Quote(machine, level, state, recipe, operations);
    }

    /**
     * Immutable result of quote(); every derived value is fixed at construction from one preview
     * state.
     */
    public static final class Quote {
        private final OreProcessingHubBlockEntity machine;
        private final ServerLevel level;
        private final OreProcessingHubBlockEntity.CookingBatchState state;
        private final CookingProcessingPatternAdmission.VerifiedRecipe recipe;
        private final CraftingQuantity operations;
        private final CraftingQuantity outputAmount;
        private final CraftingQuantity energyRequiredFe;
        private final CraftingQuantity missingInput;
        private final CraftingQuantity missingEnergyFe;
        private final boolean quotaExceeded;
        private final boolean parallelExceeded;

        private Quote(OreProcessingHubBlockEntity machine, ServerLevel level,
                      OreProcessingHubBlockEntity.CookingBatchState state,
                      CookingProcessingPatternAdmission.VerifiedRecipe recipe,
                      CraftingQuantity operations) {
            this.machine = machine;
            this.level = level;
            this.state = state;
            this.recipe = recipe;
            this.operations = operations;
            // Total output comes from the preview's terms for the operation count and the
            // per-operation output amount.
            outputAmount = CraftingQuantity.from(state.terms().outputAmount(
                    operations.toFluxValue(), (int) recipe.outputAmount()));
            energyRequiredFe = CraftingQuantity.from(state.terms().energyCost(operations.toFluxValue()));
            // Example: 10 operations with 7 inputs available gives missingInput 3; with 12
            // available it is zero.
            missingInput = missing(operations, CraftingQuantity.from(state.available()));
            missingEnergyFe = missing(energyRequiredFe, CraftingQuantity.from(state.energy()));
            // Quota is reported only when input is not short, so a shortage shows as missing input
            // instead.
            quotaExceeded = missingInput.isZero()
                    && operations.compareTo(CraftingQuantity.from(state.permitted())) > 0;
            // Set when operations exceed the parallel capacity the preview reports.
            parallelExceeded = operations.compareTo(CraftingQuantity.from(state.parallelAvailable())) > 0;
        }

        public CookingProcessingPatternAdmission.VerifiedRecipe recipe() { return recipe; }
        public CraftingQuantity inputAmount() { return operations; }
        public CraftingQuantity outputAmount() { return outputAmount; }
        public CraftingQuantity energyRequiredFe() { return energyRequiredFe; }
        public CraftingQuantity missingInput() { return missingInput; }
        public CraftingQuantity missingEnergyFe() { return missingEnergyFe; }
        public OreProcessingHubBlockEntity machine() { return machine; }
        public OreProcessingHubBlockEntity.CookingBatchState state() { return state; }
        public boolean quotaExceeded() { return quotaExceeded; }
        public boolean parallelExceeded() { return parallelExceeded; }
        /**
         * Ready only with no input or energy shortage and neither limit exceeded.
         */
        public boolean isReady() {
            return missingInput.isZero() && missingEnergyFe.isZero()
                    && !quotaExceeded && !parallelExceeded;
        }

        /**
         * Requires the same machine instance, still in the quoted level, a recipe that re-verifies
         * against the live recipe manager, and a fresh preview that matches the stored state.
         */
        public boolean isReadyAndCurrent(OreProcessingHubBlockEntity expectedMachine, Player player,
                                         IPatternDetails pattern) {
            if (this.machine != expectedMachine || machine.getLevel() != level
                    || !isReady() || !recipe.matchesCurrentRecipe(pattern, level)) return false;
            return state.matches(machine.previewCookingBatch(player, recipe.input().getItem(), recipe.recipeId()));
        }

        /**
         * Returns the machine's reservation id, or null when the quote is stale or not ready.
         */
        public UUID reserveParallel(OreProcessingHubBlockEntity expectedMachine, Player player,
                                    IPatternDetails pattern) {
            return isReadyAndCurrent(expectedMachine, player, pattern)
                    ? machine.reserveCookingParallel(player, recipe.input().getItem(),
                    recipe.recipeId(), operations.toFluxValue()) : null;
        }

        /**
         * Shortfall, floored at zero.
         */
        private static CraftingQuantity missing(CraftingQuantity required, CraftingQuantity available) {
            return required.compareTo(available) > 0 ? required.subtract(available) : CraftingQuantity.zero();
        }
    }
}
