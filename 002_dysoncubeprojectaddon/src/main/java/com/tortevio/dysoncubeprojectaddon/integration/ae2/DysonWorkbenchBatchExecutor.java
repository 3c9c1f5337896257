/*
 * Runs batch crafting requests for Dyson workbench units on an AE2 grid. The flow plans against a
 * snapshot of network sources, extracts the inputs, then delivers the outputs, or refunds the
 * inputs if extraction comes up short. Every step is written to a DysonBatchRequestSavedData
 * journal entry before storage is touched, so an interrupted request can be resumed, cancelled or
 * flagged for review. execute feeds planNewOutput and then executePrepared, which hands off to
 * deliver. resume and cancel first settle any in-flight transfer through recoverInFlight.
 * calculateNormalPlan serves AE2's ordinary crafting path and returns null so AE2 falls back to
 * its own calculation.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchOutputRouter;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchRequestRecovery;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchSourceAllocator;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CompiledWorkbenchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingPlanSession;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.NetworkWorkbenchCraftingPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.PlanningFallback;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchBatchPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchBatchPlanner;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchCompressionChain;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchMaterialPlan;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.WorkbenchRecipe;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;
import com.tortevio.dysoncubeprojectaddon.world.DysonBatchRequestSavedData;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

public final class DysonWorkbenchBatchExecutor {

    /**
     * Node cap handed to each CraftingPlanSession used by the general planner.
     */
    private static final int MAX_PLAN_NODES = 4096;
    /**
     * Limit on transfers within one deliver call; past it, deliver returns early and leaves the
     * request pending for a later resume.
     */
    private static final int MAX_OUTPUT_TRANSFERS_PER_CALL = 128;
    /**
     * Planning time budget for the general planner: 25,000,000 ns is 25 ms.
     */
    private static final long PLAN_BUDGET_NANOS = 25_000_000L;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DysonWorkbenchBatchExecutor() {
    }

    /**
     * True only when the grid has at least one symbolic crafting unit and at least one symbolic
     * parallel unit. Both flags carry across the two passes below, so a crafting unit found
     * through a machine node and a parallel unit found through a CPU cluster still count together.
     */
    public static boolean hasBatchUnits(IGrid grid) {
        boolean hasCraftingUnit = false;
        boolean hasParallelUnit = false;

        // First pass: only machine classes assignable to CraftingBlockEntity are looked at.
        for (Class<?> machineClass : grid.getMachineClasses()) {
            if (!CraftingBlockEntity.class.isAssignableFrom(machineClass)) {
                continue;
            }
            for (IGridNode node : grid.getMachineNodes(machineClass)) {
                // Skips nodes from another grid, inactive nodes, owners that are not
                // CraftingBlockEntity, units whose m_58901_ is true, and nodes that are not the
                // unit's own actionable node, so each unit is judged once through its own node.
                if (node.getGrid() != grid || !node.isActive() ||
                        !(node.getOwner() instanceof CraftingBlockEntity unit) ||
                        unit.m_58901_() || unit.getActionableNode() != node) {
                    continue;
                }
                BlockState state = unit.m_58900_();
                hasCraftingUnit |= DysonCraftingUnitBlock.isSymbolicCraftingUnit(state);
                hasParallelUnit |= DysonCraftingUnitBlock.isSymbolicParallelUnit(state);
                // Returns as soon as both kinds are seen, so the remaining nodes and clusters are
                // never scanned.
                if (hasCraftingUnit && hasParallelUnit) {
                    return true;
                }
            }
        }

        // Second pass: units reachable through live, active crafting CPU clusters on this same
        // grid.
        for (ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
            if (!(cpu instanceof CraftingCPUCluster cluster) ||
                    cluster.isDestroyed() || !cluster.isActive() || cluster.getGrid() != grid) {
                continue;
            }
            Iterator<CraftingBlockEntity> members = cluster.getBlockEntities();
            while (members.hasNext()) {
                CraftingBlockEntity unit = members.next();
                // Skips members whose m_58901_ is true or whose cluster reference points at a
                // different cluster.
                if (unit.m_58901_() || unit.getCluster() != cluster) {
                    continue;
                }
                BlockState state = unit.m_58900_();
                hasCraftingUnit |= DysonCraftingUnitBlock.isSymbolicCraftingUnit(state);
                hasParallelUnit |= DysonCraftingUnitBlock.isSymbolicParallelUnit(state);
                if (hasCraftingUnit && hasParallelUnit) {
                    return true;
                }
            }
        }
        // Also reached for a grid with no crafting units at all, or with only one of the two
        // kinds.
        return false;
    }

    /**
     * Plans an ordinary AE2 crafting request directly from the grid's sources and patterns. Null
     * whenever the workbench can't take it (no Dyson units, unsupported output, no power, or the
     * planner falls back), so AE2's own calculation runs instead.
     */
    public static NetworkWorkbenchCraftingPlan calculateNormalPlan(
            Level level, IGrid grid, IActionSource source, AEKey output, long amount) {
        // Any null argument, a non-positive amount, a non-item or unsupported key, a grid without
        // both unit kinds, or an unpowered network hands the request back to AE2.
        if (level == null || grid == null || source == null || amount <= 0
                || !(output instanceof AEItemKey item) || !BatchItemIdentity.supported(item)
                || !hasBatchUnits(grid) || !grid.getEnergyService().isNetworkPowered()) {
            return null;
        }
        try {
            // The snapshot supplies the available amounts used for planning.
            DysonNetworkBatchSources.Snapshot snapshot = DysonNetworkBatchSources.snapshot(grid, source);
            CompiledWorkbenchPlan<AEItemKey> plan = planNewOutput(item, CraftingQuantity.of(amount),
                    snapshot.available(), DysonWorkbenchPatterns.loader(level, grid));
            // A plan that takes any of the target from stock is not a new-output plan.
            if (!plan.requiresExecution() || !plan.availableTargetAmount().isZero()) {
                return null;
            }
            // Each accepted plan gets a fresh random id, and the requested amount is wrapped as a
            // GenericStack of the item.
            return new NetworkWorkbenchCraftingPlan(grid, plan, new GenericStack(item, amount), UUID.randomUUID());
        } catch (PlanningFallback | ArithmeticException | IllegalStateException | IllegalArgumentException failure) {
            LOGGER.debug("Dyson workbench left {} x {} to AE2: {}", amount, output, failure.getMessage());
            return null;
        }
    }

    /**
     * Builds the material plan and compiles it into the form that allocation and journaling
     * consume.
     */
    static CompiledWorkbenchPlan<AEItemKey> planNewOutput(
            AEItemKey output,
            CraftingQuantity requested,
            Map<AEItemKey, CraftingQuantity> available,
            Function<AEItemKey, List<WorkbenchRecipe<AEItemKey>>> loader) {
        return planMaterials(output, requested, available, loader).plan().compile();
    }

    /**
     * Tries three strategies in order: a verified compression chain from a base the indexed loader
     * identifies, then a compression chain built from tracked recipes, then the general batch
     * planner. The first one that applies wins.
     */
    static WorkbenchMaterialPlan<AEItemKey> planMaterials(
            AEItemKey output,
            CraftingQuantity requested,
            Map<AEItemKey, CraftingQuantity> available,
            Function<AEItemKey, List<WorkbenchRecipe<AEItemKey>>> loader) {
        // Works on a copy so the caller's map is left untouched, and drops the target so its own
        // stock is never offered as an input to itself.
        Map<AEItemKey, CraftingQuantity> inputs = new LinkedHashMap<>(available);
        inputs.remove(output);
        // Only DysonWorkbenchPatterns.Loader offers compressionBase; any other loader goes
        // straight to recipe-based planning.
        if (loader instanceof DysonWorkbenchPatterns.Loader indexed) {
            AEItemKey base = indexed.compressionBase(output, inputs);
            if (base != null) {
                // intValueExact throws ArithmeticException when the tier does not fit an int, and
                // the callers catch that as a planning failure.
                int tier = CompressedItem.getLevel(output.getReadOnlyStack()).intValueExact();
                return WorkbenchCompressionChain.planVerified(output, base, tier, requested, inputs);
            }
        }
        Map<String, WorkbenchRecipe<AEItemKey>> recipes = new LinkedHashMap<>();
        Map<AEItemKey, List<WorkbenchRecipe<AEItemKey>>> cached = new LinkedHashMap<>();
        // Caches recipe lookups and records every recipe the planner touched.
        Function<AEItemKey, List<WorkbenchRecipe<AEItemKey>>> tracked = item -> cached.computeIfAbsent(item, key -> {
            // computeIfAbsent means each item's recipes are loaded at most once per planning call,
            // and keying by recipe id collapses repeats of the same recipe.
            List<WorkbenchRecipe<AEItemKey>> candidates = loader.apply(key);
            candidates.forEach(recipe -> recipes.put(recipe.id(), recipe));
            return candidates;
        });
        // A null chain means the compression route could not plan this output, so the general
        // planner is tried next.
        if (BatchItemIdentity.isSupportedCompression(output)) {
            WorkbenchMaterialPlan<AEItemKey> chain =
                    WorkbenchCompressionChain.plan(output, requested, inputs, tracked);
            if (chain != null) {
                return chain;
            }
        }
        // The session caps the search at MAX_PLAN_NODES and PLAN_BUDGET_NANOS.
        WorkbenchBatchPlan<AEItemKey> plan = new WorkbenchBatchPlanner<>(tracked).plan(output, requested, inputs,
                new CraftingPlanSession<>(MAX_PLAN_NODES, PLAN_BUDGET_NANOS));
        // Uses the original available map, including any stock of the target, together with only
        // the recipes the planner actually touched.
        return WorkbenchMaterialPlan.from(plan, available, recipes);
    }

    /**
     * Public entry that looks up the level's journal and delegates.
     */
    public static Result execute(
            ServerLevel level, IGrid grid, IActionSource source, UUID owner, UUID terminal,
            UUID requestId, AEItemKey output, CraftingQuantity requested) {
        return execute(level, grid, source, DysonBatchRequestSavedData.get(level), owner, terminal,
                requestId, output, requested);
    }

    /**
     * Validates the arguments, treats a repeated request id as a resume, and otherwise plans and
     * executes a new request. The returned status is one of "invalid", "power", "inputs",
     * "recipe", "network", "stocked", or whatever the journaled request reports.
     */
    static Result execute(
            Level level, IGrid grid, IActionSource source, DysonBatchRequestSavedData journal,
            UUID owner, UUID terminal, UUID requestId, AEItemKey output,
            CraftingQuantity requested) {
        if (level == null || grid == null || source == null || owner == null || terminal == null
                || journal == null || requestId == null || output == null
                || !BatchItemIdentity.supported(output) || requested == null || requested.signum() <= 0) {
            return Result.rejected("invalid");
        }
        // A known request id resumes only when owner, terminal, output token and requested amount
        // all match; any mismatch is rejected rather than starting a second order under the same
        // id.
        DysonBatchRequestSavedData.Request previous = journal.get(requestId);
        if (previous != null) {
            if (!matches(previous, owner, terminal)
                    || !previous.output().equals(BatchItemIdentity.token(output))
                    || !previous.requested().equals(requested)) {
                return Result.rejected("invalid");
            }
            return resume(grid, source, journal, owner, terminal, requestId);
        }
        // Power is checked only for new requests here; a resumed request is checked inside resume.
        if (!grid.getEnergyService().isNetworkPowered()) {
            return Result.rejected("power");
        }

        DysonNetworkBatchSources.Snapshot snapshot;
        CompiledWorkbenchPlan<AEItemKey> plan;
        try {
            snapshot = DysonNetworkBatchSources.snapshot(grid, source);
            DysonWorkbenchPatterns.Loader recipeLoader = DysonWorkbenchPatterns.loader(level, grid);
            plan = planNewOutput(output, requested, snapshot.available(), recipeLoader);
        } catch (PlanningFallback | ArithmeticException failure) {
            LOGGER.debug("Dyson workbench planning rejected {} x {}: {}",
                    requested, output, failure.getMessage());
            // A MISSING_INPUTS fallback becomes "inputs"; every other fallback and any overflow
            // become "recipe".
            return Result.rejected(planningFailureStatus(failure));
        } catch (IllegalStateException unavailable) {
            return Result.rejected("network");
        }
        // When the network already holds enough, nothing is journaled and "stocked" is returned
        // with the request id and an empty remaining string.
        if (!plan.requiresExecution()) {
            return new Result("stocked", requestId, "");
        }
        return executePrepared(grid, source, journal, owner, terminal, requestId, plan, snapshot);
    }

    /**
     * Allocates sources, checks every claim, journals the request, then extracts claim by claim.
     * Each step is recorded before the move happens and settled after it. A full extraction moves
     * the request to OUTPUT_PENDING; a short one moves it to REFUND_PENDING. Either way deliver
     * runs next.
     */
    static Result executePrepared(
            IGrid grid, IActionSource source, DysonBatchRequestSavedData journal,
            UUID owner, UUID terminal, UUID requestId, CompiledWorkbenchPlan<AEItemKey> plan,
            DysonNetworkBatchSources.Snapshot snapshot) {
        // Guards against preparing the same request twice; an existing entry is only reported
        // back.
        if (journal.get(requestId) != null) {
            return result(journal.get(requestId));
        }
        Optional<BatchSourceAllocator.Allocation<AEItemKey, DysonNetworkBatchSources.Mount>> allocation =
                BatchSourceAllocator.allocate(plan.inputDebits(), snapshot.sources());
        if (allocation.isEmpty()) {
            return Result.rejected("inputs");
        }
        // Every claim is checked with a simulated debit before anything is journaled, so a refused
        // claim rejects the request with no journal entry left behind.
        for (BatchSourceAllocator.Claim<AEItemKey, DysonNetworkBatchSources.Mount> claim :
                allocation.orElseThrow().claims()) {
            DysonNetworkBatchSources.Mount origin = claim.source().token();
            if (!origin.permits(claim.source().key(), claim.amount(), true, source)) {
                return Result.rejected("inputs");
            }
        }
        // The journal stores amounts keyed by item tokens, so a request can be replayed without
        // live AE2 keys.
        DysonBatchRequestSavedData.Request request = journal.prepare(
                requestId, owner, terminal, BatchItemIdentity.token(plan.target()),
                plan.requestedAmount(), amounts(plan.inputDebits()), amounts(plan.finalOutputs()));
        journal.put(request.withState(DysonBatchRequestSavedData.State.EXTRACTING));
        try {
            for (BatchSourceAllocator.Claim<AEItemKey, DysonNetworkBatchSources.Mount> claim :
                    allocation.orElseThrow().claims()) {
                // Re-read on each pass because every put replaces the stored request.
                request = journal.get(requestId);
                DysonNetworkBatchSources.Mount origin = claim.source().token();
                DysonBatchRequestSavedData.Transfer transfer = transfer(
                        request, origin.locator(true),
                        BatchItemIdentity.token(claim.source().key()),
                        claim.amount(), true);
                // The transfer is recorded as in flight before items move, so an interruption
                // leaves evidence for recoverInFlight.
                journal.put(request.start(transfer));
                CraftingQuantity extracted;
                if (origin.cell() != null) {
                    // A cell transfer is applied all or nothing under the transfer id. An empty
                    // locator counts as not accepted, so the claim is refunded instead.
                    boolean accepted = !transfer.cell().isEmpty() && apply(origin, transfer);
                    extracted = accepted ? claim.amount() : CraftingQuantity.zero();
                } else {
                    // Plain storage can extract less than asked, and the actual amount is what
                    // gets recorded.
                    extracted = CraftingQuantity.of(origin.storage().extract(claim.source().key(),
                            finite(claim.amount()), Actionable.MODULATE, source));
                }
                request = journal.get(requestId).finish(extracted);
                journal.put(request);
                // A short extraction aborts the batch and refunds whatever was already taken.
                if (extracted.compareTo(claim.amount()) != 0) {
                    journal.put(request.withState(DysonBatchRequestSavedData.State.REFUND_PENDING));
                    return deliver(grid, source, journal, requestId);
                }
            }
            // Reached only when every claim was extracted in full.
            journal.put(journal.get(requestId).withState(
                    DysonBatchRequestSavedData.State.OUTPUT_PENDING));
            return deliver(grid, source, journal, requestId);
        } catch (RuntimeException failure) {
            return interrupted(journal, requestId, failure);
        } finally {
            // Runs on every exit path so the grid's cached storage view reflects the changes made
            // directly to cells.
            grid.getStorageService().invalidateCache();
        }
    }

    /**
     * Public entry that resolves the level's journal and delegates.
     */
    public static Result resume(
            ServerLevel level, IGrid grid, IActionSource source, UUID owner,
            UUID terminal, UUID requestId) {
        return resume(grid, source, DysonBatchRequestSavedData.get(level), owner, terminal, requestId);
    }

    /**
     * Continues a journaled request for its owner and terminal. It settles any in-flight transfer,
     * advances the state after extraction, then delivers.
     */
    static Result resume(
            IGrid grid, IActionSource source, DysonBatchRequestSavedData journal,
            UUID owner, UUID terminal, UUID requestId) {
        if (grid == null || source == null || owner == null || terminal == null
                || journal == null || requestId == null) {
            return Result.rejected("invalid");
        }
        DysonBatchRequestSavedData.Request request = journal.get(requestId);
        if (request == null || !matches(request, owner, terminal)) {
            return Result.rejected("invalid");
        }
        // A request that is no longer pending is only reported.
        if (!request.state().pending()) {
            return result(request);
        }
        // A request flagged for review is never advanced automatically.
        if (request.state() == DysonBatchRequestSavedData.State.NEEDS_REVIEW) {
            return result(request);
        }
        if (!grid.getEnergyService().isNetworkPowered()) {
            // Unlike a rejection, this keeps the request id, so the caller can retry once power
            // returns.
            return new Result("power", requestId, "");
        }
        try {
            // False means the in-flight transfer could not be settled; the request is reported as
            // it now stands, which may be unchanged or marked NEEDS_REVIEW.
            if (!recoverInFlight(grid, source, journal, requestId)) {
                return result(journal.get(requestId));
            }
            request = journal.get(requestId);
            // BatchRequestRecovery decides which state follows extraction before delivery runs.
            journal.put(BatchRequestRecovery.afterExtraction(request));
            return deliver(grid, source, journal, requestId);
        } catch (RuntimeException failure) {
            return interrupted(journal, requestId, failure);
        } finally {
            grid.getStorageService().invalidateCache();
        }
    }

    /**
     * Settles the transfer that was in flight when a request stopped. It returns true when nothing
     * was in flight or a cell receipt proves the transfer completed. A locator without the
     * "dyson-cell/" prefix, including an empty one, offers no receipt to check and goes to
     * NEEDS_REVIEW. No matching mount returns false but leaves the state alone, so a later call
     * can retry once the cell is back on the grid.
     */
    static boolean recoverInFlight(
            IGrid grid, IActionSource source, DysonBatchRequestSavedData journal, UUID requestId) {
        DysonBatchRequestSavedData.Request request = journal.get(requestId);
        DysonBatchRequestSavedData.Transfer current = request.inFlight();
        if (current == null) {
            return true;
        }
        if (!current.cell().startsWith("dyson-cell/")) {
            journal.put(request.withState(DysonBatchRequestSavedData.State.NEEDS_REVIEW));
            return false;
        }
        // Candidates are matched by comparing locator(false) with the locator recorded on the
        // transfer.
        List<DysonNetworkBatchSources.Mount> mounts = DysonNetworkBatchSources.mounts(grid).stream()
                .filter(candidate -> candidate.locator(false).equals(current.cell()))
                .toList();
        if (mounts.isEmpty()) {
            return false;
        }
        // Only an unambiguous cell with a receipt proves the interrupted transfer completed.
        if (mounts.size() == 1 && mounts.get(0).cell().hasBatchReceipt(current.id())) {
            // The receipt shows the whole recorded amount moved, so it is finished with that
            // amount.
            journal.put(request.finish(current.amount()));
            return true;
        }
        journal.put(request.withState(DysonBatchRequestSavedData.State.NEEDS_REVIEW));
        return false;
    }

    public static Result cancel(
            ServerLevel level, IGrid grid, IActionSource source, UUID owner,
            UUID terminal, UUID requestId) {
        // Checked here because journal lookup needs the level.
        if (level == null) {
            return Result.rejected("invalid");
        }
        return cancel(level, grid, source, DysonBatchRequestSavedData.get(level), owner,
                terminal, requestId);
    }

    /**
     * Cancels a request by settling any in-flight transfer, asking BatchRequestRecovery for the
     * cancelled form, and delivering the resulting refund when the network has power.
     */
    static Result cancel(
            Level level, IGrid grid, IActionSource source, DysonBatchRequestSavedData journal,
            UUID owner, UUID terminal, UUID requestId) {
        if (level == null || grid == null || source == null || owner == null
                || terminal == null || journal == null || requestId == null) {
            return Result.rejected("invalid");
        }
        DysonBatchRequestSavedData.Request request = journal.get(requestId);
        if (request == null || !matches(request, owner, terminal)) {
            return Result.rejected("invalid");
        }
        // A request already waiting on output delivery is not cancelled; it is only reported.
        if (request.state() == DysonBatchRequestSavedData.State.OUTPUT_PENDING) {
            return result(request);
        }
        try {
            if (request.inFlight() != null) {
                // Power is required only when an in-flight transfer has to be settled first.
                if (!grid.getEnergyService().isNetworkPowered()) {
                    return result(request);
                }
                if (!recoverInFlight(grid, source, journal, requestId)) {
                    return result(journal.get(requestId));
                }
            }
            request = journal.get(requestId);
            DysonBatchRequestSavedData.Request cancelled = BatchRequestRecovery.cancel(request);
            // An identical instance back from BatchRequestRecovery.cancel means the request cannot
            // be cancelled in its current state.
            if (cancelled == request) {
                return result(request);
            }
            journal.put(cancelled);
            // The cancellation stays journaled even without power; the refund waits for a later
            // resume.
            if (!grid.getEnergyService().isNetworkPowered()) {
                return result(cancelled);
            }
            return deliver(grid, source, journal, requestId);
        } catch (RuntimeException failure) {
            return interrupted(journal, requestId, failure);
        } finally {
            grid.getStorageService().invalidateCache();
        }
    }

    public static List<DysonBatchRequestSavedData.Request> pending(ServerLevel level, UUID owner, UUID terminal) {
        // Missing arguments give an empty list instead of an error.
        if (level == null || owner == null || terminal == null) {
            return List.of();
        }
        return DysonBatchRequestSavedData.get(level).pending(owner, terminal);
    }

    /**
     * Moves outstanding items into network storage. In REFUND_PENDING that means the escrowed
     * inputs; otherwise the remaining outputs. It runs only when no transfer is in flight and the
     * state is one of those two; any other state is just reported. The final state is set only
     * once the outstanding map is empty.
     */
    static Result deliver(
            IGrid grid, IActionSource source, DysonBatchRequestSavedData journal, UUID requestId) {
        int transfers = 0;
        DysonBatchRequestSavedData.Request initial = journal.get(requestId);
        if (initial.inFlight() != null || (initial.state() != DysonBatchRequestSavedData.State.OUTPUT_PENDING
                && initial.state() != DysonBatchRequestSavedData.State.REFUND_PENDING)) {
            return result(initial);
        }
        boolean refund = initial.state() == DysonBatchRequestSavedData.State.REFUND_PENDING;
        Map<ResourceLocation, CraftingQuantity> outstanding =
                refund ? initial.escrow() : initial.remaining();
        // Mounts are listed once per call and reused for every item.
        List<DysonNetworkBatchSources.Mount> mounts = DysonNetworkBatchSources.mounts(grid);
        // Iterates the keys from the first read, while amounts are re-read from the journal on
        // each route.
        for (ResourceLocation item : outstanding.keySet()) {
            AEItemKey key = BatchItemIdentity.resolve(item);
            // An item token that no longer resolves is not moved, so it stays outstanding.
            if (key == null) {
                continue;
            }
            List<BatchOutputRouter.Destination<DysonNetworkBatchSources.Mount>> destinations =
                    mounts.stream()
                            .map(candidate -> new BatchOutputRouter.Destination<>(
                                    candidate, candidate.priority(),
                                    candidate.storage().isPreferredStorageFor(key, source)))
                            .toList();
            for (BatchOutputRouter.Destination<DysonNetworkBatchSources.Mount> route :
                    BatchOutputRouter.ordered(destinations)) {
                DysonBatchRequestSavedData.Request request = journal.get(requestId);
                CraftingQuantity amount = (refund ? request.escrow() : request.remaining())
                        .getOrDefault(item, CraftingQuantity.zero());
                if (amount.isZero()) {
                    // This item is fully placed, so the remaining routes are skipped.
                    break;
                }
                DysonNetworkBatchSources.Mount mount = route.storage();
                boolean exact = mount.cell() != null;
                if (exact) {
                    // A cell mount must take the whole outstanding amount in one simulated check,
                    // or it is passed over.
                    if (!mount.permits(key, amount, false, source)) {
                        continue;
                    }
                } else {
                    long bounded = finite(amount);
                    if (bounded <= 0L) {
                        continue;
                    }
                    long simulated = mount.storage().insert(key, bounded, Actionable.SIMULATE, source);
                    if (simulated <= 0L) {
                        continue;
                    }
                    // The amount is reduced to what the simulation accepts; for example, 1,000
                    // outstanding with 640 simulated journals a 640 transfer and leaves 360 for
                    // the next route.
                    amount = CraftingQuantity.of(simulated);
                }
                // The post-increment lets 128 transfers through in one call; the 129th returns
                // early with the request still pending.
                if (transfers++ >= MAX_OUTPUT_TRANSFERS_PER_CALL) {
                    return result(request);
                }
                String locator = mount.locator(true);
                // A cell mount with no locator is skipped, since recovery could not match it
                // later.
                if (exact && locator.isEmpty()) {
                    continue;
                }
                DysonBatchRequestSavedData.Transfer transfer =
                        transfer(request, locator, item, amount, false);
                // As in extraction, the transfer is journaled in flight before any items move.
                journal.put(request.start(transfer));
                CraftingQuantity accepted;
                if (exact) {
                    accepted = apply(mount, transfer) ? amount : CraftingQuantity.zero();
                } else {
                    // The real insert can accept less than the simulation, and the accepted amount
                    // is what gets recorded.
                    accepted = CraftingQuantity.of(
                            mount.storage().insert(key, finite(amount), Actionable.MODULATE, source));
                }
                journal.put(journal.get(requestId).finish(accepted));
            }
        }
        DysonBatchRequestSavedData.Request request = journal.get(requestId);
        // Partial delivery leaves the state unchanged so a later resume can continue.
        if ((refund ? request.escrow() : request.remaining()).isEmpty()) {
            journal.put(request.withState(refund
                    ? DysonBatchRequestSavedData.State.ROLLED_BACK
                    : DysonBatchRequestSavedData.State.COMMITTED));
        }
        return result(journal.get(requestId));
    }

    /**
     * Applies the transfer to the cell under its id, converting the ledger amount to the storage
     * amount type; recoverInFlight later checks that same id with hasBatchReceipt.
     */
    private static boolean apply(
            DysonNetworkBatchSources.Mount mount, DysonBatchRequestSavedData.Transfer transfer) {
        return mount.cell().applyBatchTransfer(transfer.id(), transfer.item(),
                DysonStorageAmount.fromLedger(transfer.amount().toFluxValue()), transfer.debit());
    }

    /**
     * debit is true for input extraction and false for output or refund delivery, matching the two
     * call sites.
     */
    private static DysonBatchRequestSavedData.Transfer transfer(
            DysonBatchRequestSavedData.Request request, String cell,
            ResourceLocation key, CraftingQuantity amount, boolean debit) {
        // The id is derived from the request and its operation counter, so a retried step reuses it.
        UUID id = UUID.nameUUIDFromBytes((request.id() + "/" + request.operation())
                .getBytes(StandardCharsets.UTF_8));
        // nameUUIDFromBytes yields a name-based UUID, so the same request and operation counter
        // always give the same id.
        return new DysonBatchRequestSavedData.Transfer(id, cell, key, amount, debit);
    }

    /**
     * Logs the failure. It flags NEEDS_REVIEW only when the in-flight transfer has an empty
     * locator, since no receipt can settle it; otherwise the state is left for resume to
     * reconcile.
     */
    private static Result interrupted(
            DysonBatchRequestSavedData journal, UUID id, RuntimeException failure) {
        LOGGER.error("Dyson workbench order {} interrupted", id, failure);
        DysonBatchRequestSavedData.Request request = journal.get(id);
        if (request.inFlight() != null && request.inFlight().cell().isEmpty()) {
            journal.put(request.withState(DysonBatchRequestSavedData.State.NEEDS_REVIEW));
        }
        return result(journal.get(id));
    }

    /**
     * Only a PlanningFallback whose reason is MISSING_INPUTS maps to "inputs"; every other reason
     * and any other exception map to "recipe".
     */
    static String planningFailureStatus(RuntimeException failure) {
        return failure instanceof PlanningFallback fallback
                && fallback.reason() == PlanningFallback.Reason.MISSING_INPUTS
                ? "inputs" : "recipe";
    }

    /**
     * A request is only visible to the same owner and terminal that created it.
     */
    private static boolean matches(
            DysonBatchRequestSavedData.Request request, UUID owner, UUID terminal) {
        return request.owner().equals(owner) && request.terminal().equals(terminal);
    }

    /**
     * Converts to a long for AE2 storage calls through BatchOutputRouter.ordinaryAmount; deliver
     * treats a non-positive result as nothing to move.
     */
    private static long finite(CraftingQuantity amount) {
        return BatchOutputRouter.ordinaryAmount(amount);
    }

    /**
     * Re-keys AE2 keys by item token for the journal; Map.copyOf makes the result unmodifiable and
     * does not keep insertion order.
     */
    private static Map<ResourceLocation, CraftingQuantity> amounts(
            Map<AEItemKey, CraftingQuantity> source) {
        Map<ResourceLocation, CraftingQuantity> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(BatchItemIdentity.token(key), value));
        return Map.copyOf(result);
    }

    private static Result result(DysonBatchRequestSavedData.Request request) {
        // Every state not listed, such as EXTRACTING or OUTPUT_PENDING, reports "pending".
        String status = switch (request.state()) {
            case COMMITTED -> "committed";
            case ROLLED_BACK -> "refunded";
            case NEEDS_REVIEW -> "review";
            case MANUALLY_RESOLVED -> "review_resolved";
            case REFUND_PENDING -> "refund_pending";
            default -> "pending";
        };
        // The remaining figure sums the escrow while a refund is pending, and the outstanding
        // outputs otherwise.
        String remaining = (request.state() == DysonBatchRequestSavedData.State.REFUND_PENDING
                ? request.escrow() : request.remaining())
                .values().stream()
                .reduce(CraftingQuantity.zero(), CraftingQuantity::add)
                .toString();
        return new Result(status, request.id(), remaining);
    }

    /**
     * Rejections carry a null request id and an empty remaining string, and so do the "stocked"
     * and "power" results built inline.
     */
    public record Result(String status, UUID requestId, String remaining) {
        static Result rejected(String reason) {
            return new Result(reason, null, "");
        }
    }
}
