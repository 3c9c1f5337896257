/*
 * Extends AE2's pattern encoding logic so that the terminal understands the addon's dedicated
 * patterns and remembers which recipe a pattern is bound to. When a dedicated pattern lands in the
 * encoded-pattern slot, loadDedicatedPattern decodes it, switches to crafting or processing mode
 * and refills the input and output slots. Any other item there clears the selection and gets the
 * base handling. Only crafting and processing modes are accepted, and the selected recipe id is
 * saved to NBT beside the base state.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.helpers.IPatternTerminalLogicHost;
import appeng.parts.encoding.EncodingMode;
import appeng.parts.encoding.PatternEncodingLogic;
import appeng.util.ConfigInventory;
import appeng.util.inv.AppEngInternalInventory;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DysonPatternEncodingLogic extends PatternEncodingLogic {
    private final IPatternTerminalLogicHost owner;
    /**
     * Null when no recipe is chosen; DysonPatternEncoder tries this recipe before any other.
     */
    private ResourceLocation selectedRecipe;

    public DysonPatternEncodingLogic(IPatternTerminalLogicHost host) {
        super(host);
        this.owner = host;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        ItemStack stack = inventory.getStackInSlot(slot);
        // Slots other than the encoded-pattern slot keep the base behaviour untouched.
        if (inventory != getEncodedPatternInv()) {
            super.onChangeInventory(inventory, slot);
            return;
        }
        if (!DysonPatternCodec.isDedicated(stack)) {
            selectedRecipe = null;
            super.onChangeInventory(inventory, slot);
            return;
        }
        // A dedicated stack that fails to decode stays in the slot with the selection cleared, and
        // the base handler is not called for it.
        if (!loadDedicatedPattern(stack)) selectedRecipe = null;
    }

    /**
     * Returns false and changes nothing when the stack decodes to neither a crafting nor a
     * processing pattern. The processing branch leaves the substitution flags as they were. A
     * missing binding clears the selection, and saveChanges runs only on success.
     */
    boolean loadDedicatedPattern(ItemStack stack) {
        IPatternDetails decoded = DysonPatternCodec.decode(stack, owner.getLevel());
        if (decoded instanceof AECraftingPattern crafting) {
            setMode(EncodingMode.CRAFTING);
            setSubstitution(crafting.canSubstitute());
            setFluidSubstitution(crafting.canSubstituteFluids());
            fill(getEncodedInputInv(), crafting.getSparseInputs());
            fill(getEncodedOutputInv(), crafting.getSparseOutputs());
        } else if (decoded instanceof AEProcessingPattern processing) {
            setMode(EncodingMode.PROCESSING);
            fill(getEncodedInputInv(), processing.getSparseInputs());
            fill(getEncodedOutputInv(), processing.getSparseOutputs());
        } else return false;
        DysonPatternCodec.Binding binding = DysonPatternCodec.binding(stack);
        selectedRecipe = binding == null ? null : binding.recipeId();
        saveChanges();
        return true;
    }

    @Override
    public void setMode(EncodingMode mode) {
        // Any other mode request is ignored, so the terminal stays in crafting or processing mode.
        if (mode == EncodingMode.CRAFTING || mode == EncodingMode.PROCESSING) super.setMode(mode);
    }

    /**
     * Writes stacks to slots by index and clears every slot past the list; for example three
     * stacks into nine slots set slots 0 to 2 and null slots 3 to 8. endBatch sits in finally so
     * the batch is closed even if a write throws.
     */
    static void fill(ConfigInventory inventory, List<GenericStack> stacks) {
        inventory.beginBatch();
        try {
            for (int i = 0; i < inventory.size(); i++) {
                inventory.setStack(i, i < stacks.size() ? stacks.get(i) : null);
            }
        } finally {
            inventory.endBatch();
        }
    }

    public ResourceLocation selectedRecipe() {
        return selectedRecipe;
    }

    public void selectRecipe(ResourceLocation id) {
        selectedRecipe = id;
        saveChanges();
    }

    @Override
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        super.readFromNBT(data, registries);
        // Saved data in any other mode falls back to crafting; super.setMode is called directly to
        // skip the override's filter.
        if (getMode() != EncodingMode.CRAFTING && getMode() != EncodingMode.PROCESSING) {
            super.setMode(EncodingMode.CRAFTING);
        }
        String selected = data.getString("dysonSelectedRecipe");
        // A missing key reads as an empty string and becomes null, and an id that cannot be parsed
        // also gives null.
        selectedRecipe = selected.isBlank() ? null : ResourceLocation.tryParse(selected);
    }

    @Override
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        super.writeToNBT(data, registries);
        // The key is removed when nothing is selected so that a reused tag does not keep an old
        // id.
        if (selectedRecipe != null) data.putString("dysonSelectedRecipe", selectedRecipe.toString());
        else data.remove("dysonSelectedRecipe");
    }
}
