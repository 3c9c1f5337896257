// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.slot;

import appeng.api.implementations.ICraftingPatternItem;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/** A slot that takes one kind of item (and what the inventory accepts), up to a stack limit. */
public class SlotRestrictedInput extends Slot {
    public enum PlacableItemType {
        ENCODED_PATTERN
    }

    private final PlacableItemType which;
    private int stackLimit = -1;

    public SlotRestrictedInput(PlacableItemType which, IInventory inventory, int index, int x, int y,
            InventoryPlayer playerInventory) {
        super(inventory, index, x, y);
        this.which = which;
    }

    public Slot setStackLimit(int limit) {
        stackLimit = limit;
        return this;
    }

    @Override
    public int func_75219_a() {
        return stackLimit < 0 ? super.func_75219_a() : Math.min(stackLimit, super.func_75219_a());
    }

    @Override
    public boolean func_75214_a(ItemStack stack) {
        if (stack == null || !field_75224_c.func_94041_b(getSlotIndex(), stack)) return false;
        return switch (which) {
            case ENCODED_PATTERN -> stack.func_77973_b() instanceof ICraftingPatternItem;
        };
    }
}
