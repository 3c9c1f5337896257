// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableObject;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.crafting.UnsuitableCpus;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * A grid's crafting: the patterns the ICraftingProvider services of its active nodes offer, the CPUs its
 * crafting blocks form, and the links of running jobs. Each grid tick runs every CPU's logic once. Items
 * inserted into the network go first to the CPUs waiting for them (see {@link #waitingStorage()}).
 */
public class CraftingService implements ICraftingService {
    private final IGrid grid;
    private final Map<IPatternDetails, List<ICraftingProvider>> providers = new LinkedHashMap<>();
    private final Map<AEKey, List<IPatternDetails>> byOutput = new LinkedHashMap<>();
    private final Set<CraftingLink> links = new LinkedHashSet<>();
    private final MEStorage waiting = new WaitingStorage();
    private boolean dirty = true;

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }

    /** The patterns are read again on next use. */
    public void refreshPatterns() {
        dirty = true;
    }

    private void update() {
        if (!dirty) return;
        dirty = false;
        providers.clear();
        byOutput.clear();
        for (IGridNode node : grid.getNodes()) {
            ICraftingProvider provider = node.getService(ICraftingProvider.class);
            if (provider == null || !node.isActive()) continue;
            for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                providers.computeIfAbsent(pattern, ignored -> new ArrayList<>()).add(provider);
                for (GenericStack output : pattern.getOutputs()) {
                    List<IPatternDetails> patterns = byOutput.computeIfAbsent(output.what(), ignored -> new ArrayList<>());
                    if (!patterns.contains(pattern)) patterns.add(pattern);
                }
            }
        }
    }

    @Override
    public Set<ICraftingCPU> getCpus() {
        Set<ICraftingCPU> cpus = new LinkedHashSet<>();
        for (IGridNode node : grid.getNodes()) {
            if (node.getOwner() instanceof CraftingBlockEntity block && block.getCluster() != null
                    && !block.getCluster().isDestroyed()) {
                cpus.add(block.getCluster());
            }
        }
        return cpus;
    }

    @Override
    public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        update();
        return List.copyOf(byOutput.getOrDefault(whatToCraft, List.of()));
    }

    /** The keys some pattern makes that pass the filter. */
    public Set<AEKey> getCraftables(Predicate<AEKey> filter) {
        update();
        Set<AEKey> found = new LinkedHashSet<>();
        for (AEKey key : byOutput.keySet()) {
            if (filter.test(key)) found.add(key);
        }
        return found;
    }

    /** The providers offering the pattern. */
    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        update();
        return List.copyOf(providers.getOrDefault(pattern, List.of()));
    }

    public void addLink(CraftingLink link) {
        links.add(link);
    }

    /** Runs every CPU's logic once and forgets finished links. */
    public void tick() {
        update();
        links.removeIf(link -> link.isDone() || link.isCanceled());
        for (ICraftingCPU cpu : getCpus()) {
            if (cpu instanceof CraftingCPUCluster cluster) {
                cluster.craftingLogic.tickCraftingLogic(grid.getEnergyService(), this);
            }
        }
    }

    /**
     * A one-level plan: the first pattern making the key runs as often as needed, its inputs come from the
     * network storage, and whatever the storage lacks is reported missing (which makes the plan a simulation).
     * Sub-crafting of missing inputs is not planned.
     */
    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester,
            AEKey what, long amount, CalculationStrategy strategy) {
        // The strategy argument is ignored here: this stub always reports shortfalls as missing,
        // while AE2 can also plan to craft less according to CalculationStrategy.
        IActionSource source = requester == null ? null : requester.getActionSource();
        KeyCounter used = new KeyCounter();
        KeyCounter missing = new KeyCounter();
        Map<IPatternDetails, Long> times = new LinkedHashMap<>();
        IPatternDetails pattern = getCraftingFor(what).stream().findFirst().orElse(null);
        long perRun = 0;
        if (pattern != null) {
            for (GenericStack output : pattern.getOutputs()) {
                if (output.what().equals(what)) perRun += output.amount();
            }
        }
        if (perRun <= 0) {
            missing.add(what, amount);
        } else {
            long runs = (amount + perRun - 1) / perRun;
            times.put(pattern, runs);
            KeyCounter needed = new KeyCounter();
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                GenericStack first = input.getPossibleInputs()[0];
                needed.add(first.what(), first.amount() * input.getMultiplier() * runs);
            }
            MEStorage storage = grid.getStorageService().getInventory();
            for (var entry : needed) {
                long available = storage.extract(entry.getKey(), entry.getLongValue(), Actionable.SIMULATE, source);
                if (available > 0) used.add(entry.getKey(), available);
                if (available < entry.getLongValue()) missing.add(entry.getKey(), entry.getLongValue() - available);
            }
        }
        long bytes = amount;
        for (var entry : used) bytes += entry.getLongValue();
        ICraftingPlan plan = new Plan(new GenericStack(what, amount), bytes, !missing.isEmpty(), used, missing, times);
        // The future comes back already complete here; AE2 works out the plan on a background
        // thread and completes the future later.
        return CompletableFuture.completedFuture(plan);
    }

    /** Submits to the given CPU, or to the best suitable one when none is given. */
    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan plan, ICraftingRequester requester, ICraftingCPU target,
            boolean prioritizePower, IActionSource src) {
        if (plan == null || plan.simulation()) return CraftingSubmitResult.INCOMPLETE_PLAN;
        CraftingCPUCluster cpu;
        if (target instanceof CraftingCPUCluster chosen) {
            cpu = chosen;
        } else {
            cpu = findSuitableCraftingCPU(plan, prioritizePower, src, new MutableObject<>());
        }
        // No refusal counts are gathered on this path and the result carries none, unlike AE2,
        // whose no-CPU result reports why the CPUs were unsuitable.
        if (cpu == null) return CraftingSubmitResult.NO_CPU_FOUND;
        return cpu.submitJob(grid, plan, src, requester);
    }

    /**
     * The idle, online CPU big enough for the plan: preferred ones first, then by co-processors (fewest first, most
     * first when power is prioritized), then by storage, smallest first. Counts the refusals otherwise.
     */
    public CraftingCPUCluster findSuitableCraftingCPU(ICraftingPlan plan, boolean prioritizePower, IActionSource src,
            MutableObject<UnsuitableCpus> unsuitable) {
        int offline = 0;
        int busy = 0;
        int tooSmall = 0;
        int excluded = 0;
        List<CraftingCPUCluster> candidates = new ArrayList<>();
        for (ICraftingCPU cpu : getCpus()) {
            if (!(cpu instanceof CraftingCPUCluster cluster)) continue;
            if (!cluster.isActive()) {
                offline++;
            } else if (cluster.isBusy()) {
                busy++;
            } else if (cluster.getAvailableStorage() < plan.bytes()) {
                tooSmall++;
            } else if (!cluster.canBeAutoSelectedFor(src)) {
                excluded++;
            } else {
                candidates.add(cluster);
            }
        }
        if (candidates.isEmpty()) {
            if (unsuitable != null) unsuitable.setValue(new UnsuitableCpus(offline, busy, tooSmall, excluded));
            return null;
        }
        Comparator<CraftingCPUCluster> byThreads = Comparator.comparingInt(CraftingCPUCluster::getCoProcessors);
        if (prioritizePower) byThreads = byThreads.reversed();
        Comparator<CraftingCPUCluster> order = Comparator
                .comparing((CraftingCPUCluster cpu) -> !cpu.isPreferredFor(src))
                .thenComparing(byThreads)
                .thenComparingLong(CraftingCPUCluster::getAvailableStorage);
        candidates.sort(order);
        return candidates.get(0);
    }

    /** The network mount that hands inserted items to the CPUs waiting for them. */
    public MEStorage waitingStorage() {
        return waiting;
    }

    private final class WaitingStorage implements MEStorage {
        @Override
        public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
            for (ICraftingCPU cpu : getCpus()) {
                if (cpu instanceof CraftingCPUCluster cluster && cluster.craftingLogic.getWaitingFor(what) > 0) return true;
            }
            return false;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long inserted = 0;
            for (ICraftingCPU cpu : getCpus()) {
                if (inserted >= amount) break;
                if (cpu instanceof CraftingCPUCluster cluster) {
                    inserted += cluster.craftingLogic.insert(what, amount - inserted, mode);
                }
            }
            return inserted;
        }

        @Override
        public Component getDescription() {
            return Component.m_237113_("Crafting CPUs");
        }
    }

    private record Plan(GenericStack finalOutput, long bytes, boolean simulation, KeyCounter usedItems,
            KeyCounter missingItems, Map<IPatternDetails, Long> patternTimes) implements ICraftingPlan {
    }
}
