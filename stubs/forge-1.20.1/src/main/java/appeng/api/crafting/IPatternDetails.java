// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import net.minecraft.world.level.Level;

/** A decoded pattern: what it consumes and what it makes. */
public interface IPatternDetails {
    /** The encoded pattern item this was decoded from. */
    AEItemKey getDefinition();

    IInput[] getInputs();

    GenericStack[] getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs()[0];
    }

    /** One input slot: any of its possible stacks, times the multiplier. */
    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        /** What is left in the crafting grid after the given input was used, or null. */
        AEKey getRemainingKey(AEKey template);

        default boolean isValid(AEKey input, Level level) {
            for (GenericStack possible : getPossibleInputs()) {
                if (possible.what().equals(input)) return true;
            }
            return false;
        }
    }
}
