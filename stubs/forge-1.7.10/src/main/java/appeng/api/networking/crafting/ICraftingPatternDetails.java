// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** A decoded pattern: what goes in, what comes out, and (for crafting patterns) the recipe check. */
public interface ICraftingPatternDetails {
    ItemStack getPattern();

    /** True for crafting-table patterns, false for processing patterns. */
    boolean isCraftable();

    boolean canSubstitute();

    boolean canBeSubstitute();

    int getPriority();

    void setPriority(int priority);

    boolean isValidItemForSlot(int slotIndex, ItemStack itemStack, World world);

    /** The crafting result for that grid, or null. */
    ItemStack getOutput(InventoryCrafting craftingInv, World world);

    /** One entry per grid slot (null for empty slots). */
    IAEItemStack[] getInputs();

    /** Inputs with equal keys merged and empty slots dropped. */
    IAEItemStack[] getCondensedInputs();

    IAEItemStack[] getOutputs();

    IAEItemStack[] getCondensedOutputs();

    default IAEStack<?>[] getAEInputs() {
        return getInputs();
    }

    default IAEStack<?>[] getAEOutputs() {
        return getOutputs();
    }

    default IAEStack<?>[] getCondensedAEInputs() {
        return getCondensedInputs();
    }

    default IAEStack<?>[] getCondensedAEOutputs() {
        return getCondensedOutputs();
    }
}
