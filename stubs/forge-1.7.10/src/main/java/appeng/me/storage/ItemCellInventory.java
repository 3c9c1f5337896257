// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.ICellInventory;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;
import appeng.items.storage.ItemBasicStorageCell;
import appeng.tile.inventory.IAEStackInventory;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * The items in an AE2 storage cell, kept in the cell stack's NBT list "StorageItems" ({item NBT, Cnt: long}).
 * Each type costs the cell's bytes-per-type and every 8 items cost one byte; a cell holds at most its type limit.
 * Every change is written to the stack at once and reported to the save provider.
 */
public class ItemCellInventory implements ICellInventory<IAEItemStack> {
    private static final String ITEMS = "StorageItems";

    private final ItemStack cell;
    private final ItemBasicStorageCell type;
    private final ISaveProvider container;
    private final IAEStackInventory config = new IAEStackInventory(null, 63);

    public ItemCellInventory(ItemStack cell, ISaveProvider container) {
        this.cell = cell;
        this.type = (ItemBasicStorageCell) cell.func_77973_b();
        this.container = container;
    }

    @Override public ItemStack getItemStack() { return cell; }

    private Map<IAEItemStack, Long> read() {
        Map<IAEItemStack, Long> stored = new LinkedHashMap<>();
        NBTTagCompound tag = cell.func_77978_p();
        if (tag == null) return stored;
        NBTTagList list = tag.func_150295_c(ITEMS, 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            IAEItemStack key = AEItemStack.create(ItemStack.func_77949_a(entry));
            if (key != null && entry.func_74763_f("Cnt") > 0) stored.merge(key, entry.func_74763_f("Cnt"), Long::sum);
        }
        return stored;
    }

    private void write(Map<IAEItemStack, Long> stored) {
        NBTTagList list = new NBTTagList();
        for (Map.Entry<IAEItemStack, Long> entry : stored.entrySet()) {
            NBTTagCompound tag = entry.getKey().getItemStack().func_77955_b(new NBTTagCompound());
            tag.func_74772_a("Cnt", entry.getValue());
            list.func_74742_a(tag);
        }
        if (cell.func_77978_p() == null) cell.func_77982_d(new NBTTagCompound());
        cell.func_77978_p().func_74782_a(ITEMS, list);
        if (container != null) container.saveChanges(this);
    }

    private static long total(Map<IAEItemStack, Long> stored) {
        long sum = 0;
        for (long count : stored.values()) sum += count;
        return sum;
    }

    /**
     * Unlike AE2, which turns away blacklisted stacks and storage cells that still hold items, any
     * item stack is taken here as long as the type limit and bytes allow.
     */
    @Override public IAEItemStack injectItems(IAEItemStack input, Actionable mode, BaseActionSource src) {
        if (input == null || input.getStackSize() <= 0) return null;
        Map<IAEItemStack, Long> stored = read();
        boolean known = stored.containsKey(input);
        int types = stored.size() + (known ? 0 : 1);
        if (types > type.getTotalTypes()) return input;
        long room = (type.getBytes() - (long) types * type.getBytesPerType()) * 8 - total(stored);
        long accepted = Math.max(0, Math.min(room, input.getStackSize()));
        if (accepted == 0) return input;
        if (mode == Actionable.MODULATE) {
            stored.merge(input.copy().setStackSize(1), accepted, Long::sum);
            write(stored);
        }
        return accepted == input.getStackSize() ? null : input.copy().setStackSize(input.getStackSize() - accepted);
    }

    @Override public IAEItemStack extractItems(IAEItemStack request, Actionable mode, BaseActionSource src) {
        if (request == null || request.getStackSize() <= 0) return null;
        Map<IAEItemStack, Long> stored = read();
        Long have = stored.get(request);
        if (have == null) return null;
        long taken = Math.min(have, request.getStackSize());
        if (mode == Actionable.MODULATE) {
            if (taken == have) stored.remove(request);
            else stored.put(request, have - taken);
            write(stored);
        }
        return request.copy().setStackSize(taken);
    }

    @Override public IItemList<IAEItemStack> getAvailableItems(IItemList<IAEItemStack> out, int iteration) {
        for (Map.Entry<IAEItemStack, Long> entry : read().entrySet()) {
            out.addStorage(entry.getKey().copy().setStackSize(entry.getValue()));
        }
        return out;
    }

    @Override public IAEStackType<IAEItemStack> getStackType() { return AEItemStackType.ITEM_STACK_TYPE; }

    @Override public long getStoredItemTypes() { return read().size(); }

    @Override public long getStoredItemCount() { return total(read()); }

    /** Used bytes: the types' cost plus one byte per started 8 items. */
    public long getUsedBytes() {
        Map<IAEItemStack, Long> stored = read();
        return (long) stored.size() * type.getBytesPerType() + (total(stored) + 7) / 8;
    }

    public long getTotalBytes() { return type.getBytes(); }

    public long getTotalItemTypes() { return type.getTotalTypes(); }

    /**
     * Null here, where AE2 cells give an upgrades inventory, so no upgrade can be fitted to this
     * cell.
     */
    @Override public IInventory getUpgradesInventory() { return null; }

    /** Partition slots; this stand-in does not filter by them. */
    @Override public IAEStackInventory getConfigAEInventory() { return config; }
}
