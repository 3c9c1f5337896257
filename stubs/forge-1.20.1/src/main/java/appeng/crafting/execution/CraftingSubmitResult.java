// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.execution;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingSubmitResult;

/** Outcome of submitting a crafting plan to a CPU: a link on success, an error code otherwise. */
public record CraftingSubmitResult(ErrorCode errorCode, Object errorDetail, ICraftingLink link)
        implements ICraftingSubmitResult {
    public static final ICraftingSubmitResult INCOMPLETE_PLAN = simpleError(ErrorCode.INCOMPLETE_PLAN);
    public static final ICraftingSubmitResult NO_CPU_FOUND = simpleError(ErrorCode.NO_CPU_FOUND);
    public static final ICraftingSubmitResult CPU_BUSY = simpleError(ErrorCode.CPU_BUSY);
    public static final ICraftingSubmitResult CPU_OFFLINE = simpleError(ErrorCode.CPU_OFFLINE);
    public static final ICraftingSubmitResult CPU_TOO_SMALL = simpleError(ErrorCode.CPU_TOO_SMALL);

    public static ICraftingSubmitResult successful(ICraftingLink link) {
        return new CraftingSubmitResult(null, null, link);
    }

    public static ICraftingSubmitResult missingIngredient(Object missing) {
        return new CraftingSubmitResult(ErrorCode.MISSING_INGREDIENT, missing, null);
    }

    private static ICraftingSubmitResult simpleError(ErrorCode code) {
        return new CraftingSubmitResult(code, null, null);
    }

    @Override
    public boolean successful() {
        return errorCode == null;
    }

    /** Why a submission failed. */
    public enum ErrorCode {
        INCOMPLETE_PLAN, NO_CPU_FOUND, CPU_BUSY, CPU_OFFLINE, CPU_TOO_SMALL, MISSING_INGREDIENT
    }
}
