// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util.item;

import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

public final class AEItemStackType implements IAEStackType<IAEItemStack> {
    public static final AEItemStackType ITEM_STACK_TYPE = new AEItemStackType();

    private AEItemStackType() {}

    @Override public IItemList<IAEItemStack> createList() { return new StackList<>(); }

    @Override public IItemList<IAEItemStack> createPrimitiveList() { return new StackList<>(); }
}
