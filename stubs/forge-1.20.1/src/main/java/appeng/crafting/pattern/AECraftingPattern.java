// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.pattern;

import java.util.ArrayList;
import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.AutoCraftingMenu;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/**
 * A crafting-table pattern decoded from its item's tag: "in" (nine item tags, empty tag = empty
 * slot), "out" (the result), "recipe" (the recipe id), "substitute", "substituteFluids". Decoding
 * fails with IllegalStateException when the recipe is gone or no longer matches the grid.
 */
public class AECraftingPattern implements IPatternDetails {
    public static final int CRAFTING_GRID_SLOTS = 9;

    private final AEItemKey definition;
    private final CraftingRecipe recipe;
    private final boolean canSubstitute;
    private final boolean canSubstituteFluids;
    private final GenericStack[] sparseInputs = new GenericStack[CRAFTING_GRID_SLOTS];
    private final GenericStack output;
    private final IInput[] inputs;

    public AECraftingPattern(AEItemKey definition, Level level) {
        this.definition = definition;
        CompoundTag tag = definition.getTag();
        if (tag == null) throw new IllegalArgumentException("pattern has no tag");
        ListTag in = tag.m_128437_("in", Tag.TAG_COMPOUND);
        ItemStack out = ItemStack.m_41712_(tag.m_128469_("out"));
        if (in.size() != CRAFTING_GRID_SLOTS || out.m_41619_()) throw new IllegalArgumentException("malformed crafting pattern");
        canSubstitute = tag.m_128471_("substitute");
        canSubstituteFluids = tag.m_128471_("substituteFluids");
        ResourceLocation recipeId = ResourceLocation.m_135820_(tag.m_128461_("recipe"));
        Recipe<?> found = recipeId == null ? null : level.m_7465_().m_44043_(recipeId).orElse(null);
        if (!(found instanceof CraftingRecipe craftingRecipe)) throw new IllegalStateException("recipe " + recipeId + " is not a crafting recipe");
        this.recipe = craftingRecipe;

        TransientCraftingContainer grid = new TransientCraftingContainer(new AutoCraftingMenu(), 3, 3);
        List<IInput> condensed = new ArrayList<>();
        for (int slot = 0; slot < CRAFTING_GRID_SLOTS; slot++) {
            ItemStack stack = ItemStack.m_41712_(in.m_128728_(slot));
            if (stack.m_41619_()) continue;
            sparseInputs[slot] = new GenericStack(AEItemKey.of(stack), stack.m_41613_());
            grid.m_6836_(slot, stack.m_41777_());
            condensed.add(new Input(sparseInputs[slot]));
        }
        if (!recipe.m_5818_(grid, level)) throw new IllegalStateException("recipe " + recipeId + " does not match the pattern grid");
        ItemStack result = recipe.m_5874_(grid, level.m_9598_());
        if (!ItemStack.m_150942_(result, out)) throw new IllegalStateException("recipe " + recipeId + " makes another output");
        this.output = new GenericStack(AEItemKey.of(out), out.m_41613_());
        this.inputs = condensed.toArray(IInput[]::new);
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
        return new GenericStack[] {output};
    }

    @Override
    public GenericStack getPrimaryOutput() {
        return output;
    }

    /** The nine grid slots; null for an empty slot. */
    public GenericStack[] getSparseInputs() {
        return sparseInputs.clone();
    }

    public GenericStack[] getSparseOutputs() {
        return new GenericStack[] {output};
    }

    public boolean canSubstitute() {
        return canSubstitute;
    }

    public boolean canSubstituteFluids() {
        return canSubstituteFluids;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AECraftingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    /** One grid slot: its exact item, as many times as the slot holds. */
    private final class Input implements IInput {
        private final GenericStack template;

        private Input(GenericStack template) {
            this.template = template;
        }

        /**
         * Only the exact item in the slot is offered or accepted here, even when canSubstitute is
         * set. AE2 instead accepts the recipe ingredient's other items when substitution is
         * enabled.
         */
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {new GenericStack(template.what(), 1)};
        }

        @Override
        public long getMultiplier() {
            return template.amount();
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return input.equals(template.what());
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            if (!(template instanceof AEItemKey item)) return null;
            Item remaining = item.getItem().m_41469_();
            return remaining == null ? null : AEItemKey.of(remaining);
        }
    }
}
