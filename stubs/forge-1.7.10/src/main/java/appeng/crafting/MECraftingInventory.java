// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.crafting;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** A crafting CPU's own store of items and fluids, without limits; saved as a list of generic AE stack tags. */
public class MECraftingInventory {
    private final Map<IAEStack<?>, Long> stored = new LinkedHashMap<>();

    /** Stores all of it; nothing is ever left over. */
    public IAEStack<?> injectItems(IAEStack<?> input, Actionable mode) {
        if (input == null || input.getStackSize() <= 0) return null;
        if (mode == Actionable.MODULATE) {
            stored.merge(input.copy().setStackSize(1), input.getStackSize(), Long::sum);
        }
        return null;
    }

    /** Takes up to the request; returns what was (or would be) taken, or null. */
    public IAEStack<?> extractItems(IAEStack<?> request, Actionable mode) {
        if (request == null || request.getStackSize() <= 0) return null;
        Long have = stored.get(request);
        if (have == null) return null;
        long taken = Math.min(have, request.getStackSize());
        if (mode == Actionable.MODULATE) {
            if (taken == have) stored.remove(request);
            else stored.put(request, have - taken);
        }
        return request.copy().setStackSize(taken);
    }

    /** Adds every stored stack (with its amount) to the list; the list may mix items and fluids. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public IItemList getAvailableItems(IItemList out) {
        for (Map.Entry<IAEStack<?>, Long> entry : stored.entrySet()) {
            out.addStorage(entry.getKey().copy().setStackSize(entry.getValue()));
        }
        return out;
    }

    public boolean isEmpty() {
        return stored.isEmpty();
    }

    public NBTTagList writeInventory() {
        NBTTagList list = new NBTTagList();
        for (Map.Entry<IAEStack<?>, Long> entry : stored.entrySet()) {
            NBTTagCompound tag = new NBTTagCompound();
            IAEStack<?> stack = entry.getKey().copy();
            stack.setStackSize(entry.getValue());
            IAEStack.writeToNBTGeneric(tag, stack);
            list.func_74742_a(tag);
        }
        return list;
    }

    /** Replaces the contents with the saved list (unknown items or fluids are dropped). */
    public void readInventory(NBTTagList list) {
        stored.clear();
        for (int i = 0; i < list.func_74745_c(); i++) {
            IAEStack<?> stack = IAEStack.fromNBTGeneric(list.func_150305_b(i));
            if (stack != null && stack.getStackSize() > 0) injectItems(stack, Actionable.MODULATE);
        }
    }
}
