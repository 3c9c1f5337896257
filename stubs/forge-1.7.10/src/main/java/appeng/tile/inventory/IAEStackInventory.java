// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.inventory;

import appeng.api.storage.data.IAEStack;

/** Slots holding AE stacks (items or fluids, any size), as the pattern terminal's crafting grid. */
public class IAEStackInventory {
    private final IAEAppEngInventory owner;
    private final IAEStack<?>[] stacks;

    public IAEStackInventory(IAEAppEngInventory owner, int size) {
        this.owner = owner;
        this.stacks = new IAEStack<?>[size];
    }

    public int getSizeInventory() { return stacks.length; }

    public IAEStack<?> getAEStackInSlot(int slot) { return stacks[slot]; }

    public void putAEStackInSlot(int slot, IAEStack<?> stack) {
        stacks[slot] = stack;
        if (owner != null) owner.saveChanges();
    }
}
