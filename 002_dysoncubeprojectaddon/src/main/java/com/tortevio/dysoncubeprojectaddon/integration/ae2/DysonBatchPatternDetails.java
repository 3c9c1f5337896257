/*
 * Describes a one-step AE2 pattern made from a set of item debits and one item output, with all
 * its data stored in the tag of a batch pattern item whose key serves as the definition. create
 * checks the amounts, sorts the inputs, writes them into the tag and wraps the resulting key.
 * decode reads them back from a definition key and returns null if any part is missing or
 * malformed. Each input becomes a BatchInput that accepts exactly one item key at its full amount.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A pattern whose definition item carries its own inputs and output in its tag. Equality and
 * hashing use that definition alone.
 */
public final class DysonBatchPatternDetails implements IPatternDetails {
    /**
     * Tag names shared by create and decode; renaming one makes existing definitions undecodable.
     */
    private static final String DATA_TAG = "DysonBatch", INPUTS_TAG = "Inputs", OUTPUT_TAG = "Output";

    private final AEItemKey definition;
    private final List<GenericStack> inputStacks;
    private final IInput[] inputs;
    private final GenericStack output;

    /**
     * Both factories pass validated positive item stacks; the list is copied, so the caller's list
     * can't alter the pattern afterwards.
     */
    private DysonBatchPatternDetails(AEItemKey definition, List<GenericStack> inputStacks, GenericStack output) {
        this.definition = definition;
        this.inputStacks = List.copyOf(inputStacks);
        this.inputs = inputStacks.stream().map(BatchInput::new).toArray(IInput[]::new);
        this.output = output;
    }

    public static DysonBatchPatternDetails create(KeyCounter debits, GenericStack output) {
        Objects.requireNonNull(debits, "debits");
        Objects.requireNonNull(output, "output");
        // Null, not an exception, signals a batch that can't form a pattern: a non-item or
        // non-positive output, or no debits at all.
        if (!(output.what() instanceof AEItemKey) || output.amount() <= 0L || debits.isEmpty()) return null;
        var inputStacks = new ArrayList<GenericStack>(debits.size());
        for (var entry : debits) {
            // One fluid or other non-item debit, or a non-positive amount, rejects the whole
            // batch.
            if (!(entry.getKey() instanceof AEItemKey) || entry.getLongValue() <= 0L) return null;
            inputStacks.add(new GenericStack(entry.getKey(), entry.getLongValue()));
        }
        // Sorting by id, with the key's string form breaking ties between variants of one item,
        // makes equal debit sets encode the same tag whatever order the counter iterated in, and
        // equality relies on that tag.
        inputStacks.sort((left, right) -> { int id = left.what().getId().compareTo(right.what().getId());
            return id != 0 ? id : left.what().toString().compareTo(right.what().toString()); });

        var encoded = new ItemStack(AE2Integration.DYSON_BATCH_PATTERN.get());
        var data = new CompoundTag();
        var inputs = new ListTag();
        for (var input : inputStacks) inputs.add(GenericStack.writeTag(input));
        data.put(INPUTS_TAG, inputs);
        data.put(OUTPUT_TAG, GenericStack.writeTag(output));
        var root = new CompoundTag();
        root.put(DATA_TAG, data);
        encoded.m_41751_(root);
        var key = AEItemKey.of(encoded);
        // A null key is passed on as a null pattern.
        return key == null ? null : new DysonBatchPatternDetails(key, inputStacks, output);
    }

    @Nullable
    public static DysonBatchPatternDetails decode(AEItemKey definition, Level level) {
        // A definition of any other item, or one lacking the batch compound, decodes to null.
        if (!definition.is(AE2Integration.DYSON_BATCH_PATTERN.get())) return null;
        var root = definition.getTag();
        if (root == null) return null;
        if (!root.contains(DATA_TAG, CompoundTag.TAG_COMPOUND)) return null;
        var data = root.getCompound(DATA_TAG);
        var encodedInputs = data.getList(INPUTS_TAG, CompoundTag.TAG_COMPOUND);
        var output = GenericStack.readTag(data.getCompound(OUTPUT_TAG));
        // The output and every input must read back as positive item stacks; a single bad input
        // rejects the whole definition instead of being dropped.
        if (output == null || !(output.what() instanceof AEItemKey) || output.amount() <= 0L || encodedInputs.isEmpty()) return null;
        var inputs = new ArrayList<GenericStack>(encodedInputs.size());
        for (int i = 0; i < encodedInputs.size(); i++) {
            var input = GenericStack.readTag(encodedInputs.getCompound(i));
            if (input == null || !(input.what() instanceof AEItemKey) || input.amount() <= 0L) return null;
            inputs.add(input);
        }
        return new DysonBatchPatternDetails(definition, inputs, output);
    }

    @Override public AEItemKey getDefinition() { return definition; }
    /**
     * A clone, so callers can't replace entries in the array the pattern keeps.
     */
    @Override public IInput[] getInputs() { return inputs.clone(); }
    @Override public GenericStack[] getOutputs() { return new GenericStack[] { output }; }
    public List<GenericStack> inputStacks() { return inputStacks; }
    public GenericStack output() { return output; }

    @Override public boolean equals(Object other) { return this == other || other instanceof DysonBatchPatternDetails details && definition.equals(details.definition); }
    @Override public int hashCode() { return definition.hashCode(); }

    private static final class BatchInput implements IInput {
        private final GenericStack stack;
        private final GenericStack[] possibleInputs;

        private BatchInput(GenericStack stack) {
            this.stack = stack;
            // Each input offers one unit of its key and getMultiplier supplies the count, so a
            // debit of 64 of an item reads as 1 unit times 64.
            this.possibleInputs = new GenericStack[] { new GenericStack(stack.what(), 1L) };
        }

        @Override public GenericStack[] getPossibleInputs() { return possibleInputs.clone(); }
        @Override public long getMultiplier() { return stack.amount(); }
        /**
         * Only the exact key is accepted, with no substitutes.
         */
        public boolean isValid(AEKey input, Level level) { return stack.what().equals(input); }
        /**
         * Null means nothing is left behind once the input is consumed.
         */
        @Override public AEKey getRemainingKey(AEKey template) { return null; }
    }
}
