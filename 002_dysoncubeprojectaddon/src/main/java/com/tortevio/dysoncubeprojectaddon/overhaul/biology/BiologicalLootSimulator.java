/*
 * Defines the drop and result records used for biological predictions and routes a prediction for
 * a target to BiologicalLootMatrices by its id.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class BiologicalLootSimulator {
    private BiologicalLootSimulator() {
    }

    public record PredictedDrop(ItemStack stack, BigNumber amountPerInput) {
        public PredictedDrop {
            // A null stack becomes the ItemStack constant f_41583_, and a null amount becomes
            // zero.
            stack = stack == null ? ItemStack.f_41583_ : stack.m_255036_(1);
            amountPerInput = amountPerInput == null
                    ? new BigNumber(0L)
                    : amountPerInput.deepCopy();
        }
    }

    public record Result(boolean supported, List<PredictedDrop> drops, String reason) {
        public static Result success(List<PredictedDrop> drops) {
            // success stores an unmodifiable copy of the list and an empty reason; failure stores
            // no drops and uses unknown for a null reason.
            return new Result(true, drops == null ? List.of() : List.copyOf(drops), "");
        }

        public static Result failure(String reason) {
            return new Result(false, List.of(), reason == null ? "unknown" : reason);
        }
    }

    /**
     * Predicts the drops of the target from its fixed loot matrix; every argument is required.
     */
    public static Result predict(ServerLevel level, BiologicalTarget target, BlockPos origin) {
        // level and origin are only checked for null; the prediction depends on target.id() alone.
        if (level == null || target == null || origin == null) {
            return Result.failure("missing_context");
        }
        return BiologicalLootMatrices.predict(target.id());
    }

    public static PredictedDrop selectDrop(List<PredictedDrop> drops, int index) {
        // Returns null for a null list or an index outside 0 to size minus 1 rather than throwing.
        return drops == null || index < 0 || index >= drops.size() ? null : drops.get(index);
    }
}
