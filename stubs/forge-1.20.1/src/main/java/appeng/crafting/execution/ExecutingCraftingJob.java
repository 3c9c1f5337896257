// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.execution;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/** A job running on a crafting CPU: the patterns still to push, what it waits for, its output. */
public class ExecutingCraftingJob {
    final CraftingLink link;
    final ListCraftingInventory waitingFor;
    final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    final ElapsedTimeTracker timeTracker;
    final GenericStack finalOutput;
    long remainingAmount;
    boolean suspended;

    ExecutingCraftingJob(ICraftingPlan plan, ListCraftingInventory.ChangeListener changeListener, CraftingLink link) {
        this.link = link;
        this.waitingFor = new ListCraftingInventory(changeListener);
        this.timeTracker = new ElapsedTimeTracker();
        this.finalOutput = plan.finalOutput();
        this.remainingAmount = finalOutput.amount();
        for (Map.Entry<IPatternDetails, Long> entry : plan.patternTimes().entrySet()) {
            tasks.computeIfAbsent(entry.getKey(), ignored -> new TaskProgress()).value += entry.getValue();
            for (GenericStack output : entry.getKey().getOutputs()) {
                timeTracker.addMaxItems(output.amount() * entry.getValue());
            }
        }
    }

    /** Rebuilds a saved job; patterns that no longer decode in the given level are dropped. */
    ExecutingCraftingJob(CompoundTag tag, ListCraftingInventory.ChangeListener changeListener, CraftingLink link,
            Level level) {
        this.link = link;
        this.waitingFor = new ListCraftingInventory(changeListener);
        this.waitingFor.readFromNBT(tag.m_128437_("waitingFor", Tag.TAG_COMPOUND));
        this.timeTracker = new ElapsedTimeTracker(tag.m_128469_("timeTracker"));
        this.finalOutput = GenericStack.readTag(tag.m_128469_("finalOutput"));
        this.remainingAmount = tag.m_128454_("remainingAmount");
        this.suspended = tag.m_128471_("suspended");
        ListTag saved = tag.m_128437_("tasks", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag task = saved.m_128728_(i);
            AEItemKey definition = AEItemKey.fromTag(task.m_128469_("pattern"));
            IPatternDetails details = definition == null || level == null ? null
                    : PatternDetailsHelper.decodePattern(definition, level);
            if (details != null) {
                tasks.computeIfAbsent(details, ignored -> new TaskProgress()).value += task.m_128454_("value");
            }
        }
    }

    CompoundTag writeToNBT() {
        CompoundTag tag = new CompoundTag();
        CompoundTag linkTag = new CompoundTag();
        link.writeToNBT(linkTag);
        tag.m_128365_("link", linkTag);
        tag.m_128365_("waitingFor", waitingFor.writeToNBT());
        tag.m_128365_("timeTracker", timeTracker.writeToNBT());
        tag.m_128365_("finalOutput", GenericStack.writeTag(finalOutput));
        tag.m_128356_("remainingAmount", remainingAmount);
        tag.m_128379_("suspended", suspended);
        ListTag saved = new ListTag();
        for (Map.Entry<IPatternDetails, TaskProgress> entry : tasks.entrySet()) {
            if (entry.getKey().getDefinition() == null) continue;
            CompoundTag task = new CompoundTag();
            task.m_128365_("pattern", entry.getKey().getDefinition().toTag());
            task.m_128356_("value", entry.getValue().value);
            saved.add(task);
        }
        tag.m_128365_("tasks", saved);
        return tag;
    }

    /** How many more times a pattern must be pushed. */
    static class TaskProgress {
        long value;
    }
}
