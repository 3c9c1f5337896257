// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** A key with an amount. */
public record GenericStack(AEKey what, long amount) {
    private static final String WRAPPED = "ae2:wrapped_stack";

    public GenericStack {
        if (what == null) throw new IllegalArgumentException("what is null");
    }

    /** Null for an empty stack. */
    public static GenericStack fromItemStack(ItemStack stack) {
        AEItemKey key = AEItemKey.of(stack);
        return key == null ? null : new GenericStack(key, stack.m_41613_());
    }

    /** True for an item stack that carries a generic stack (a fluid, say) in its tag rather than itself. */
    public static boolean isWrapped(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41783_() != null
                && stack.m_41783_().m_128425_(WRAPPED, Tag.TAG_COMPOUND);
    }

    /** Null when the tag names no known key. */
    public static GenericStack readTag(CompoundTag tag) {
        AEKey key = AEKey.fromTagGeneric(tag);
        return key == null ? null : new GenericStack(key, tag.m_128454_("#"));
    }

    public static CompoundTag writeTag(GenericStack stack) {
        if (stack == null) return new CompoundTag();
        CompoundTag tag = stack.what().toTagGeneric();
        tag.m_128356_("#", stack.amount());
        return tag;
    }
}
