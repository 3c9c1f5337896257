// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedPatternItem;
import net.minecraft.world.item.ItemStack;

/** A slot that takes only one kind of item. */
public class RestrictedInputSlot extends AppEngSlot {
    private final PlacableItemType which;
    /**
     * This stub has no setter, so the flag stays true and placement is never locked; AE2's slot
     * offers setAllowEdit to turn editing off.
     */
    private boolean allowEdit = true;

    public RestrictedInputSlot(PlacableItemType which, InternalInventory inventory, int invSlot) {
        super(inventory, invSlot);
        this.which = which;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        if (!allowEdit || !super.m_5857_(stack)) return false;
        return switch (which) {
            case BLANK_PATTERN -> AEItems.BLANK_PATTERN.is(stack);
            case ENCODED_PATTERN, PROVIDER_PATTERN -> stack.m_41720_() instanceof EncodedPatternItem;
        };
    }

    public enum PlacableItemType {
        BLANK_PATTERN,
        ENCODED_PATTERN,
        PROVIDER_PATTERN
    }
}
