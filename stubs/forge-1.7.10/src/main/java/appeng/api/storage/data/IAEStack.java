// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage.data;

import java.io.IOException;

import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * An AE stack: a key (item or fluid with its damage/tag) plus a long size and the craftable and
 * requestable counts. Equality and hash cover the key only, never the size.
 */
public interface IAEStack<T extends IAEStack<T>> {
    long getStackSize();

    T setStackSize(long size);

    void incStackSize(long amount);

    boolean isCraftable();

    T setCraftable(boolean craftable);

    long getCountRequestable();

    T setCountRequestable(long count);

    /** Clears size, requestable count and craftable flag. */
    void reset();

    T copy();

    /** A copy with size 0 and no requestable or craftable state. */
    T empty();

    /** Same key as the other stack (sizes are not compared). */
    boolean isSameType(Object other);

    boolean isFluid();

    IAEStackType<T> getStackType();

    /** The item's or fluid's shown name. */
    String getDisplayName();

    /**
     * Writes any item or fluid stack: "StackType" ("item"/"fluid"), the item's or fluid's own NBT, and the counts
     * "Cnt" (size), "Req" (requestable) and "Craft".
     */
    static void writeToNBTGeneric(NBTTagCompound tag, IAEStack<?> stack) {
        if (stack instanceof IAEItemStack item) {
            tag.func_74778_a("StackType", "item");
            item.getItemStack().func_77955_b(tag);
        } else if (stack instanceof IAEFluidStack fluid) {
            tag.func_74778_a("StackType", "fluid");
            fluid.getFluidStack().writeToNBT(tag);
        } else {
            throw new IllegalArgumentException("Unknown AE stack " + stack);
        }
        tag.func_74772_a("Cnt", stack.getStackSize());
        tag.func_74772_a("Req", stack.getCountRequestable());
        tag.func_74757_a("Craft", stack.isCraftable());
    }

    /** Reads what writeToNBTGeneric wrote; null when the item or fluid is unknown. */
    static IAEStack<?> fromNBTGeneric(NBTTagCompound tag) {
        IAEStack<?> stack = "fluid".equals(tag.func_74779_i("StackType"))
                ? AEFluidStack.create(FluidStack.loadFluidStackFromNBT(tag))
                : AEItemStack.create(ItemStack.func_77949_a(tag));
        if (stack == null) return null;
        stack.setStackSize(tag.func_74763_f("Cnt"));
        stack.setCountRequestable(tag.func_74763_f("Req"));
        stack.setCraftable(tag.func_74767_n("Craft"));
        return stack;
    }

    /** Writes the stack's generic NBT as one tag. */
    static void writeToPacketGeneric(ByteBuf data, IAEStack<?> stack) throws IOException {
        NBTTagCompound tag = new NBTTagCompound();
        writeToNBTGeneric(tag, stack);
        ByteBufUtils.writeTag(data, tag);
    }

    /** Reads what writeToPacketGeneric wrote; null for an unknown item or fluid. */
    static IAEStack<?> fromPacketGeneric(ByteBuf data) throws IOException {
        NBTTagCompound tag = ByteBufUtils.readTag(data);
        if (tag == null) throw new IOException("Missing AE stack");
        return fromNBTGeneric(tag);
    }
}
