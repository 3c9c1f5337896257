// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.world.level.Level;

/** Moves one pattern's worth of inputs out of a CPU inventory, and back. */
public final class CraftingCpuHelper {
    private CraftingCpuHelper() {
    }

    /**
     * Takes the inputs of one push of the pattern from the inventory, one counter per pattern input.
     * Adds the pattern outputs to expectedOutputs and the container items the inputs leave behind to
     * expectedContainerItems. Returns null, with the inventory unchanged, when an input is missing.
     */
    public static KeyCounter[] extractPatternInputs(IPatternDetails details, ListCraftingInventory sourceInv,
            Level level, KeyCounter expectedOutputs, KeyCounter expectedContainerItems) {
        IPatternDetails.IInput[] inputs = details.getInputs();
        KeyCounter[] holder = new KeyCounter[inputs.length];
        KeyCounter containerItems = new KeyCounter();
        for (int i = 0; i < inputs.length; i++) {
            KeyCounter taken = holder[i] = new KeyCounter();
            long remaining = inputs[i].getMultiplier();
            for (GenericStack possible : inputs[i].getPossibleInputs()) {
                if (remaining <= 0) break;
                AEKey what = possible.what();
                long per = possible.amount();
                if (per <= 0 || !inputs[i].isValid(what, level)) continue;
                long times = Math.min(remaining, sourceInv.extract(what, per * remaining, Actionable.SIMULATE) / per);
                if (times <= 0) continue;
                long extracted = sourceInv.extract(what, per * times, Actionable.MODULATE);
                taken.add(what, extracted);
                AEKey leftover = inputs[i].getRemainingKey(what);
                if (leftover != null) containerItems.add(leftover, extracted);
                remaining -= times;
            }
            if (remaining > 0) {
                reinjectPatternInputs(sourceInv, holder);
                return null;
            }
        }
        expectedContainerItems.addAll(containerItems);
        for (GenericStack output : details.getOutputs()) {
            expectedOutputs.add(output.what(), output.amount());
        }
        return holder;
    }

    /** AE power one push costs: one per item, one per thousand units of anything else. */
    public static double calculatePatternPower(KeyCounter[] inputs) {
        double power = 0;
        for (KeyCounter counter : inputs) {
            if (counter == null) continue;
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                power += entry.getKey() instanceof AEItemKey ? entry.getLongValue() : entry.getLongValue() / 1000.0;
            }
        }
        return power;
    }

    /** Puts extracted inputs back into the inventory. */
    public static void reinjectPatternInputs(ListCraftingInventory inventory, KeyCounter[] inputs) {
        for (KeyCounter counter : inputs) {
            if (counter == null) continue;
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
            }
        }
    }
}
