// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

/** Slots over inventories, with listeners (ICrafting) told of each slot change by detectAndSendChanges. */
public abstract class Container {
    /** inventoryItemStacks: the copies last sent to listeners */
    public List field_75153_a = new ArrayList<ItemStack>();
    /** inventorySlots */
    public List field_75151_b = new ArrayList<Slot>();
    /** windowId */
    public int field_75152_c;
    /** crafters */
    protected List field_75149_d = new ArrayList<ICrafting>();

    /** addSlotToContainer */
    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        field_75153_a.add(null);
        return slot;
    }

    /** addCraftingToCrafters: the listener gets every slot, then whatever the container sends */
    public void func_75132_a(ICrafting crafting) {
        if (field_75149_d.contains(crafting)) throw new IllegalArgumentException("Listener already listening");
        field_75149_d.add(crafting);
        crafting.func_71110_a(this, func_75138_a());
        func_75142_b();
    }

    /** removeCraftingFromCrafters */
    public void func_82847_b(ICrafting crafting) { field_75149_d.remove(crafting); }

    /** getInventory: the stacks of every slot */
    public List func_75138_a() {
        List<ItemStack> stacks = new ArrayList<>();
        for (Object slot : field_75151_b) stacks.add(((Slot) slot).func_75211_c());
        return stacks;
    }

    /** detectAndSendChanges: sends each slot whose stack changed since the last call */
    public void func_75142_b() {
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack current = ((Slot) field_75151_b.get(i)).func_75211_c();
            ItemStack last = (ItemStack) field_75153_a.get(i);
            if (!ItemStack.func_77989_b(last, current)) {
                ItemStack copy = current == null ? null : current.func_77946_l();
                field_75153_a.set(i, copy);
                for (Object crafter : field_75149_d) ((ICrafting) crafter).func_71111_a(this, i, copy);
            }
        }
    }

    /** enchantItem: a button press sent by the client; false when unhandled */
    public boolean func_75140_a(EntityPlayer player, int id) { return false; }

    /** getSlot */
    public Slot func_75139_a(int index) { return (Slot) field_75151_b.get(index); }

    /** transferStackInSlot (shift-click): nothing moves by default */
    public ItemStack func_82846_b(EntityPlayer player, int index) { return null; }

    /**
     * slotClick: mode 0 picks up or puts down (button 0 the whole stack, 1 half or one), mode 1 shift-clicks through
     * transferStackInSlot. The stack held by the mouse is InventoryPlayer.getItemStack. Returns the slot's stack before.
     */
    public ItemStack func_75144_a(int index, int button, int mode, EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        if (index < 0 || index >= field_75151_b.size()) return null;
        Slot slot = func_75139_a(index);
        ItemStack before = slot.func_75211_c() == null ? null : slot.func_75211_c().func_77946_l();
        if (mode == 1) {
            // As long as a transfer reports a move and the slot still holds the same item, shift-click again.
            for (int tries = 0; tries < 64; tries++) {
                ItemStack moved = func_82846_b(player, index);
                if (moved == null || !slot.func_75216_d() || slot.func_75211_c().func_77973_b() != moved.func_77973_b()) break;
            }
            return before;
        }
        if (mode != 0) return before;
        ItemStack held = inventory.func_70445_o();
        ItemStack inSlot = slot.func_75211_c();
        if (held == null) {
            if (inSlot != null && slot.func_82869_a(player)) {
                int amount = button == 0 ? inSlot.field_77994_a : (inSlot.field_77994_a + 1) / 2;
                ItemStack taken = slot.func_75209_a(amount);
                inventory.func_70437_b(taken);
                if (slot.func_75211_c() != null && slot.func_75211_c().field_77994_a == 0) slot.func_75215_d(null);
                slot.func_82870_a(player, taken);
            }
        } else if (slot.func_75214_a(held)) {
            int limit = Math.min(slot.func_75219_a(), held.func_77976_d());
            if (inSlot == null) {
                int amount = Math.min(button == 0 ? held.field_77994_a : 1, limit);
                slot.func_75215_d(held.func_77979_a(amount));
            } else if (inSlot.func_77969_a(held) && ItemStack.func_77970_a(inSlot, held)) {
                int amount = Math.min(button == 0 ? held.field_77994_a : 1, limit - inSlot.field_77994_a);
                if (amount > 0) {
                    held.field_77994_a -= amount;
                    inSlot.field_77994_a += amount;
                    slot.func_75218_e();
                }
            } else if (held.field_77994_a <= limit) {
                slot.func_75215_d(held);
                inventory.func_70437_b(inSlot);
                return before;
            }
            if (held.field_77994_a == 0) inventory.func_70437_b(null);
        }
        return before;
    }

    /** mergeItemStack: moves the stack into slots [start, end), first onto equal stacks, then into empty slots */
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.func_77985_e()) {
            for (int i = reverse ? end - 1 : start; stack.field_77994_a > 0 && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = func_75139_a(i);
                ItemStack there = slot.func_75211_c();
                if (there != null && there.func_77973_b() == stack.func_77973_b()
                        && (!stack.func_77981_g() || stack.func_77960_j() == there.func_77960_j())
                        && ItemStack.func_77970_a(stack, there)) {
                    int total = there.field_77994_a + stack.field_77994_a;
                    int max = stack.func_77976_d();
                    if (total <= max) {
                        stack.field_77994_a = 0;
                        there.field_77994_a = total;
                        slot.func_75218_e();
                        moved = true;
                    } else if (there.field_77994_a < max) {
                        stack.field_77994_a -= max - there.field_77994_a;
                        there.field_77994_a = max;
                        slot.func_75218_e();
                        moved = true;
                    }
                }
            }
        }
        if (stack.field_77994_a > 0) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = func_75139_a(i);
                if (slot.func_75211_c() == null) {
                    slot.func_75215_d(stack.func_77946_l());
                    slot.func_75218_e();
                    stack.field_77994_a = 0;
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /** onContainerClosed: drops what the mouse holds back to the player */
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        if (inventory.func_70445_o() != null) {
            player.func_71019_a(inventory.func_70445_o(), false);
            inventory.func_70437_b(null);
        }
    }

    /** onCraftMatrixChanged */
    public void func_75130_a(IInventory inventory) { func_75142_b(); }

    /** updateProgressBar: a value sent by the server side */
    public void func_75137_b(int id, int value) {}

    /** canInteractWith */
    public abstract boolean func_75145_c(EntityPlayer player);
}
