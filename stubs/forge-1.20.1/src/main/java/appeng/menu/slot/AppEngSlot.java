// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;
import appeng.menu.AEBaseMenu;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu slot over one slot of an AE internal inventory. */
public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    private final int invSlot;
    private AEBaseMenu menu;

    public AppEngSlot(InternalInventory inventory, int invSlot) {
        super(new InventoryContainer(inventory), invSlot, 0, 0);
        this.inventory = inventory;
        this.invSlot = invSlot;
    }

    public InternalInventory getInventory() {
        return inventory;
    }

    protected AEBaseMenu getMenu() {
        return menu;
    }

    public void setMenu(AEBaseMenu menu) {
        this.menu = menu;
    }

    /** Whether the slot takes part in the menu; subclasses switch slots off. */
    public boolean isSlotEnabled() {
        return true;
    }

    @Override
    public boolean m_6659_() {
        return isSlotEnabled();
    }

    @Override
    public ItemStack m_7993_() {
        // This stub returns the stored stack even while isSlotEnabled is false, whereas AE2's slot
        // shows an empty stack for a slot that is switched off.
        return inventory.getStackInSlot(invSlot);
    }

    @Override
    public void m_5852_(ItemStack stack) {
        inventory.setItemDirect(invSlot, stack);
        m_6654_();
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return isSlotEnabled() && !stack.m_41619_() && inventory.isItemValid(invSlot, stack)
                && (menu == null || menu.isValidForSlot(this, stack));
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return inventory.extractItem(invSlot, amount, false);
    }

    @Override
    public int m_6641_() {
        return inventory.getSlotLimit(invSlot);
    }

    /** The internal inventory seen as a vanilla container, for the slot's container field. */
    private record InventoryContainer(InternalInventory inventory) implements Container {
        @Override
        public int m_6643_() {
            return inventory.size();
        }

        @Override
        public boolean m_7983_() {
            return inventory.isEmpty();
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            return inventory.extractItem(slot, amount, false);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack stack = inventory.getStackInSlot(slot);
            inventory.setItemDirect(slot, ItemStack.f_41583_);
            return stack;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            inventory.setItemDirect(slot, stack);
        }

        @Override
        public void m_6596_() {
        }

        @Override
        public boolean m_6542_(Player player) {
            return true;
        }

        @Override
        public void m_6211_() {
            for (int slot = 0; slot < inventory.size(); slot++) inventory.setItemDirect(slot, ItemStack.f_41583_);
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return inventory.isItemValid(slot, stack);
        }
    }
}
