// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.me.common;

import appeng.api.stacks.AEItemKey;
import appeng.menu.me.common.GridInventoryEntry;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A read-only slot of a terminal screen showing one network entry. */
public class RepoSlot extends Slot {
    private final GridInventoryEntry entry;

    public RepoSlot(GridInventoryEntry entry, int x, int y) {
        super(new SimpleContainer(1), 0, x, y);
        this.entry = entry;
    }

    public GridInventoryEntry getEntry() {
        return entry;
    }

    @Override
    public ItemStack m_7993_() {
        return entry != null && entry.getWhat() instanceof AEItemKey item ? item.toStack() : ItemStack.f_41583_;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_8010_(Player player) {
        return false;
    }
}
