package com.tortevio.dysoncubeprojectaddon.processing;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * One resolved recipe run for the hub's manual inputs: the inputs it was planned for, what the
 * input slots hold once it is done, what it produces and what it costs. A plan is only run
 * while the hub's inputs still equal the ones it was planned for.
 */
final class OreProcessingRecipePlan {
    /** Saved arrays longer than this are corrupt; the hub has 4 input slots and 2 tanks. */
    private static final int MAX_SAVED_ENTRIES = 64;

    final ItemStack[] originalItems;
    final ItemStack[] remainingItems;
    final FluidStack[] originalFluids;
    final FluidStack[] remainingFluids;
    final ItemStack[] itemOutputs;
    final FluidStack[] fluidOutputs;
    final int energyRf;
    final int duration;
    final String source;
    /** Items the run consumes, keyed by OreProcessingHubTile.itemId; what smelt rules check. */
    final Map<String, BigInteger> processedItems;

    /**
     * Every array is copied stack by stack, so the plan never shares a stack with the hub or the
     * recipe it came from.
     */
    OreProcessingRecipePlan(ItemStack[] origItems, ItemStack[] remItems, FluidStack[] origFluids,
                            FluidStack[] remFluids, ItemStack[] itemOut, FluidStack[] fluidOut,
                            int energyRf, int duration, String source) {
        this.originalItems = copy(origItems);
        this.remainingItems = copy(remItems);
        this.originalFluids = copy(origFluids);
        this.remainingFluids = copy(remFluids);
        this.itemOutputs = copy(itemOut);
        this.fluidOutputs = copy(fluidOut);
        this.energyRf = energyRf;
        this.duration = duration;
        this.source = source == null ? "" : source;
        this.processedItems = Collections.unmodifiableMap(countConsumedItems(originalItems, remainingItems));
    }

    /** Saved state of a plan in progress. */
    static final class Saved {
        final OreProcessingRecipePlan plan;
        final int progress;

        Saved(OreProcessingRecipePlan plan, int progress) {
            this.plan = plan;
            this.progress = progress;
        }
    }

    /**
     * Per item id, how many the run takes: a slot left holding the same item (and tag) lost the
     * difference, a slot emptied or left holding something else lost its whole stack. Slots that
     * gained, and items without a registry id, count nothing.
     */
    static Map<String, BigInteger> countConsumedItems(ItemStack[] orig, ItemStack[] rem) {
        Map<String, BigInteger> consumed = new LinkedHashMap<>();
        if (orig == null) return consumed;
        for (int i = 0; i < orig.length; i++) {
            ItemStack before = present(orig[i]);
            if (before == null) continue;
            ItemStack after = rem == null || i >= rem.length ? null : present(rem[i]);
            int taken = after != null && before.func_77969_a(after) && ItemStack.func_77970_a(before, after)
                    ? before.field_77994_a - after.field_77994_a : before.field_77994_a;
            String id = OreProcessingHubTile.itemId(before);
            if (taken > 0 && id != null) consumed.merge(id, BigInteger.valueOf(taken), BigInteger::add);
        }
        return consumed;
    }

    /** True when the slots and tanks hold exactly what the plan was made for. */
    boolean matches(ItemStack[] items, FluidStack[] fluids) {
        if (items == null || fluids == null || items.length != originalItems.length
                || fluids.length != originalFluids.length) return false;
        for (int i = 0; i < items.length; i++) {
            if (!ItemStack.func_77989_b(present(items[i]), present(originalItems[i]))) return false;
        }
        for (int i = 0; i < fluids.length; i++) {
            FluidStack actual = present(fluids[i]);
            FluidStack planned = present(originalFluids[i]);
            if (actual == null || planned == null ? actual != planned
                    : !actual.isFluidEqual(planned) || actual.amount != planned.amount) return false;
        }
        return true;
    }

    /**
     * A plan the hub can run: it takes at least one input, lasts at least a tick, costs no negative
     * energy, leaves a remainder for every slot and tank, and produces only real stacks (possibly
     * none, when every chance output missed).
     */
    boolean valid() {
        if (duration < 1 || energyRf < 0 || processedItems.isEmpty()
                || remainingItems.length != originalItems.length
                || remainingFluids.length != originalFluids.length) return false;
        for (ItemStack output : itemOutputs) if (present(output) == null) return false;
        for (FluidStack output : fluidOutputs) if (present(output) == null) return false;
        return true;
    }

    NBTTagCompound save(int progress) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Progress", progress);
        tag.func_74768_a("EnergyRF", energyRf);
        tag.func_74768_a("Duration", duration);
        tag.func_74778_a("Source", source);
        writeItems(tag, "OrigItem", originalItems);
        writeItems(tag, "RemItem", remainingItems);
        writeItems(tag, "OutItem", itemOutputs);
        writeFluids(tag, "OrigFluid", originalFluids);
        writeFluids(tag, "RemFluid", remainingFluids);
        writeFluids(tag, "OutFluid", fluidOutputs);
        return tag;
    }

    /** The saved plan and progress, or null when the tag is damaged or the plan no longer valid. */
    static Saved load(NBTTagCompound tag) {
        if (tag == null) return null;
        try {
            ItemStack[] origItems = readItems(tag, "OrigItem");
            ItemStack[] remItems = readItems(tag, "RemItem");
            ItemStack[] itemOut = readItems(tag, "OutItem");
            FluidStack[] origFluids = readFluids(tag, "OrigFluid");
            FluidStack[] remFluids = readFluids(tag, "RemFluid");
            FluidStack[] fluidOut = readFluids(tag, "OutFluid");
            if (origItems == null || remItems == null || itemOut == null
                    || origFluids == null || remFluids == null || fluidOut == null) return null;
            OreProcessingRecipePlan plan = new OreProcessingRecipePlan(origItems, remItems, origFluids, remFluids,
                    itemOut, fluidOut, tag.func_74762_e("EnergyRF"), tag.func_74762_e("Duration"),
                    tag.func_74779_i("Source"));
            int progress = tag.func_74762_e("Progress");
            return plan.valid() && progress >= 0 && progress < plan.duration ? new Saved(plan, progress) : null;
        } catch (RuntimeException damaged) {
            return null;
        }
    }

    private static void writeItems(NBTTagCompound tag, String prefix, ItemStack[] stacks) {
        tag.func_74768_a(prefix + "Count", stacks.length);
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i] != null) tag.func_74782_a(prefix + i, stacks[i].func_77955_b(new NBTTagCompound()));
        }
    }

    private static void writeFluids(NBTTagCompound tag, String prefix, FluidStack[] stacks) {
        tag.func_74768_a(prefix + "Count", stacks.length);
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i] != null) tag.func_74782_a(prefix + i, stacks[i].writeToNBT(new NBTTagCompound()));
        }
    }

    /** Null when the count is out of range; a missing entry is an empty slot. */
    private static ItemStack[] readItems(NBTTagCompound tag, String prefix) {
        int count = tag.func_74762_e(prefix + "Count");
        if (count < 0 || count > MAX_SAVED_ENTRIES) return null;
        ItemStack[] stacks = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            if (tag.func_150297_b(prefix + i, 10)) stacks[i] = ItemStack.func_77949_a(tag.func_74775_l(prefix + i));
        }
        return stacks;
    }

    private static FluidStack[] readFluids(NBTTagCompound tag, String prefix) {
        int count = tag.func_74762_e(prefix + "Count");
        if (count < 0 || count > MAX_SAVED_ENTRIES) return null;
        FluidStack[] stacks = new FluidStack[count];
        for (int i = 0; i < count; i++) {
            if (tag.func_150297_b(prefix + i, 10)) stacks[i] = FluidStack.loadFluidStackFromNBT(tag.func_74775_l(prefix + i));
        }
        return stacks;
    }

    /** Empty stacks count as empty slots. */
    private static ItemStack present(ItemStack stack) {
        return stack == null || stack.func_77973_b() == null || stack.field_77994_a <= 0 ? null : stack;
    }

    private static FluidStack present(FluidStack stack) {
        return stack == null || stack.amount <= 0 ? null : stack;
    }

    private static ItemStack[] copy(ItemStack[] stacks) {
        ItemStack[] result = new ItemStack[stacks == null ? 0 : stacks.length];
        for (int i = 0; i < result.length; i++) result[i] = stacks[i] == null ? null : stacks[i].func_77946_l();
        return result;
    }

    private static FluidStack[] copy(FluidStack[] stacks) {
        FluidStack[] result = new FluidStack[stacks == null ? 0 : stacks.length];
        for (int i = 0; i < result.length; i++) result[i] = stacks[i] == null ? null : stacks[i].copy();
        return result;
    }
}
