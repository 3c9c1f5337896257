// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.pattern;

import java.util.List;

import appeng.api.stacks.GenericStack;

/** Newer-version (1.21 data component) form of an encoded processing pattern, read by the newer classes. */
public record EncodedProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
}
