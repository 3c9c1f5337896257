/*
 * Holds exact item and fluid totals, keyed by registry name, as BigDecimal values that may carry
 * fractions, and holds processing-input transactions checked against a per-inventory UUID. Amounts
 * come in through addItem and addFluid, and they leave as whole units through debits, reservations
 * or simulated and real extractions. Any entry that drops to zero is removed. Every public and
 * package method is synchronized on the instance, so the two maps, the transactions and the
 * identity change together. save and load round-trip all four through NBT.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.common.registry.GameRegistry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class AbsoluteMiningInventory {
    private final Map<String, BigDecimal> items = new LinkedHashMap<>();
    private final Map<String, BigDecimal> fluids = new LinkedHashMap<>();
    /**
     * Replaced together with the identity on load, so transactions always pair with the identity
     * saved beside them.
     */
    private OreProcessingInputTransactions processingInputs = new OreProcessingInputTransactions();
    /**
     * A fresh random identity unless load restores a saved one.
     */
    private UUID processingIdentity = UUID.randomUUID();

    public synchronized UUID processingIdentity() {
        return this.processingIdentity;
    }

    synchronized OreProcessingInputTransactions.State processingInputState(UUID identity) {
        return this.processingInputs.state(identity);
    }

    synchronized boolean retainProcessingInput(UUID identity, boolean refundable) {
        return this.processingInputs.retain(identity, refundable);
    }

    synchronized boolean applyProcessingInput(UUID identity, String itemId, BigNumber itemAmount,
            OreProcessingInputTransactions.Action action) {
        // Zero, negative and unconvertible amounts are refused before delegating, so the
        // transactions only ever apply a positive exact decimal to the item map.
        if (itemAmount == null || itemAmount.signum() <= 0) {
            return false;
        }
        final BigDecimal decimalAmount;
        try {
            decimalAmount = decimal(itemAmount);
        } catch (ArithmeticException unsupported) {
            return false;
        }
        return this.processingInputs.apply(this.items, identity, itemId, decimalAmount, action);
    }

    public synchronized void addItem(ItemStack stack, BigNumber amount) {
        if (stack == null || amount == null || amount.signum() <= 0) return;
        add(items, itemId(stack), amount);
    }

    public synchronized void addFluid(FluidStack stack, BigNumber amount) {
        if (stack == null || amount == null || amount.signum() <= 0) return;
        add(fluids, FluidRegistry.getFluidName(stack.getFluid()), amount);
    }

    private static void add(Map<String, BigDecimal> values, String id, BigNumber amount) {
        if (id == null) return;
        // Merge creates the entry or adds to it; because callers pass only positive amounts, no
        // zero entry is stored here.
        values.merge(id, decimal(amount), BigDecimal::add);
    }

    public synchronized BigNumber itemAmount(String itemId) {
        // Absent ids report zero rather than null.
        return copy(items.get(itemId));
    }

    synchronized BigDecimal exactItemAmount(String itemId) {
        return items.getOrDefault(itemId, BigDecimal.ZERO);
    }

    public synchronized BigInteger wholeItemAmount(String itemId) {
        // Truncates toward zero, so 2.75 stored reports 2.
        return exactItemAmount(itemId).toBigInteger();
    }

    /**
     * All-or-nothing: each entry's new total is checked and staged in next before anything is
     * written, so one null id, non-positive request or overdraw (taking 5 from 3) returns false
     * and leaves the map untouched.
     */
    synchronized boolean changeAutomaticInputs(Map<String, BigInteger> amounts, boolean refund) {
        if (amounts.isEmpty()) return false;
        final var next = new LinkedHashMap<String, BigDecimal>();
        for (final var entry : amounts.entrySet()) {
            final var itemId = entry.getKey();
            if (itemId == null || entry.getValue().signum() <= 0) return false;
            final var requested = new BigDecimal(entry.getValue());
            final var current = exactItemAmount(itemId);
            final var updated = refund ? current.add(requested) : current.subtract(requested);
            if (updated.signum() < 0) return false;
            next.put(itemId, updated);
        }
        next.forEach((itemId, amount) -> {
            // A result of exactly zero removes the key rather than storing zero.
            if (amount.signum() == 0) items.remove(itemId);
            else items.put(itemId, amount);
        });
        return true;
    }

    public synchronized BigNumber fluidAmount(String fluidId) {
        return copy(fluids.get(fluidId));
    }

    public synchronized BigNumber totalItems() { return new BigNumber(exactTotalItems()); }

    synchronized BigDecimal exactTotalItems() {
        return total(items);
    }

    public synchronized BigNumber totalFluids() { return new BigNumber(total(fluids)); }

    public synchronized List<String> itemIds() {
        return new ArrayList<>(items.keySet());
    }

    public synchronized List<String> fluidIds() {
        return new ArrayList<>(fluids.keySet());
    }

    /**
     * Visits only ids holding at least one whole unit whose key parses to a registered item;
     * fractions are dropped, so 3.9 is offered as 3.
     */
    synchronized void visitWholeItems(BiConsumer<ItemStack, BigInteger> visitor) {
        items.forEach((id, amount) -> {
            final var whole = amount.toBigInteger();
            final var stack = whole.signum() > 0 ? parseItem(id) : null;
            if (stack != null) visitor.accept(stack, whole);
        });
    }

    synchronized void visitWholeFluids(BiConsumer<FluidStack, BigInteger> visitor) {
        fluids.forEach((id, amount) -> {
            final var whole = amount.toBigInteger();
            final var fluid = whole.signum() > 0 ? FluidRegistry.getFluid(id) : null;
            // The fluid goes out as a one-unit template, with the whole amount passed separately
            // because it may exceed an int.
            if (fluid != null) visitor.accept(new FluidStack(fluid, 1), whole);
        });
    }

    synchronized long debitItems(ItemStack stack, long requested, boolean commit) {
        // Stored keys record only item and metadata, so a stack carrying NBT can never match and
        // debits nothing.
        return stack.func_77942_o() ? 0L : debitWhole(items, itemId(stack), requested, commit);
    }

    synchronized long debitFluids(FluidStack stack, long requested, boolean commit) {
        return stack.tag != null ? 0L : debitWhole(fluids, FluidRegistry.getFluidName(stack.getFluid()), requested, commit);
    }

    /**
     * Takes the whole part of the stored amount, capped at the request, and leaves the fraction
     * behind: 4.5 with a request of 10 reserves 4 and keeps 0.5.
     */
    synchronized BigInteger reserveWhole(boolean fluid, String id, BigInteger requested) {
        final var values = fluid ? fluids : items;
        final var amount = values.getOrDefault(id, BigDecimal.ZERO);
        final var reserved = amount.toBigInteger().min(requested);
        if (reserved.signum() <= 0) return BigInteger.ZERO;
        final var remainder = amount.subtract(new BigDecimal(reserved));
        if (remainder.signum() == 0) values.remove(id);
        else values.put(id, remainder);
        return reserved;
    }

    synchronized void refundWhole(boolean fluid, String id, BigInteger amount) {
        // Adds back without any ceiling; zero or negative amounts are ignored.
        if (amount.signum() <= 0) return;
        (fluid ? fluids : items).merge(id, new BigDecimal(amount), BigDecimal::add);
    }

    private static long debitWhole(Map<String, BigDecimal> values, String id,
            long requested, boolean commit) {
        final var available = values.get(id);
        if (available == null || requested <= 0) return 0L;
        // The request bounds the minimum, so longValue cannot overflow, and fractions truncate:
        // 2.5 available with 5 requested takes 2 and leaves 0.5, while 0.4 available takes 0.
        // Without commit the count is only reported.
        final var taken = available.min(BigDecimal.valueOf(requested)).longValue();
        if (!commit || taken <= 0) return taken;
        final var remainder = available.subtract(BigDecimal.valueOf(taken));
        if (remainder.signum() == 0) values.remove(id);
        else values.put(id, remainder);
        return taken;
    }

    /**
     * Reads by position in key order and only simulates, so the contents never change; at most 64
     * units, and fewer when the item's stack limit is lower.
     */
    public synchronized ItemStack itemStack(int requestedIndex) {
        final var ids = itemIds();
        return requestedIndex >= 0 && requestedIndex < ids.size()
                ? extractItem(ids.get(requestedIndex), 64, true)
                : null;
    }

    /**
     * Same positional read for fluids, simulated and capped only by the int range.
     */
    public synchronized FluidStack fluidStack(int requestedIndex) {
        final var ids = fluidIds();
        return requestedIndex >= 0 && requestedIndex < ids.size()
                ? extractFluid(ids.get(requestedIndex), Integer.MAX_VALUE, true)
                : null;
    }

    public synchronized ItemStack extractItem(String itemId, long requested, boolean simulate) {
        if (requested <= 0 || !items.containsKey(itemId)) return null;
        final var template = parseItem(itemId);
        if (template == null) return null;
        // The request is also capped by the stack limit the parsed template reports, so one
        // returned stack never exceeds it.
        final var amount = extract(items, itemId, (int) Math.min(requested, template.func_77976_d()), simulate);
        if (amount == 0) return null;
        template.field_77994_a = amount;
        return template;
    }

    public synchronized FluidStack extractFluid(String fluidId, long requested, boolean simulate) {
        if (requested <= 0 || !fluids.containsKey(fluidId)) return null;
        final var fluid = FluidRegistry.getFluid(fluidId);
        if (fluid == null) return null;
        final var amount = extract(fluids, fluidId, (int) Math.min(Integer.MAX_VALUE, requested), simulate);
        return amount == 0 ? null : new FluidStack(fluid, amount);
    }

    private static int extract(Map<String, BigDecimal> values, String id, int requested, boolean simulate) {
        final var available = values.get(id);
        // Callers have already checked that the id is present. Because the int request bounds the
        // minimum, intValue is exact apart from truncating fractions.
        final var extracted = available.min(BigDecimal.valueOf(requested)).intValue();
        if (extracted <= 0 || simulate) return extracted;
        final var remainder = available.subtract(BigDecimal.valueOf(extracted));
        if (remainder.signum() == 0) values.remove(id);
        else values.put(id, remainder);
        return extracted;
    }

    /**
     * "mod:name@3" yields registry name "mod:name" with damage 3. An empty mod or name part, or
     * metadata that is not a number, gives null, as does an unregistered item.
     */
    static ItemStack parseItem(String key) {
        final var metaSeparator = key.lastIndexOf('@');
        final var registryName = metaSeparator < 0 ? key : key.substring(0, metaSeparator);
        final var separator = registryName.indexOf(':');
        if (separator <= 0 || separator + 1 == registryName.length()) return null;
        final int damage;
        try {
            damage = metaSeparator < 0 ? 0 : Integer.parseInt(key.substring(metaSeparator + 1));
        } catch (NumberFormatException invalidDamage) {
            return null;
        }
        final var item = GameRegistry.findItem(registryName.substring(0, separator), registryName.substring(separator + 1));
        return item == null ? null : new ItemStack(item, 1, damage);
    }

    /**
     * Amounts are written as decimal strings unless MiningDecimalNbt reports that they need its
     * binary form.
     */
    public synchronized NBTTagCompound save() {
        final var tag = new NBTTagCompound();
        tag.func_74782_a("items", saveMap(items));
        tag.func_74782_a("fluids", saveMap(fluids));
        tag.func_74778_a("processingIdentity", processingIdentity.toString());
        tag.func_74782_a("processingInputs", processingInputs.save());
        return tag;
    }

    public synchronized void load(NBTTagCompound tag) {
        // Type 8 is an NBT string. The identity and transactions are decoded before the maps are
        // cleared, so an exception from either leaves the current contents in place.
        final var restoredIdentity = tag.func_150297_b("processingIdentity", 8)
                ? UUID.fromString(tag.func_74779_i("processingIdentity"))
                : UUID.randomUUID();
        final var restoredInputs = new OreProcessingInputTransactions();
        restoredInputs.load(tag.func_74775_l("processingInputs"));
        items.clear();
        fluids.clear();
        loadMap(tag.func_150295_c("items", 10), items);
        loadMap(tag.func_150295_c("fluids", 10), fluids);
        this.processingIdentity = restoredIdentity;
        this.processingInputs = restoredInputs;
    }

    private static NBTTagList saveMap(Map<String, BigDecimal> values) {
        final var list = new NBTTagList();
        values.forEach((id, amount) -> {
            final var entry = new NBTTagCompound();
            entry.func_74778_a("id", id);
            if (MiningDecimalNbt.needsBinary(amount)) {
                entry.func_74782_a("exact", MiningDecimalNbt.encode(amount));
            } else {
                entry.func_74778_a("exact", amount.toString());
            }
            list.func_74742_a(entry);
        });
        return list;
    }

    private static void loadMap(NBTTagList list, Map<String, BigDecimal> values) {
        for (int i = 0; i < list.func_74745_c(); i++) {
            final var entry = list.func_150305_b(i);
            final var id = entry.func_74779_i("id");
            if (id.isEmpty()) continue;
            try {
                // The "exact" value is preferred; otherwise a BigNumber under "amount" is
                // converted. Entries with an empty id, a non-positive amount or a decode error are
                // skipped individually.
                final var amount = entry.func_74764_b("exact")
                        ? MiningDecimalNbt.decode(entry, "exact")
                        : MiningDecimalNbt.supported(decimal(BigNumber.fromTag(entry.func_74775_l("amount"))));
                if (amount != null && amount.signum() > 0) values.put(id, amount);
            } catch (IllegalArgumentException | ArithmeticException malformedOrTooLarge) {
                // Malformed or unsupported entries are skipped.
            }
        }
    }

    private static String key(GameRegistry.UniqueIdentifier id, int metadata) {
        // Metadata 0 gets no suffix, and parseItem reads a bare key as damage 0, so both forms
        // name the same stack.
        return id.toString() + (metadata == 0 ? "" : "@" + metadata);
    }

    static String itemId(ItemStack stack) {
        final var id = GameRegistry.findUniqueIdentifierFor(stack.func_77973_b());
        return id == null ? null : key(id, stack.func_77960_j());
    }

    private static BigNumber copy(BigDecimal value) {
        return value == null ? BigNumber.valueOf(0L) : new BigNumber(value);
    }

    private static BigDecimal total(Map<String, BigDecimal> values) {
        return values.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static BigDecimal decimal(BigNumber value) {
        // The value is the coefficient times ten to the exponent, so coefficient 15 with exponent
        // 2 gives 1500; an exponent outside the int range throws ArithmeticException.
        return value.getCoefficient().scaleByPowerOfTen(value.toBigIntegerExponent().intValueExact());
    }
}
