// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util.item;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

public final class AEFluidStackType implements IAEStackType<IAEFluidStack> {
    public static final AEFluidStackType FLUID_STACK_TYPE = new AEFluidStackType();

    private AEFluidStackType() {}

    @Override public IItemList<IAEFluidStack> createList() { return new StackList<>(); }

    @Override public IItemList<IAEFluidStack> createPrimitiveList() { return new StackList<>(); }
}
