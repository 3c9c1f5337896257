// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu: slots over containers and the stack the player carries on the cursor. Clicks are handled as the
 * game does for PICKUP (left: take/place/swap all, right: half/one), QUICK_MOVE (shift-click through
 * {@link #m_7648_}), SWAP (with a hotbar slot), CLONE (creative) and THROW.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    private final MenuType<?> menuType;
    public final int f_38840_;
    public final int containerId;
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final NonNullList<Slot> slots = f_38839_;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
        this.containerId = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public MenuType<?> getType() {
        return m_6772_();
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = slot.index = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected Slot addSlot(Slot slot) {
        return m_38897_(slot);
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public ItemStack m_142621_() {
        return carried;
    }

    public int m_182423_() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** Records the current slot contents as sent (there is no remote side to send to). */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) lastSlots.set(i, now.m_41777_());
        }
    }

    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
    }

    /** The menu closes: a carried stack goes back to the player's inventory. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    public void removed(Player player) {
        m_6877_(player);
    }

    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        // Clicking outside here deletes the carried stack, or one item of it for other buttons;
        // the game drops those items into the world instead.
        if (clickType == ClickType.PICKUP && slotId == SLOT_CLICKED_OUTSIDE) {
            if (button == 0) carried = ItemStack.f_41583_;
            else if (!carried.m_41619_()) carried.m_41774_(1);
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        switch (clickType) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (!slot.m_8010_(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
            }
            case SWAP -> {
                Inventory inventory = player.m_150109_();
                int hotbar = button;
                ItemStack other = inventory.m_8020_(hotbar);
                ItemStack here = slot.m_7993_();
                if (!slot.m_8010_(player) || !other.m_41619_() && !slot.m_5857_(other)) return;
                inventory.m_6836_(hotbar, here);
                slot.m_5852_(other);
            }
            case CLONE -> {
                if (player.m_7500_() && carried.m_41619_() && slot.m_6657_()) {
                    carried = slot.m_7993_().m_255036_(slot.m_7993_().m_41741_());
                }
            }
            case THROW -> {
                if (carried.m_41619_() && slot.m_6657_() && slot.m_8010_(player)) {
                    // The game then drops the taken items into the world; this stub only takes
                    // them out of the slot.
                    ItemStack thrown = slot.m_6201_(button == 0 ? 1 : slot.m_7993_().m_41613_());
                    slot.m_142406_(player, thrown);
                }
            }
            // The game handles QUICK_CRAFT (drag-splitting) and PICKUP_ALL (double-click
            // gathering); this stub ignores both.
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.m_7993_();
        if (here.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int amount = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                carried = slot.m_6201_(amount);
                slot.m_142406_(player, carried);
            } else if (ItemStack.m_150942_(here, carried) && slot.m_5857_(carried)) {
                carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
            } else if (slot.m_5857_(carried) && carried.m_41613_() <= slot.m_5866_(carried)) {
                ItemStack taken = here;
                slot.m_5852_(carried);
                carried = taken;
            }
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
        slot.m_6654_();
    }

    /**
     * Moves {@code stack} into slots [start, end) (backwards when {@code reverse}): first onto matching
     * stacks, then into empty slots. True when anything moved; {@code stack} keeps the rest.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int room = slot.m_5866_(here) - here.m_41613_();
                    int amount = Math.min(room, stack.m_41613_());
                    if (amount > 0) {
                        here.m_41769_(amount);
                        stack.m_41774_(amount);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        // The game stops after the first empty slot that accepts the stack; this loop keeps
        // filling further empty slots.
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int amount = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_5852_(stack.m_41620_(amount));
                moved = true;
            }
        }
        return moved;
    }
}
