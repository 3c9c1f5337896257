// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * The crafting logic of one CPU cluster: at most one job, the items the CPU holds, and the pushing
 * of the job's patterns to the providers of the grid, a few per tick.
 */
public class CraftingCpuLogic {
    private final CraftingCPUCluster cluster;
    private ExecutingCraftingJob job;
    private final ListCraftingInventory inventory = new ListCraftingInventory(this::postChange);
    private final Set<Consumer<AEKey>> listeners = new HashSet<>();
    private ICraftingLink lastLink;
    private boolean cantStoreItems;
    private long lastModifiedOnTick;

    public CraftingCpuLogic(CraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    /** Starts the plan: takes the items it uses from the grid's storage and makes the job. */
    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource src,
            ICraftingRequester requester) {
        // AE2 only logs a warning when a job arrives while the inventory still holds items; this
        // stub refuses it as busy.
        if (job != null || !inventory.list.isEmpty()) return CraftingSubmitResult.CPU_BUSY;
        if (!cluster.isActive()) return CraftingSubmitResult.CPU_OFFLINE;
        if (plan.simulation()) return CraftingSubmitResult.INCOMPLETE_PLAN;
        if (cluster.getAvailableStorage() < plan.bytes()) return CraftingSubmitResult.CPU_TOO_SMALL;
        MEStorage storage = grid.getStorageService().getInventory();
        KeyCounter missing = new KeyCounter();
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            long available = storage.extract(used.getKey(), used.getLongValue(), Actionable.SIMULATE, src);
            if (available < used.getLongValue()) missing.add(used.getKey(), used.getLongValue() - available);
        }
        if (!missing.isEmpty()) return CraftingSubmitResult.missingIngredient(missing);
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            long extracted = storage.extract(used.getKey(), used.getLongValue(), Actionable.MODULATE, src);
            inventory.insert(used.getKey(), extracted, Actionable.MODULATE);
        }
        CraftingLink link = new CraftingLink(UUID.randomUUID(), cluster, requester);
        if (requester != null && grid.getCraftingService() instanceof CraftingService service) {
            service.addLink(link);
        }
        job = new ExecutingCraftingJob(plan, this::postChange, link);
        lastLink = link;
        cluster.updateOutput(plan.finalOutput());
        cluster.markDirty();
        postChange(plan.finalOutput().what());
        return CraftingSubmitResult.successful(link);
    }

    /** One server tick: stores leftovers when idle, otherwise pushes as many patterns as the co-processors allow. */
    public void tickCraftingLogic(IEnergyService energyService, CraftingService craftingService) {
        if (!cluster.isActive()) return;
        cantStoreItems = false;
        if (job == null) {
            storeItems();
            return;
        }
        // AE2 also cancels the job here when its link was canceled; this stub never checks the
        // link during a tick.
        if (job.suspended) return;
        // AE2 spreads the 1 + co-processors operations over the last three ticks; this stub allows
        // that many pushes on every tick.
        int maxPatterns = 1 + cluster.getCoProcessors();
        executeCrafting(maxPatterns, craftingService, energyService, cluster.getLevel());
    }

    /** Pushes up to maxPatterns patterns of the job to free providers; returns how many were pushed. */
    public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService,
            Level level) {
        ExecutingCraftingJob job = this.job;
        if (job == null || maxPatterns <= 0) return 0;
        int pushed = 0;
        for (Map.Entry<IPatternDetails, ExecutingCraftingJob.TaskProgress> task : new ArrayList<>(job.tasks.entrySet())) {
            IPatternDetails details = task.getKey();
            ExecutingCraftingJob.TaskProgress progress = task.getValue();
            if (progress.value <= 0) {
                job.tasks.remove(details);
                continue;
            }
            for (ICraftingProvider provider : craftingService.getProviders(details)) {
                if (provider.isBusy()) continue;
                while (pushed < maxPatterns && progress.value > 0) {
                    KeyCounter expectedOutputs = new KeyCounter();
                    KeyCounter expectedContainerItems = new KeyCounter();
                    KeyCounter[] inputs = CraftingCpuHelper.extractPatternInputs(details, inventory, level,
                            expectedOutputs, expectedContainerItems);
                    if (inputs == null) break;
                    double power = CraftingCpuHelper.calculatePatternPower(inputs);
                    if (energyService.extractAEPower(power, Actionable.SIMULATE, PowerMultiplier.CONFIG) < power - 0.01
                            || !provider.pushPattern(details, inputs)) {
                        CraftingCpuHelper.reinjectPatternInputs(inventory, inputs);
                        break;
                    }
                    energyService.extractAEPower(power, Actionable.MODULATE, PowerMultiplier.CONFIG);
                    for (Object2LongMap.Entry<AEKey> output : expectedOutputs) {
                        job.waitingFor.insert(output.getKey(), output.getLongValue(), Actionable.MODULATE);
                    }
                    for (Object2LongMap.Entry<AEKey> item : expectedContainerItems) {
                        job.waitingFor.insert(item.getKey(), item.getLongValue(), Actionable.MODULATE);
                    }
                    pushed++;
                    progress.value--;
                    cluster.markDirty();
                }
                if (progress.value <= 0) {
                    job.tasks.remove(details);
                    break;
                }
                if (pushed >= maxPatterns) return pushed;
            }
            if (this.job != job) break;
        }
        return pushed;
    }

    /**
     * Accepts what the job waits for: the final output goes to the requester (the rest stays in the
     * CPU), anything else joins the CPU inventory. Returns the amount accepted.
     */
    public long insert(AEKey what, long amount, Actionable mode) {
        ExecutingCraftingJob job = this.job;
        if (what == null || job == null || amount <= 0) return 0;
        long accepted = Math.min(amount, job.waitingFor.extract(what, amount, Actionable.SIMULATE));
        if (accepted <= 0 || mode == Actionable.SIMULATE) return Math.max(0, accepted);
        job.waitingFor.extract(what, accepted, Actionable.MODULATE);
        job.timeTracker.decrementItems(accepted);
        if (what.matches(job.finalOutput)) {
            long delivered = job.link.insert(what, accepted, Actionable.MODULATE);
            if (delivered < accepted) inventory.insert(what, accepted - delivered, Actionable.MODULATE);
            job.remainingAmount = Math.max(0, job.remainingAmount - accepted);
            if (job.remainingAmount <= 0) finishJob(true);
        } else {
            inventory.insert(what, accepted, Actionable.MODULATE);
        }
        cluster.markDirty();
        return accepted;
    }

    /** Pushes what the CPU holds into the grid's storage; flags what does not fit. */
    private void storeItems() {
        if (inventory.list.isEmpty()) return;
        IGrid grid = cluster.getGrid();
        if (grid == null) return;
        MEStorage storage = grid.getStorageService().getInventory();
        for (AEKey what : List.copyOf(inventory.list.keySet())) {
            long amount = inventory.list.get(what);
            long stored = storage.insert(what, amount, Actionable.MODULATE, cluster.getSrc());
            if (stored > 0) inventory.extract(what, stored, Actionable.MODULATE);
            if (stored < amount) cantStoreItems = true;
        }
        cluster.markDirty();
    }

    private void finishJob(boolean success) {
        ExecutingCraftingJob job = this.job;
        if (job == null) return;
        if (success) job.link.markDone();
        else job.link.cancel();
        List<AEKey> waited = List.copyOf(job.waitingFor.list.keySet());
        job.waitingFor.list.clear();
        this.job = null;
        // AE2 also stores the CPU's items right away when a job ends; this stub leaves them for
        // the next idle tick.
        waited.forEach(this::postChange);
        cluster.updateOutput(null);
        cluster.markDirty();
    }

    public void cancel() {
        finishJob(false);
    }

    public boolean hasJob() {
        return job != null;
    }

    public boolean isJobSuspended() {
        return job != null && job.suspended;
    }

    public void setJobSuspended(boolean suspended) {
        if (job != null && job.suspended != suspended) {
            job.suspended = suspended;
            cluster.markDirty();
        }
    }

    public ListCraftingInventory getInventory() {
        return inventory;
    }

    public GenericStack getFinalJobOutput() {
        return job == null ? null : job.finalOutput;
    }

    public ElapsedTimeTracker getElapsedTimeTracker() {
        return job == null ? new ElapsedTimeTracker() : job.timeTracker;
    }

    public ICraftingLink getLastLink() {
        return lastLink;
    }

    public long getLastModifiedOnTick() {
        return lastModifiedOnTick;
    }

    public long getStored(AEKey what) {
        return inventory.list.get(what);
    }

    public long getWaitingFor(AEKey what) {
        return job == null ? 0 : job.waitingFor.list.get(what);
    }

    /** How much of what the patterns still to push will make. */
    public long getPendingOutputs(AEKey what) {
        if (job == null) return 0;
        long pending = 0;
        for (Map.Entry<IPatternDetails, ExecutingCraftingJob.TaskProgress> task : job.tasks.entrySet()) {
            for (GenericStack output : task.getKey().getOutputs()) {
                if (what.equals(output.what())) pending += output.amount() * task.getValue().value;
            }
        }
        return pending;
    }

    public void getAllWaitingFor(Set<AEKey> keys) {
        if (job != null) keys.addAll(job.waitingFor.list.keySet());
    }

    /** Everything the CPU holds, waits for or will make. */
    public void getAllItems(KeyCounter out) {
        out.addAll(inventory.list);
        if (job == null) return;
        out.addAll(job.waitingFor.list);
        for (Map.Entry<IPatternDetails, ExecutingCraftingJob.TaskProgress> task : job.tasks.entrySet()) {
            for (GenericStack output : task.getKey().getOutputs()) {
                out.add(output.what(), output.amount() * task.getValue().value);
            }
        }
    }

    public boolean isCantStoreItems() {
        return cantStoreItems;
    }

    public void addListener(Consumer<AEKey> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<AEKey> listener) {
        listeners.remove(listener);
    }

    private void postChange(AEKey what) {
        Level level = cluster.getLevel();
        // AE2 stamps this with its own server tick counter; this stub uses the level's game time,
        // or counts up by one without a level.
        lastModifiedOnTick = level != null ? level.m_46467_() : lastModifiedOnTick + 1;
        for (Consumer<AEKey> listener : List.copyOf(listeners)) listener.accept(what);
    }

    public void writeToNBT(CompoundTag tag) {
        tag.m_128365_("inventory", inventory.writeToNBT());
        if (job != null) tag.m_128365_("job", job.writeToNBT());
    }

    public void readFromNBT(CompoundTag tag) {
        inventory.readFromNBT(tag.m_128437_("inventory", Tag.TAG_COMPOUND));
        job = null;
        if (tag.m_128425_("job", Tag.TAG_COMPOUND)) {
            CompoundTag saved = tag.m_128469_("job");
            CraftingLink link = new CraftingLink(saved.m_128469_("link"), cluster);
            job = new ExecutingCraftingJob(saved, this::postChange, link, cluster.getLevel());
            lastLink = link;
        }
    }
}
