/*
 * Keeps unbounded amounts of item or fluid types in a carrier ItemStack's NBT and serves them to
 * AE2 as a storage handler. Each contents change holds the carrier's monitor, reads the whole
 * contents list into a map keyed by normalized NBT, edits the map and writes a copied root back,
 * then asks the host to save. Because encode starts from a copy, the workbench id and receipts
 * survive. AE2 sees counts passed through project(VIEW_LIMIT), while forEachAmount and the
 * workbench methods use exact amounts. Workbench steps leave receipts by step id, so repeating a
 * step returns its first result.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.storage.data.IItemList;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class DysonCellInventory<T extends IAEStack<T>> implements IMEInventoryHandler<T> {
    /**
     * NBT key of the list of key/amount entries that read and encode share.
     */
    static final String CONTENTS = "DysonCellContents";
    /**
     * Type cap checked on every insert and move; a type the cell already stores is still accepted
     * once the cap is reached.
     */
    static final int MAX_TYPES = Integer.MAX_VALUE;
    /**
     * Equals 2^61 - 1; AE2 views receive project(VIEW_LIMIT) of each amount instead of the exact
     * value.
     */
    static final long VIEW_LIMIT = 2305843009213693951L;
    private static final String WORKBENCH_ID = "DysonWorkbenchCell";
    private static final String WORKBENCH_RECEIPTS = "DysonWorkbenchReceipts";
    /**
     * Lock taken by moveAllTo only when two distinct carriers have equal identity hash codes, so
     * the lock order stays fixed.
     */
    private static final Object TRANSFER_LOCK_TIE = new Object();

    /**
     * Holds the contents in its NBT and is also the monitor every write synchronizes on, so all
     * inventories built on the same stack object serialize their changes.
     */
    private final ItemStack carrier;
    private final DysonCellItem cell;
    private final ISaveProvider host;
    private final IAEStackType<T> type;

    DysonCellInventory(ItemStack carrier, DysonCellItem cell, ISaveProvider host, IAEStackType<T> type) {
        this.carrier = carrier;
        this.cell = cell;
        this.host = host;
        this.type = type;
    }

    /**
     * All or nothing: the result is null (no remainder) when the whole stack fits, otherwise the
     * unchanged input. SIMULATE checks without writing, and a null or empty input comes back as
     * is.
     */
    @Override public T injectItems(T input, Actionable mode, BaseActionSource source) {
        if (input == null || input.getStackSize() <= 0L) return input;
        return deposit(input, BigInteger.valueOf(input.getStackSize()), mode) ? null : input;
    }

    @Override public T extractItems(T request, Actionable mode, BaseActionSource source) {
        if (request == null || request.getStackSize() <= 0L) return null;
        // Never takes more than requested: asking for 64 with 10 stored yields 10, and nothing
        // stored yields null.
        BigInteger amount = extractExact(request, BigInteger.valueOf(request.getStackSize()), mode);
        if (amount.signum() == 0) return null;
        return withCount(request, amount.longValueExact());
    }

    boolean deposit(T input, BigInteger amount, Actionable mode) {
        if (amount.signum() <= 0) return false;
        return depositAmount(input, DysonStorageAmount.integer(amount), mode);
    }

    /**
     * Returns false without writing for stacks that key rejects, unreadable contents, non-positive
     * amounts or an add that overflows. SIMULATE returns true after the same checks but writes
     * nothing.
     */
    boolean depositAmount(T input, DysonStorageAmount amount, Actionable mode) {
        NBTTagCompound key = key(input);
        if (key == null || amount.signum() <= 0) return false;
        synchronized (carrier) {
            Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
            if (contents == null) return false;
            // A cell holding the maximum number of types only accepts types it already stores.
            if (contents.size() >= MAX_TYPES && !contents.containsKey(key)) return false;
            DysonStorageAmount updated;
            try {
                updated = contents.getOrDefault(key, DysonStorageAmount.ZERO).add(amount);
            } catch (ArithmeticException overflow) {
                return false;
            }
            if (mode == Actionable.MODULATE) {
                contents.put(key, updated);
                commit(contents);
            }
            return true;
        }
    }

    BigInteger extractExact(T request, BigInteger maximum, Actionable mode) {
        if (maximum.signum() <= 0) return BigInteger.ZERO;
        return extractAmount(request, DysonStorageAmount.integer(maximum), mode).asInteger();
    }

    /**
     * Takes min(maximum, stored). With 10 stored, asking for 4 takes 4 and leaves 6, while asking
     * for 15 takes 10 and removes the type. Unknown types or unreadable contents yield ZERO.
     */
    DysonStorageAmount extractAmount(T request, DysonStorageAmount maximum, Actionable mode) {
        NBTTagCompound key = key(request);
        if (key == null || maximum.signum() <= 0) return DysonStorageAmount.ZERO;
        synchronized (carrier) {
            Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
            DysonStorageAmount stored = contents == null ? null : contents.get(key);
            if (stored == null) return DysonStorageAmount.ZERO;
            DysonStorageAmount actual = maximum.min(stored);
            DysonStorageAmount remaining;
            try {
                remaining = stored.subtract(actual);
            } catch (ArithmeticException impossible) {
                return DysonStorageAmount.ZERO;
            }
            if (mode == Actionable.MODULATE) {
                // read rejects any non-positive amount as corruption, so an emptied type must be
                // removed rather than written as zero.
                if (remaining.signum() == 0) contents.remove(key);
                else contents.put(key, remaining);
                commit(contents);
            }
            return actual;
        }
    }

    /**
     * Also false for unreadable contents, so only a readable cell with no entries counts as empty.
     */
    boolean isEmpty() {
        Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
        return contents != null && contents.isEmpty();
    }

    /**
     * Visits exact amounts; entries whose id no longer resolves are skipped.
     */
    void forEachAmount(BiConsumer<T, DysonStorageAmount> visitor) {
        Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
        if (contents == null) return;
        for (Map.Entry<NBTTagCompound, DysonStorageAmount> entry : contents.entrySet()) {
            T stack = restoreKey(entry.getKey());
            if (stack != null) visitor.accept(stack, entry.getValue());
        }
    }

    ItemStack backingStack() { return carrier; }

    /**
     * Returns "" when the cell has no id and create is false. With create, a random UUID is stored
     * in a copied tag and the host is told to save.
     */
    String workbenchId(boolean create) {
        synchronized (carrier) {
            NBTTagCompound tag = carrier.func_77978_p();
            String id = tag == null ? "" : tag.func_74779_i(WORKBENCH_ID);
            if (id.isEmpty() && create) {
                id = UUID.randomUUID().toString();
                tag = tag == null ? new NBTTagCompound() : (NBTTagCompound) tag.func_74737_b();
                tag.func_74778_a(WORKBENCH_ID, id);
                carrier.func_77982_d(tag);
                notifyChanged();
            }
            return id;
        }
    }

    /**
     * Only a TileEntity host that DysonWorkbenchCheckpoint accepts can take a checkpoint.
     */
    boolean supportsWorkbenchCheckpoint() {
        return host instanceof TileEntity && DysonWorkbenchCheckpoint.supportsTile((TileEntity)host);
    }

    /**
     * Snapshots the carrier's current tag and hands saveTile a predicate. The predicate holds when
     * the tile's NBT contains that exact compound with the same id and, when a receipt is given,
     * that receipt.
     */
    void checkpointWorkbenchCell(UUID receipt) {
        if (!supportsWorkbenchCheckpoint()) throw new IllegalStateException("Unsupported workbench storage host");
        String id = workbenchId(false);
        NBTTagCompound expected = (NBTTagCompound) carrier.func_77978_p().func_74737_b();
        DysonWorkbenchCheckpoint.saveTile((TileEntity) host,
                (root) -> containsCheckpoint(root, id, receipt, expected));
    }

    /**
     * Depth-first search through compounds and through lists whose elements are compounds (NBT
     * type 10); other lists and primitives never match.
     */
    private static boolean containsCheckpoint(NBTBase node, String id, UUID receipt, NBTTagCompound expected) {
        if (node instanceof NBTTagCompound) {
            NBTTagCompound tag = (NBTTagCompound) node;
            if (id.equals(tag.func_74779_i(WORKBENCH_ID))
                    && expected.equals(tag)
                    && (receipt == null
                    || tag.func_74775_l(WORKBENCH_RECEIPTS).func_74764_b(receipt.toString()))) return true;
            for (Object key : tag.func_150296_c()) {
                if (containsCheckpoint(tag.func_74781_a((String) key), id, receipt, expected)) return true;
            }
        } else if (node instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) node;
            if (list.func_150303_d() == 10) {
                for (int i = 0; i < list.func_74745_c(); ++i) {
                    if (containsCheckpoint(list.func_150305_b(i), id, receipt, expected)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Null when the carrier has no tag or no receipt for this id; otherwise the amount that step
     * recorded.
     */
    DysonStorageAmount workbenchReceipt(UUID id) {
        synchronized (carrier) {
            NBTTagCompound tag = carrier.func_77978_p();
            if (tag == null) return null;
            NBTTagCompound receipts = tag.func_74775_l(WORKBENCH_RECEIPTS);
            return receipts.func_74764_b(id.toString()) ? DysonStorageAmount.read(receipts, id.toString()) : null;
        }
    }

    /**
     * Idempotent per step id: if a receipt exists, the recorded amount is returned and the
     * contents are left alone. A debit takes min(step.amount, stored), so debiting 8 from 5
     * records 5 and removes the type; a credit adds the full amount. Throws when the stack has no
     * key or the step names another cell's id.
     */
    DysonStorageAmount applyWorkbenchTransfer(T stack, DysonWorkbenchOrders.Step step) {
        NBTTagCompound key = key(stack);
        if (key == null || !step.cell.equals(workbenchId(false))) {
            throw new IllegalArgumentException("workbench transfer does not match this cell");
        }
        synchronized (carrier) {
            DysonStorageAmount recorded = workbenchReceipt(step.id);
            if (recorded != null) return recorded;
            Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
            if (contents == null) throw new IllegalStateException("Unreadable Dyson cell");
            DysonStorageAmount stored = contents.getOrDefault(key, DysonStorageAmount.ZERO);
            DysonStorageAmount actual = step.debit ? step.amount.min(stored) : step.amount;
            // An ArithmeticException from add propagates from here, before the carrier is touched.
            DysonStorageAmount remaining = step.debit ? stored.subtract(actual) : stored.add(actual);
            if (remaining.signum() == 0) contents.remove(key);
            else contents.put(key, remaining);
            // Contents and receipt go into the same copied root and a single setTagCompound, so a
            // step's effect and its receipt are written together.
            NBTTagCompound root = encode(contents);
            // getCompoundTag yields a detached empty compound when no receipts exist yet, hence
            // the explicit put back into root.
            NBTTagCompound receipts = root.func_74775_l(WORKBENCH_RECEIPTS);
            actual.write(receipts, step.id.toString());
            root.func_74782_a(WORKBENCH_RECEIPTS, receipts);
            carrier.func_77982_d(root);
            notifyChanged();
            return actual;
        }
    }

    /**
     * No-op when there are no receipts. Once the last receipt is gone, the receipts compound is
     * removed entirely, and a copy of the root is written.
     */
    void forgetWorkbenchReceipt(UUID id) {
        synchronized (carrier) {
            NBTTagCompound source = carrier.func_77978_p();
            if (source == null || !source.func_150297_b(WORKBENCH_RECEIPTS, 10)) return;
            NBTTagCompound root = (NBTTagCompound) source.func_74737_b();
            NBTTagCompound receipts = root.func_74775_l(WORKBENCH_RECEIPTS);
            receipts.func_82580_o(id.toString());
            if (receipts.func_82582_d()) root.func_82580_o(WORKBENCH_RECEIPTS);
            carrier.func_77982_d(root);
            notifyChanged();
        }
    }

    /**
     * Moves the whole stored amount of one type from this cell to target, or nothing at all.
     * Returns ZERO for the same carrier or a different stack type. Each side builds its key with
     * its own key method.
     */
    DysonStorageAmount moveAllTo(DysonCellInventory<T> target, T exemplar) {
        if (target.carrier == carrier || target.type != type) return DysonStorageAmount.ZERO;
        NBTTagCompound sourceKey = key(exemplar);
        NBTTagCompound targetKey = target.key(exemplar);
        if (sourceKey == null || targetKey == null) return DysonStorageAmount.ZERO;
        // Lock both carriers in a fixed order to avoid deadlocks between opposite transfers.
        int firstHash = System.identityHashCode(carrier);
        int secondHash = System.identityHashCode(target.carrier);
        DysonStorageAmount moved;
        // Equal identity hashes don't prove the carriers are the same object, so the tie lock
        // stops two opposite transfers from taking the carriers in different orders.
        if (firstHash == secondHash) synchronized (TRANSFER_LOCK_TIE) {
            moved = moveLocked(target, sourceKey, targetKey, carrier, target.carrier);
        } else if (firstHash < secondHash) {
            moved = moveLocked(target, sourceKey, targetKey, carrier, target.carrier);
        } else {
            moved = moveLocked(target, sourceKey, targetKey, target.carrier, carrier);
        }
        // Host notifications run after both locks are released; the finally makes sure target is
        // notified even if the source notification throws.
        if (moved.signum() > 0) {
            try { notifyChanged(); } finally { target.notifyChanged(); }
        }
        return moved;
    }

    /**
     * firstLock and secondLock must be the two carriers in the order chosen by moveAllTo.
     */
    private DysonStorageAmount moveLocked(DysonCellInventory<T> target,
            NBTTagCompound sourceKey,
            NBTTagCompound targetKey,
            ItemStack firstLock,
            ItemStack secondLock) {
        synchronized (firstLock) {
            synchronized (secondLock) {
                Map<NBTTagCompound, DysonStorageAmount> source = read(carrier);
                Map<NBTTagCompound, DysonStorageAmount> destination = read(target.carrier);
                if (source == null || destination == null) return DysonStorageAmount.ZERO;
                DysonStorageAmount amount = source.get(sourceKey);
                if (amount == null) return DysonStorageAmount.ZERO;
                // A destination at the type cap only accepts a type it already holds.
                if (destination.size() >= MAX_TYPES && !destination.containsKey(targetKey)) {
                    return DysonStorageAmount.ZERO;
                }
                try {
                    // If add overflows, merge leaves the destination map unchanged and the move
                    // returns ZERO with neither carrier written.
                    destination.merge(targetKey, amount, DysonStorageAmount::add);
                } catch (ArithmeticException overflow) {
                    return DysonStorageAmount.ZERO;
                }
                source.remove(sourceKey);
                // Both roots are encoded before either carrier is set, so a failure while encoding
                // leaves both cells as they were.
                NBTTagCompound sourceRoot = encode(source);
                NBTTagCompound destinationRoot = target.encode(destination);
                target.carrier.func_77982_d(destinationRoot);
                carrier.func_77982_d(sourceRoot);
                return amount;
            }
        }
    }

    /**
     * Unreadable contents add nothing. Each type is added with its projected count, and entries
     * whose id no longer resolves are left out.
     */
    @Override public IItemList<T> getAvailableItems(IItemList<T> out, int iteration) {
        Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
        if (contents == null) return out;
        for (Map.Entry<NBTTagCompound, DysonStorageAmount> entry : contents.entrySet()) {
            T stack = restoreKey(entry.getKey());
            if (stack != null) out.addStorage(withCount(stack, entry.getValue().project(VIEW_LIMIT)));
        }
        return out;
    }

    /**
     * Null when the request has no key, the contents are unreadable, or the type isn't stored.
     */
    @Override public T getAvailableItem(T request, int iteration) {
        NBTTagCompound key = key(request);
        Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
        DysonStorageAmount amount = key == null || contents == null ? null : contents.get(key);
        return amount == null ? null : withCount(request, amount.project(VIEW_LIMIT));
    }

    @Override public IAEStackType<T> getStackType() { return type; }
    @Override public AccessRestriction getAccess() { return AccessRestriction.READ_WRITE; }
    @Override public int getPriority() { return 0; }
    @Override public int getSlot() { return 0; }
    /**
     * Takes part in both storage passes.
     */
    @Override public boolean validForPass(int pass) { return pass == 1 || pass == 2; }
    /**
     * Prioritized exactly when the cell already holds this type.
     */
    @Override public boolean isPrioritized(T input) { return getAvailableItem(input, 0) != null; }

    /**
     * Same checks as depositAmount except overflow, which only a real deposit can detect.
     */
    @Override public boolean canAccept(T input) {
        NBTTagCompound key = input == null ? null : key(input);
        Map<NBTTagCompound, DysonStorageAmount> contents = read(carrier);
        return key != null && input.getStackSize() > 0
                && contents != null
                && (contents.size() < MAX_TYPES || contents.containsKey(key));
    }

    /**
     * Returns a copy of the stack with no requestable count and not craftable.
     */
    private static <S extends IAEStack<S>> S withCount(S stack, long size) {
        S copy = stack.copy();
        copy.setStackSize(size);
        copy.setCountRequestable(0L);
        copy.setCraftable(false);
        return copy;
    }

    /**
     * Builds the map key; null means the stack can't be stored here. Items key on registry name
     * and damage, and Dyson cells are refused so a cell can't hold another. Fluids key on registry
     * name alone and must carry no tag. A stack whose kind doesn't match the cell's fluid flag
     * gets null.
     */
    private NBTTagCompound key(T stack) {
        NBTTagCompound key = new NBTTagCompound();
        if (!cell.fluid && stack instanceof IAEItemStack) {
            ItemStack is = ((IAEItemStack) stack).getItemStack();
            String id = Item.field_150901_e.func_148750_c(is.func_77973_b());
            if (id == null || is.func_77973_b() instanceof DysonCellItem) return null;
            key.func_74778_a("id", id);
            key.func_74768_a("damage", is.func_77960_j());
            if (is.func_77942_o() && !is.func_77978_p().func_82582_d()) {
                // Only compressed items carrying nothing but their compression level may hold NBT.
                if (!(is.func_77973_b() instanceof CompressedItem)
                        || CompressedItem.level(is) == null
                        || is.func_77978_p().func_150296_c().size() != 1
                        || !is.func_77978_p().func_150297_b("CompressionLevel", 7)) {
                    return null;
                }
                // The tag is copied into the key so later changes to the source stack can't alter
                // a stored key.
                key.func_74782_a("tag", is.func_77978_p().func_74737_b());
            }
            return key;
        }
        if (cell.fluid && stack instanceof IAEFluidStack) {
            FluidStack fluid = ((IAEFluidStack)stack).getFluidStack();
            if (fluid.tag != null && !fluid.tag.func_82582_d()) return null;
            String id = FluidRegistry.getFluidName(fluid);
            if (id == null) return null;
            key.func_74778_a("id", id);
            return key;
        }
        return null;
    }

    /**
     * Inverse of key: rebuilds a one-unit stack, one fluid unit for fluid cells, or returns null
     * if the id is no longer registered. The tag is copied so the stack doesn't share the key's
     * compound.
     */
    private T restoreKey(NBTTagCompound key) {
        if (cell.fluid) {
            Fluid fluid = FluidRegistry.getFluid(key.func_74779_i("id"));
            return fluid == null ? null : (T) (IAEStack) AEApi.instance().storage()
                    .createFluidStack(new FluidStack(fluid, 1));
        }
        Item item = (Item) Item.field_150901_e.func_82594_a(key.func_74779_i("id"));
        if (item == null) return null;
        ItemStack stack = new ItemStack(item, 1, key.func_74762_e("damage"));
        if (key.func_150297_b("tag", 10)) {
            stack.func_77982_d((NBTTagCompound) key.func_74775_l("tag").func_74737_b());
        }
        return (T) (IAEStack) AEApi.instance().storage().createItemStack(stack);
    }

    /**
     * Empty map when there is no tag or no CONTENTS. Null marks malformed contents: a non-list
     * CONTENTS, a non-empty list of non-compounds, an entry without a key compound or id, an
     * unreadable or non-positive amount, or a duplicate key. NBTTagCompound compares by content,
     * so equal keys collide in the map, and LinkedHashMap keeps list order for encode.
     */
    static Map<NBTTagCompound, DysonStorageAmount> read(ItemStack stack) {
        Map<NBTTagCompound, DysonStorageAmount> result = new LinkedHashMap<>();
        NBTTagCompound data = stack.func_77978_p();
        if (data == null || !data.func_74764_b(CONTENTS)) return result;
        if (!data.func_150297_b(CONTENTS, 9)) return null;
        NBTTagList entries = (NBTTagList) data.func_74781_a(CONTENTS);
        if (entries.func_74745_c() > 0 && entries.func_150303_d() != 10) return null;
        for (int i = 0; i < entries.func_74745_c(); ++i) {
            NBTTagCompound entry = entries.func_150305_b(i);
            if (!entry.func_150297_b("key", 10)) return null;
            NBTTagCompound key = entry.func_74775_l("key");
            if (key.func_74779_i("id").isEmpty()) return null;
            DysonStorageAmount amount;
            try {
                amount = DysonStorageAmount.read(entry, "amount");
            } catch (ArithmeticException invalid) {
                return null;
            }
            if (amount.signum() <= 0 || result.put(key, amount) != null) return null;
        }
        return result;
    }

    /**
     * Replaces the carrier's tag in one set, then notifies the host.
     */
    private void commit(Map<NBTTagCompound, DysonStorageAmount> contents) {
        carrier.func_77982_d(encode(contents));
        notifyChanged();
    }

    /**
     * Starts from a copy of the current root, so keys other than CONTENTS are kept and the
     * carrier's live tag is never mutated. Each key is copied as well.
     */
    private NBTTagCompound encode(Map<NBTTagCompound, DysonStorageAmount> contents) {
        NBTTagCompound root = carrier.func_77978_p();
        root = root == null ? new NBTTagCompound()
                : (NBTTagCompound) root.func_74737_b();
        NBTTagList entries = new NBTTagList();
        for (Map.Entry<NBTTagCompound, DysonStorageAmount> entry : contents.entrySet()) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74782_a("key", entry.getKey().func_74737_b());
            entry.getValue().write(tag, "amount");
            entries.func_74742_a(tag);
        }
        root.func_74782_a(CONTENTS, entries);
        return root;
    }

    /**
     * Without a host, changes still reach the stack but no save is requested.
     */
    private void notifyChanged() {
        if (host != null) host.saveChanges(this);
    }
}
