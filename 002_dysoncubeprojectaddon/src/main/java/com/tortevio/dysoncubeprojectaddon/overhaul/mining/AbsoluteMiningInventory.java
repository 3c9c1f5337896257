package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * The mining hub's ledger: exact, possibly fractional item and fluid amounts keyed by registry id.
 * Finite extraction takes whole units only; exact extraction takes BigNumber amounts. Ore
 * processing debits it through the exactly-once input journal. Every access locks this instance.
 */
public final class AbsoluteMiningInventory implements OreProcessingInputInventory {
    /** One id and its amount, as listed by {@link #itemEntries()} and {@link #fluidEntries()}. */
    public record ExactEntry(ResourceLocation id, BigNumber amount) {
    }

    /** Insertion order keeps the listing order stable until a key is removed. */
    private final Map<ResourceLocation, BigNumber> items = new LinkedHashMap<>();
    private final Map<ResourceLocation, BigNumber> fluids = new LinkedHashMap<>();
    private OreProcessingInputTransactions processingInputs = new OreProcessingInputTransactions();
    private UUID processingIdentity = UUID.randomUUID();

    public synchronized void addItem(ItemStack stack, BigNumber amount) {
        if (stack == null || stack.m_41619_() || amount == null || amount.signum() <= 0) return;
        add(items, BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()), amount);
    }

    /** The stack only names the fluid; the amount is passed separately. */
    public synchronized void addFluid(FluidStack stack, BigNumber amount) {
        if (stack == null || stack.getFluid() == null || amount == null || amount.signum() <= 0) return;
        add(fluids, BuiltInRegistries.f_257020_.m_7981_(stack.getFluid()), amount);
    }

    @Override
    public synchronized List<ExactEntry> itemEntries() {
        return entries(items);
    }

    public synchronized List<ExactEntry> fluidEntries() {
        return entries(fluids);
    }

    /** A copy of the balance; absent ids read as zero. */
    @Override
    public synchronized BigNumber getItemAmount(ResourceLocation itemId) {
        return amount(items, itemId);
    }

    public synchronized BigNumber getFluidAmount(ResourceLocation fluidId) {
        return amount(fluids, fluidId);
    }

    /** Takes up to requested whole units (the fraction stays); returns how many were or would be taken. */
    public synchronized long extractItem(ResourceLocation itemId, long requested, boolean simulate) {
        return extractWhole(items, itemId, requested, simulate);
    }

    public synchronized long extractFluid(ResourceLocation fluidId, long requested, boolean simulate) {
        return extractWhole(fluids, fluidId, requested, simulate);
    }

    /** Takes up to amount exactly; returns by how much the balance went or would go down. */
    @Override
    public synchronized BigNumber extractItemExact(ResourceLocation itemId, BigNumber amount, boolean simulate) {
        return extractExact(items, itemId, amount, simulate);
    }

    public synchronized BigNumber extractFluidExact(ResourceLocation fluidId, BigNumber amount, boolean simulate) {
        return extractExact(fluids, fluidId, amount, simulate);
    }

    /**
     * Puts back an amount taken earlier. False, changing nothing, when the amount is not positive
     * or the balance would not grow by exactly that much.
     */
    public synchronized boolean restoreMeasured(ResourceLocation id, boolean item, BigNumber amount) {
        if (id == null || amount == null || amount.signum() <= 0) return false;
        Map<ResourceLocation, BigNumber> values = item ? items : fluids;
        BigNumber before = amount(values, id);
        BigNumber after = before.deepCopy().add(amount.deepCopy());
        if (after.deepCopy().subtract(amount.deepCopy()).compareTo(before) != 0) return false;
        values.put(id, after);
        return true;
    }

    /** Sets item balances back to a snapshot taken before a batch; false, changing nothing, for a negative one. */
    @Override
    public synchronized boolean restoreItems(Map<ResourceLocation, BigNumber> balances) {
        for (BigNumber balance : balances.values()) {
            if (balance == null || balance.signum() < 0) return false;
        }
        replaceItemBalances(balances);
        return true;
    }

    /** Writes the given item balances; a zero balance removes its id. */
    public synchronized void replaceItemBalances(Map<ResourceLocation, BigNumber> balances) {
        balances.forEach((id, balance) -> set(items, id, balance));
    }

    @Override
    public synchronized UUID processingInputIdentity() {
        return processingIdentity;
    }

    @Override
    public synchronized OreProcessingInputTransactions.Receipt processingInputReceipt(UUID transactionId) {
        return processingInputs.get(transactionId);
    }

    /** hold true pins the receipt against trimming; false lets it go. */
    @Override
    public synchronized boolean retainProcessingInput(UUID transactionId, boolean hold) {
        return hold ? processingInputs.protect(transactionId) : processingInputs.release(transactionId);
    }

    @Override
    public synchronized boolean applyProcessingInput(UUID transactionId, ResourceLocation itemId,
                                                     BigNumber requested, OreProcessingInputTransactions.Action action) {
        return processingInputs.apply(items, transactionId, itemId, requested, action);
    }

    public synchronized CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("items", saveMap(items));
        tag.m_128365_("fluids", saveMap(fluids));
        tag.m_128362_("processingIdentity", processingIdentity);
        tag.m_128365_("processingInputs", processingInputs.save());
        return tag;
    }

    /**
     * The journal and identity are read before the balances are cleared, so a bad journal throws
     * with the current state untouched. A missing identity gets a fresh one; malformed balance
     * entries are skipped.
     */
    public synchronized void load(CompoundTag tag) {
        UUID identity = tag.m_128403_("processingIdentity") ? tag.m_128342_("processingIdentity") : UUID.randomUUID();
        OreProcessingInputTransactions journal = tag.m_128441_("processingInputs")
                ? OreProcessingInputTransactions.load(tag.m_128469_("processingInputs"))
                : new OreProcessingInputTransactions();
        items.clear();
        fluids.clear();
        loadMap(tag.m_128437_("items", Tag.TAG_COMPOUND), items);
        loadMap(tag.m_128437_("fluids", Tag.TAG_COMPOUND), fluids);
        processingIdentity = identity;
        processingInputs = journal;
    }

    private static ListTag saveMap(Map<ResourceLocation, BigNumber> values) {
        ListTag list = new ListTag();
        values.forEach((id, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id.toString());
            entry.m_128365_("amount", amount.toTag());
            list.add(entry);
        });
        return list;
    }

    private static void loadMap(ListTag list, Map<ResourceLocation, BigNumber> values) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            if (id == null) continue;
            try {
                BigNumber amount = BigNumber.fromTag(entry.m_128469_("amount"));
                if (amount.signum() > 0) values.put(id, amount);
            } catch (IllegalArgumentException | ArithmeticException malformed) {
                // A malformed entry is dropped on its own.
            }
        }
    }

    private static void add(Map<ResourceLocation, BigNumber> values, ResourceLocation id, BigNumber amount) {
        values.merge(id, amount.deepCopy(), (old, added) -> old.deepCopy().add(added));
    }

    private static List<ExactEntry> entries(Map<ResourceLocation, BigNumber> values) {
        List<ExactEntry> result = new ArrayList<>(values.size());
        values.forEach((id, amount) -> result.add(new ExactEntry(id, amount.deepCopy())));
        return result;
    }

    private static BigNumber amount(Map<ResourceLocation, BigNumber> values, ResourceLocation id) {
        BigNumber value = id == null ? null : values.get(id);
        return value == null ? new BigNumber(0L) : value.deepCopy();
    }

    private static void set(Map<ResourceLocation, BigNumber> values, ResourceLocation id, BigNumber balance) {
        if (balance == null || balance.signum() <= 0) values.remove(id);
        else values.put(id, balance.deepCopy());
    }

    private static long extractWhole(Map<ResourceLocation, BigNumber> values, ResourceLocation id,
                                     long requested, boolean simulate) {
        BigNumber available = id == null ? null : values.get(id);
        if (available == null || requested <= 0L) return 0L;
        // quoteChunk keeps the whole part only: 2.5 available with 10 requested gives 2.
        long taken = available.quoteChunk(requested);
        if (taken <= 0L || simulate) return taken;
        set(values, id, available.deepCopy().subtract(BigNumber.valueOf(taken)));
        return taken;
    }

    private static BigNumber extractExact(Map<ResourceLocation, BigNumber> values, ResourceLocation id,
                                          BigNumber amount, boolean simulate) {
        BigNumber available = id == null ? null : values.get(id);
        if (available == null || amount == null || amount.signum() <= 0) return new BigNumber(0L);
        BigNumber remaining = available.deepCopy();
        BigNumber taken = remaining.extract(amount.deepCopy());
        if (!simulate && taken.signum() > 0) set(values, id, remaining);
        return taken;
    }
}
