// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * A processing pattern decoded from its item's tag: "in" and "out" are lists of generic stack tags
 * (an empty tag is an empty slot). Equal keys are merged in getInputs and getOutputs.
 */
public class AEProcessingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final GenericStack[] sparseInputs;
    private final GenericStack[] sparseOutputs;
    private final IInput[] inputs;
    private final GenericStack[] outputs;

    public AEProcessingPattern(AEItemKey definition) {
        this.definition = definition;
        CompoundTag tag = definition.getTag();
        if (tag == null) throw new IllegalArgumentException("pattern has no tag");
        sparseInputs = readSparse(tag.m_128437_("in", Tag.TAG_COMPOUND));
        sparseOutputs = readSparse(tag.m_128437_("out", Tag.TAG_COMPOUND));
        outputs = condense(sparseOutputs);
        if (outputs.length == 0) throw new IllegalArgumentException("processing pattern has no output");
        List<IInput> condensed = new ArrayList<>();
        for (GenericStack input : condense(sparseInputs)) condensed.add(new Input(input));
        if (condensed.isEmpty()) throw new IllegalArgumentException("processing pattern has no input");
        inputs = condensed.toArray(IInput[]::new);
    }

    private static GenericStack[] readSparse(ListTag list) {
        GenericStack[] stacks = new GenericStack[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            stacks[i] = entry.m_128456_() ? null : GenericStack.readTag(entry);
        }
        return stacks;
    }

    private static GenericStack[] condense(GenericStack[] sparse) {
        Map<AEKey, Long> merged = new LinkedHashMap<>();
        for (GenericStack stack : sparse) {
            if (stack != null && stack.amount() > 0) merged.merge(stack.what(), stack.amount(), Long::sum);
        }
        return merged.entrySet().stream().map(e -> new GenericStack(e.getKey(), e.getValue())).toArray(GenericStack[]::new);
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public GenericStack[] getOutputs() {
        return outputs.clone();
    }

    @Override
    public GenericStack getPrimaryOutput() {
        return outputs[0];
    }

    public GenericStack[] getSparseInputs() {
        return sparseInputs.clone();
    }

    public GenericStack[] getSparseOutputs() {
        return sparseOutputs.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    /** One merged input: exactly its key, in its amount. */
    private record Input(GenericStack template) implements IInput {
        /**
         * The whole merged amount goes into one template, and getMultiplier returns 1. AE2 instead
         * uses a template of amount 1 and puts the amount in the multiplier. The product is the
         * same, but code that reads either value alone gets different numbers.
         */
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {template};
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return input.equals(template.what());
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
