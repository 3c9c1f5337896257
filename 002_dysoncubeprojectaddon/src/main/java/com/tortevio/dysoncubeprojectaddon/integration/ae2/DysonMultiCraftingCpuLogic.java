/*
 * Lets one AE2 crafting CPU cluster run several jobs at once. The inherited logic keeps the
 * primary job, and OrderLogic sessions hold the extra ones; each session is a full
 * CraftingCpuLogic on the same cluster. A new plan takes the primary slot only when the whole CPU
 * is idle; otherwise canJoin checks the session count, reserved bytes and patterns before a
 * session is added. Each tick the primary job and the sessions run in round-robin order against
 * one shared operation budget, which both executeCrafting overrides and the execution mixin draw
 * down. Queries, inserts, listeners and NBT are spread across all sessions, and direct workbench
 * plans skip sessions and go to the batch executor.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.execution.ElapsedTimeTracker;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;
import appeng.util.Platform;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.NetworkWorkbenchCraftingPlan;
import com.tortevio.dysoncubeprojectaddon.world.DysonBatchRequestSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class DysonMultiCraftingCpuLogic extends CraftingCpuLogic {
    /**
     * Counts the primary slot too: with the primary occupied, at most 63 extra sessions fit; with
     * it empty, 64.
     */
    private static final int MAX_SESSIONS = 64;
    private static final String SESSIONS = "DysonWorkbenchSessions";
    private static final String PRIMARY_BYTES = "DysonPrimaryBytes";

    /**
     * The cluster every session logic is built on; sessions share its storage, co-processors and
     * grid.
     */
    private final CraftingCPUCluster cpu;
    /**
     * Extra sessions in submission order; an entry stays while its logic has a job or holds items,
     * and tickCraftingLogic drops the rest.
     */
    private final List<Session> orders = new ArrayList<>();
    /**
     * Remembered so that sessions created later, on submit or load, get the same listeners as the
     * primary logic.
     */
    private final Set<Consumer<AEKey>> listeners = new HashSet<>();
    /**
     * Patterns dispatched in each of the last three ticks, newest at index 0; tickCraftingLogic
     * subtracts their sum from the next budget.
     */
    private final int[] recentOperations = new int[3];
    /**
     * Grid whose crafting service last received the session links; null forces them to be re-added
     * on the next valid tick.
     */
    private IGrid attachedGrid;
    /**
     * Storage reserved by the primary job, taken from its plan on submit; it is subtracted from
     * free storage only while the primary slot is occupied.
     */
    private long primaryBytes;
    /**
     * Operations still allowed this tick, shared by the primary logic and every OrderLogic.
     */
    private int remainingOperations;
    /**
     * Slot that starts the next round-robin pass: 0 is the primary job, n is the n-th session.
     */
    private int cursor;
    /** Set when the execution mixin recorded a dispatch, so the override doesn't count it twice. */
    private boolean dispatchRecorded;

    public DysonMultiCraftingCpuLogic(CraftingCPUCluster cluster) {
        super(cluster);
        this.cpu = cluster;
    }

    /**
     * Decides whether a plan may run as an extra session beside current work; it never accepts
     * simulations, negative sizes, or a full or inactive cluster.
     */
    public boolean canJoin(ICraftingPlan plan) {
        // The primary slot counts as occupied while it has a job or still holds items, the same
        // test ownsState applies to sessions.
        boolean primaryOccupied = super.hasJob() || !getInventory().list.isEmpty();
        if (plan == null || plan.simulation() || plan.bytes() < 0 || plan.patternTimes().isEmpty()
                || !this.cpu.isActive() || this.cpu.isDestroyed()
                || this.orders.size() + (primaryOccupied ? 1 : 0) >= MAX_SESSIONS) {
            return false;
        }
        var grid = this.cpu.getGrid();
        if (grid == null || !hasParallelUnit()) {
            return false;
        }

        // Each reservation is clamped to what is left, so free never goes negative: 1000
        // available, primary 600, sessions 300 and 200 gives 400, then 100, then 0, and only a
        // zero-byte plan could still join.
        long free = this.cpu.getAvailableStorage();
        if (primaryOccupied) {
            free -= Math.min(free, this.primaryBytes);
        }
        for (var order : orders) {
            free -= Math.min(free, order.bytes());
        }
        // Every pattern in the plan must run a positive number of times, be exactly
        // AECraftingPattern or CompressionPatternDetails (subclasses fail the class test), and
        // still be offered by the grid for its primary output.
        return plan.bytes() <= free && plan.patternTimes().entrySet().stream().allMatch(entry -> {
            var pattern = entry.getKey();
            return entry.getValue() > 0
                    && (pattern.getClass() == AECraftingPattern.class
                            || pattern.getClass() == CompressionPatternDetails.class)
                    && grid.getCraftingService().getCraftingFor(pattern.getPrimaryOutput().what()).contains(pattern);
        });
    }

    /**
     * Scans the cluster's block entities for one that still belongs to this CPU and passes the
     * symbolic parallel unit test; without one, no extra session or direct plan is accepted.
     */
    private boolean hasParallelUnit() {
        var units = this.cpu.getBlockEntities();
        while (units.hasNext()) {
            var unit = units.next();
            if (!unit.m_58901_() && unit.getCluster() == this.cpu
                    && DysonCraftingUnitBlock.isSymbolicParallelUnit(unit.m_58900_())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        // Refused when the cluster is down or belongs to another grid, before the plan is looked
        // at.
        if (!this.cpu.isActive() || this.cpu.isDestroyed() || this.cpu.getGrid() != grid) {
            return CraftingSubmitResult.CPU_OFFLINE;
        }
        if (plan == null || plan.simulation()) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        // Direct workbench plans never take the primary slot or a session; submitDirect handles
        // them completely.
        if (plan instanceof NetworkWorkbenchCraftingPlan direct) {
            return submitDirect(grid, direct, source, requester);
        }
        // hasJob here is the overridden one, so the primary slot is used only when neither it nor
        // any session is busy; a plan arriving while only sessions run joins as another session.
        if (!hasJob()) {
            var result = super.trySubmitJob(grid, plan, source, requester);
            if (result.successful()) {
                // A negative plan size is recorded as 0 bytes.
                this.primaryBytes = Math.max(0, plan.bytes());
                this.cpu.markDirty();
            }
            return result;
        }
        if (!canJoin(plan)) {
            return CraftingSubmitResult.CPU_BUSY;
        }

        // The session gets all current listeners before submitting, so it reports changes from its
        // first tick.
        var logic = new OrderLogic();
        this.listeners.forEach(logic::addListener);
        var result = logic.trySubmitJob(grid, plan, source, requester);
        if (result.successful()) {
            // Added only on success, with a fresh id that order lists, cancel and setSuspended
            // use.
            this.orders.add(new Session(UUID.randomUUID(), logic, plan.bytes()));
            this.cpu.markDirty();
        }
        return result;
    }

    @Override
    public void tickCraftingLogic(IEnergyService energyService, CraftingService craftingService) {
        var grid = this.cpu.getGrid();
        // Nothing runs while the cluster is off its grid or a different crafting service ticks it;
        // clearing attachedGrid makes the links re-register once it is back.
        if (grid == null || !this.cpu.isActive() || this.cpu.isDestroyed()
                || grid.getCraftingService() != craftingService) {
            this.attachedGrid = null;
            return;
        }
        if (this.attachedGrid != grid) {
            this.attachedGrid = grid;
            for (var order : this.orders) {
                // Session links are registered with the crafting service of a newly attached grid;
                // only native CraftingLink instances are added.
                if (order.logic().getLastLink() instanceof CraftingLink link) {
                    craftingService.addLink(link);
                }
            }
        }

        // A copy, so the later removeIf cannot disturb this pass.
        var active = List.copyOf(this.orders);
        int total = active.size() + 1;
        // Operations shared by all sessions, reduced by what was dispatched in the last three ticks
        long available = 1L + this.cpu.getCoProcessors()
                - this.recentOperations[0] - this.recentOperations[1] - this.recentOperations[2];
        // With 4 co-processors and 2, 1 and 0 dispatched in the last three ticks, available is 1 +
        // 4 - 3 = 2; a negative result becomes a budget of 0 for this tick.
        int budget = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, available));
        this.remainingOperations = budget;
        // Round-robin over the primary job (index 0) and the extra sessions
        for (int offset = 0; offset < total; offset++) {
            // total can change between ticks, so the stored cursor is reduced again; with two
            // sessions and cursor 2 the order is session 2, primary, session 1.
            int index = (this.cursor + offset) % total;
            if (index == 0) {
                super.tickCraftingLogic(energyService, craftingService);
            } else {
                active.get(index - 1).logic().tickCraftingLogic(energyService, craftingService);
            }
        }
        // Moving the start slot each tick gives every job first claim on the budget in turn.
        this.cursor = (this.cursor + 1) % total;
        this.recentOperations[2] = this.recentOperations[1];
        this.recentOperations[1] = this.recentOperations[0];
        // What this tick spent: the budget minus what the execute overrides and recordDispatch
        // left.
        this.recentOperations[0] = budget - this.remainingOperations;

        // Sessions that finished and emptied their inventory are forgotten here.
        if (this.orders.removeIf(order -> !ownsState(order.logic()))) {
            this.cpu.markDirty();
        }
        if (!active.isEmpty()) {
            // Refreshed only when sessions took part; getFinalJobOutput may name a session's
            // output here.
            this.cpu.updateOutput(getFinalJobOutput());
        }
    }

    @Override
    public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService,
            Level level) {
        // With the shared budget spent, neither the primary job nor a session pushes patterns this
        // tick.
        if (this.remainingOperations <= 0) {
            return 0;
        }
        // Reset on each call so that a recordDispatch from an earlier logic this tick cannot
        // suppress this call's own deduction.
        this.dispatchRecorded = false;
        // maxPatterns is capped by the shared budget: with 5 remaining and 8 requested, at most 5
        // are dispatched.
        int inserted = super.executeCrafting(Math.min(maxPatterns, this.remainingOperations),
                craftingService, energyService, level);
        if (!this.dispatchRecorded) {
            this.remainingOperations -= inserted;
        }
        // The CPU now waits for what the workbench crafted during this dispatch.
        DysonWorkbenchPatterns.deliverPending(this.cpu.getGrid());
        return inserted;
    }

    @Override
    public boolean hasJob() {
        // The CPU counts as busy while any part owns state, including a session that is done but
        // still holds items.
        return super.hasJob() || !getInventory().list.isEmpty()
                || this.orders.stream().anyMatch(order -> ownsState(order.logic()));
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode) {
        // Without sessions, or for a null key or non-positive amount, the primary logic takes the
        // insert unchanged.
        if (this.orders.isEmpty() || what == null || amount <= 0) {
            return super.insert(what, amount, mode);
        }

        // The primary job claims first, then sessions in submission order, and whatever none
        // claims is not inserted; if 10 arrive, the primary waits for 4 and the first session for
        // 8, the primary takes 4 and the session 6.
        long primaryClaim = claim(super.getWaitingFor(what), super.getFinalJobOutput(),
                super.getLastLink(), what, amount);
        long inserted = primaryClaim > 0 ? super.insert(what, primaryClaim, mode) : 0;
        long remaining = amount - primaryClaim;
        for (var order : List.copyOf(this.orders)) {
            if (remaining == 0) {
                break;
            }
            var logic = order.logic();
            long claimed = claim(logic.getWaitingFor(what), logic.getFinalJobOutput(),
                    logic.getLastLink(), what, remaining);
            if (claimed > 0) {
                inserted += logic.insert(what, claimed, mode);
                remaining -= claimed;
            }
        }
        return inserted;
    }

    // Limits a final output to what the requesting link can still accept
    private static long claim(long waiting, GenericStack output, ICraftingLink link, AEKey what, long amount) {
        // Items that are not the final output, or links that are standalone or not native, pass as
        // min(waiting, amount); a negative simulated accept counts as 0.
        long claimed = Math.min(waiting, amount);
        if (claimed <= 0 || output == null || !what.matches(output)
                || !(link instanceof CraftingLink nativeLink) || nativeLink.isStandalone()) {
            return claimed;
        }
        return Math.min(claimed, Math.max(0, nativeLink.insert(what, claimed, Actionable.SIMULATE)));
    }

    @Override
    public void cancel() {
        // Cancels one job per call: the primary if it runs, otherwise the first session with a
        // job, and the others keep running.
        if (super.hasJob()) {
            super.cancel();
            return;
        }
        for (var order : this.orders) {
            if (order.logic().hasJob()) {
                order.logic().cancel();
                return;
            }
        }
    }

    /**
     * Each session is cancelled, its stored keys turned into item drops at position and its
     * inventory cleared, so nothing is both dropped and kept; afterwards no sessions remain.
     */
    public void breakOrders(Level level, BlockPos position) {
        for (var order : List.copyOf(this.orders)) {
            var logic = order.logic();
            logic.cancel();
            var inventory = logic.getInventory();
            List<ItemStack> drops = new ArrayList<>();
            for (var entry : inventory.list) {
                entry.getKey().addDrops(entry.getLongValue(), drops, level, position);
            }
            Platform.spawnDrops(level, position, drops);
            inventory.clear();
        }
        this.orders.clear();
    }

    @Override
    public GenericStack getFinalJobOutput() {
        var logic = visibleOrder();
        return logic == null ? super.getFinalJobOutput() : logic.getFinalJobOutput();
    }

    @Override
    public ElapsedTimeTracker getElapsedTimeTracker() {
        var logic = visibleOrder();
        return logic == null ? super.getElapsedTimeTracker() : logic.getElapsedTimeTracker();
    }

    @Override
    public ICraftingLink getLastLink() {
        var logic = visibleOrder();
        return logic == null ? super.getLastLink() : logic.getLastLink();
    }

    /**
     * While the primary has no job, the first session that has one stands in for the whole CPU in
     * output, elapsed time and last link; null means the primary's values apply.
     */
    private OrderLogic visibleOrder() {
        if (super.hasJob()) {
            return null;
        }
        for (var order : this.orders) {
            if (order.logic().hasJob()) {
                return order.logic();
            }
        }
        return null;
    }

    @Override
    public long getLastModifiedOnTick() {
        // The newest change across the primary and all sessions, so a change in any job counts as
        // a change of the CPU.
        long latest = super.getLastModifiedOnTick();
        for (var order : this.orders) {
            latest = Math.max(latest, order.logic().getLastModifiedOnTick());
        }
        return latest;
    }

    @Override
    public long getStored(AEKey what) {
        return total(super.getStored(what), logic -> logic.getStored(what));
    }

    @Override
    public long getWaitingFor(AEKey what) {
        return total(super.getWaitingFor(what), logic -> logic.getWaitingFor(what));
    }

    @Override
    public long getPendingOutputs(AEKey what) {
        return total(super.getPendingOutputs(what), logic -> logic.getPendingOutputs(what));
    }

    /**
     * Adds each session's value to base with saturating addition.
     */
    private long total(long base, ToLongFunction<OrderLogic> reader) {
        long value = base;
        for (var order : this.orders) {
            value = add(value, reader.applyAsLong(order.logic()));
        }
        return value;
    }

    // Saturating addition
    private static long add(long a, long b) {
        // For non-negative values the sum stops at Long.MAX_VALUE: a = MAX - 5 and b = 10 give
        // MAX.
        return a + Math.min(Long.MAX_VALUE - a, b);
    }

    @Override
    public void getAllWaitingFor(Set<AEKey> keys) {
        super.getAllWaitingFor(keys);
        for (var order : this.orders) {
            order.logic().getAllWaitingFor(keys);
        }
    }

    @Override
    public void getAllItems(KeyCounter out) {
        super.getAllItems(out);
        for (var order : this.orders) {
            // Each session is read into its own counter and merged per key with saturating
            // addition, so totals cannot wrap.
            var partial = new KeyCounter();
            order.logic().getAllItems(partial);
            for (var entry : partial) {
                out.set(entry.getKey(), add(out.get(entry.getKey()), entry.getLongValue()));
            }
        }
    }

    @Override
    public boolean isCantStoreItems() {
        return super.isCantStoreItems()
                || this.orders.stream().anyMatch(order -> order.logic().isCantStoreItems());
    }

    @Override
    public void addListener(Consumer<AEKey> listener) {
        super.addListener(listener);
        this.listeners.add(listener);
        for (var order : this.orders) {
            order.logic().addListener(listener);
        }
    }

    @Override
    public void removeListener(Consumer<AEKey> listener) {
        super.removeListener(listener);
        this.listeners.remove(listener);
        for (var order : this.orders) {
            order.logic().removeListener(listener);
        }
    }

    @Override
    public void writeToNBT(CompoundTag tag) {
        // Session state is stored beside the primary's, one compound per session under SESSIONS
        // with its bytes and id, in the shape readFromNBT reads back.
        super.writeToNBT(tag);
        tag.m_128356_(PRIMARY_BYTES, this.primaryBytes);
        var sessions = new ListTag();
        for (var order : this.orders) {
            var saved = new CompoundTag();
            order.logic().writeToNBT(saved);
            saved.m_128356_("bytes", order.bytes());
            saved.m_128362_("id", order.id());
            sessions.add(saved);
        }
        tag.m_128365_(SESSIONS, sessions);
    }

    @Override
    public void readFromNBT(CompoundTag tag) {
        super.readFromNBT(tag);
        // Without a saved long, an occupied primary is assumed to reserve all available storage,
        // which keeps new sessions out until it ends; an idle one reserves 0.
        this.primaryBytes = tag.m_128425_(PRIMARY_BYTES, Tag.TAG_LONG) ? Math.max(0, tag.m_128454_(PRIMARY_BYTES))
                : (super.hasJob() || !getInventory().list.isEmpty()) ? this.cpu.getAvailableStorage() : 0L;
        this.orders.clear();
        // Each saved session is rebuilt as a new OrderLogic with the current listeners, and one
        // that has no job and no items is dropped.
        for (var value : tag.m_128437_(SESSIONS, Tag.TAG_COMPOUND)) {
            var saved = (CompoundTag) value;
            var logic = new OrderLogic();
            logic.readFromNBT(saved);
            this.listeners.forEach(logic::addListener);
            if (ownsState(logic)) {
                // Sessions saved before they had an id get a new one.
                UUID id = saved.m_128403_("id") ? saved.m_128342_("id") : UUID.randomUUID();
                this.orders.add(new Session(id, logic, Math.max(0, saved.m_128454_("bytes"))));
            }
        }
        // Makes the next tick register the restored session links with the grid's crafting
        // service.
        this.attachedGrid = null;
    }

    /**
     * A logic owns state while it has a job or holds any stored key; a session is kept, and the
     * CPU stays busy, as long as this holds.
     */
    private static boolean ownsState(CraftingCpuLogic logic) {
        return logic.hasJob() || !logic.getInventory().list.isEmpty();
    }

    /**
     * bytes is the storage this session reserves against the cluster; id names it in order lists.
     */
    private record Session(UUID id, OrderLogic logic, long bytes) {
    }

    /**
     * One extra session as order lists show it. A snapshot: after a pause, resume or cancel it no
     * longer equals the live order, so actions against an old list are refused.
     */
    public record Order(UUID id, GenericStack output, CraftingQuantity amount, boolean suspended,
            boolean cancellable) {
    }

    /** The extra sessions that still run a job, in submission order. */
    public List<Order> orders() {
        // Sessions without a job or without a final output are left out even if they still hold
        // items; cancellable is always true here.
        List<Order> result = new ArrayList<>();
        for (var order : this.orders) {
            var logic = order.logic();
            var output = logic.getFinalJobOutput();
            if (logic.hasJob() && output != null) {
                result.add(new Order(order.id(), output, CraftingQuantity.of(output.amount()),
                        logic.isJobSuspended(), true));
            }
        }
        return result;
    }

    /** Cancels the session's job; false when no session with that id runs one. */
    public boolean cancel(UUID id) {
        // Only a session with a running job can be cancelled; a finished one with leftover items
        // returns false.
        var session = running(id);
        if (session == null) {
            return false;
        }
        session.logic().cancel();
        this.cpu.markDirty();
        return true;
    }

    /** Pauses or resumes the session's job; false when nothing changes. */
    public boolean setSuspended(UUID id, boolean suspended) {
        var session = running(id);
        // Asking for the state the job already has returns false and leaves the CPU unmarked.
        if (session == null || session.logic().isJobSuspended() == suspended) {
            return false;
        }
        session.logic().setJobSuspended(suspended);
        this.cpu.markDirty();
        return true;
    }

    /**
     * Matches both the id and a running job, so an id from an old list finds nothing once that job
     * has ended.
     */
    private Session running(UUID id) {
        for (var order : this.orders) {
            if (order.id().equals(id) && order.logic().hasJob()) {
                return order;
            }
        }
        return null;
    }

    /**
     * Whether this CPU takes the plan now: an idle CPU any real plan that fits its storage, a busy
     * one only what may join as an extra session. A direct workbench plan needs a parallel unit
     * on the plan's grid, a free session and its bytes free.
     */
    public boolean canSubmit(ICraftingPlan plan) {
        if (plan == null || plan.simulation() || plan.bytes() < 0 || !this.cpu.isActive() || this.cpu.isDestroyed()) {
            return false;
        }
        if (plan instanceof NetworkWorkbenchCraftingPlan direct) {
            // Direct plans skip the pattern checks of canJoin: only the grid, a parallel unit, a
            // session slot and free bytes count, with free computed as in canJoin.
            boolean primaryOccupied = super.hasJob() || !getInventory().list.isEmpty();
            if (this.cpu.getGrid() != direct.grid() || !hasParallelUnit()
                    || this.orders.size() + (primaryOccupied ? 1 : 0) >= MAX_SESSIONS) {
                return false;
            }
            long free = this.cpu.getAvailableStorage();
            if (primaryOccupied) {
                free -= Math.min(free, this.primaryBytes);
            }
            for (var order : this.orders) {
                free -= Math.min(free, order.bytes());
            }
            return plan.bytes() <= free;
        }
        // An idle CPU compares only against total storage; a busy one goes through canJoin.
        return hasJob() ? canJoin(plan) : plan.bytes() <= this.cpu.getAvailableStorage();
    }

    /**
     * A direct workbench plan has no pattern AE2 could push: the batch executor runs it at once
     * through the request journal, crafting from the grid's sources into its storage. The link is
     * done when the request committed; otherwise the request waits in the journal, where the
     * player's Dyson terminal resumes or cancels it.
     */
    private ICraftingSubmitResult submitDirect(IGrid grid, NetworkWorkbenchCraftingPlan direct, IActionSource source,
            ICraftingRequester requester) {
        // Needs a player source and a server level, since the request is journalled under that
        // player; any failure here is reported as CPU_BUSY.
        if (!canSubmit(direct) || source == null || source.player().isEmpty()
                || !(this.cpu.getLevel() instanceof ServerLevel level)) {
            return CraftingSubmitResult.CPU_BUSY;
        }
        UUID owner = source.player().get().m_20148_();
        // Requests made through AE2's crafting screens are listed under one "terminal" per player.
        UUID terminal = UUID.nameUUIDFromBytes(("ae2-crafting|" + owner).getBytes(StandardCharsets.UTF_8));
        DysonWorkbenchBatchExecutor.Result result;
        try {
            // The executor gets the plan's request id and prepared execution, plus a snapshot of
            // the grid's sources taken now.
            result = DysonWorkbenchBatchExecutor.executePrepared(grid, source, DysonBatchRequestSavedData.get(level),
                    owner, terminal, direct.requestId(), direct.execution(), DysonNetworkBatchSources.snapshot(grid, source));
        } catch (IllegalStateException unavailable) {
            // An IllegalStateException from the executor, like a result without a request id
            // below, is reported as an incomplete plan.
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        if (result.requestId() == null) {
            return CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        // The link carries the plan's request id and this cluster; no session is added and no
        // bytes are reserved for it.
        var link = new CraftingLink(direct.requestId(), this.cpu, requester);
        // Any other status leaves the link open.
        if (result.status().equals("committed")) {
            link.markDone();
        }
        return CraftingSubmitResult.successful(link);
    }

    /** The patterns the execution mixin may still dispatch this tick, shared by all sessions. */
    public int dispatchBudget(int maxPatterns) {
        // A negative remainder reports 0.
        return Math.max(0, Math.min(maxPatterns, this.remainingOperations));
    }

    /** Spends dispatched patterns from the shared budget (called by the execution mixin). */
    public void recordDispatch(int dispatched) {
        // Negative counts are ignored; the flag tells the running executeCrafting override that
        // this dispatch is already counted.
        this.remainingOperations -= Math.max(0, dispatched);
        this.dispatchRecorded = true;
    }

    /**
     * The unit at position breaks: every extra session is cancelled and drops what it holds there
     * (the primary job is left to AE2's own cluster break).
     */
    public void breakSessions(Level level, BlockPos position) {
        // Marks the cluster dirty only when there were sessions to break.
        if (!this.orders.isEmpty()) {
            breakOrders(level, position);
            this.cpu.markDirty();
        }
    }

    /**
     * Logic for one extra session: a plain CraftingCpuLogic on the same cluster whose dispatches
     * draw on the outer budget.
     */
    private final class OrderLogic extends CraftingCpuLogic {
        private OrderLogic() {
            super(DysonMultiCraftingCpuLogic.this.cpu);
        }

        @Override
        public int executeCrafting(int maxPatterns, CraftingService craftingService, IEnergyService energyService,
                Level level) {
            // Follows the same budget rules as the outer executeCrafting, using the outer
            // instance's remainingOperations and dispatchRecorded, so the primary and all sessions
            // spend one pool.
            if (remainingOperations <= 0) {
                return 0;
            }
            dispatchRecorded = false;
            int inserted = super.executeCrafting(Math.min(maxPatterns, remainingOperations),
                    craftingService, energyService, level);
            if (!dispatchRecorded) {
                remainingOperations -= inserted;
            }
            DysonWorkbenchPatterns.deliverPending(cpu.getGrid());
            return inserted;
        }
    }
}
