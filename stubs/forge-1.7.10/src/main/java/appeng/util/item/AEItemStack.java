// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util.item;

import java.util.Objects;

import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.item.ItemStack;

/** An item key (item, damage, tag) with a long size; equal when the keys are. */
public final class AEItemStack extends AEStack<IAEItemStack> implements IAEItemStack {
    private final ItemStack definition;

    private AEItemStack(ItemStack definition) {
        this.definition = definition;
    }

    /** An AE stack of the given stack's key and size; null for a null stack or item. */
    public static AEItemStack create(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return null;
        ItemStack key = stack.func_77946_l();
        key.field_77994_a = 1;
        AEItemStack result = new AEItemStack(key);
        result.setStackSize(stack.field_77994_a);
        return result;
    }

    @Override public ItemStack getItemStack() {
        ItemStack stack = definition.func_77946_l();
        stack.field_77994_a = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, getStackSize()));
        return stack;
    }

    @Override public String getDisplayName() { return definition.func_82833_r(); }

    @Override public AEItemStack copy() {
        AEItemStack copy = new AEItemStack(definition);
        copy.copyCounts(this);
        return copy;
    }

    @Override public boolean isFluid() { return false; }

    @Override public IAEStackType<IAEItemStack> getStackType() { return AEItemStackType.ITEM_STACK_TYPE; }

    @Override public boolean equals(Object o) {
        return o instanceof AEItemStack other
                && definition.func_77969_a(other.definition)
                && ItemStack.func_77970_a(definition, other.definition);
    }

    @Override public int hashCode() {
        return Objects.hash(System.identityHashCode(definition.func_77973_b()), definition.func_77960_j(),
                definition.func_77978_p());
    }

    @Override public String toString() { return getStackSize() + "x" + definition; }
}
