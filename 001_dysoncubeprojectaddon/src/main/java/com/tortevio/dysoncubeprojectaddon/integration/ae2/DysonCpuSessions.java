/*
 * Lets a busy host crafting CPU take more jobs by running extra sessions: sessions are CPU
 * clusters over the host's bounds that borrow its grid, tiles, co-processors, allow mode and
 * activeness. collect chooses which sessions a caller sees. freeBytes splits the host's physical
 * capacity between the host and every session, and that figure is each session's budget when it
 * accepts a job. write and read persist sessions under NBT_KEY with their slot numbers.
 * cancelAndCollectInventory and collectOrphanedInventory fold session inventories back into one
 * crafting inventory.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.config.CraftingAllow;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.WorldCoord;
import appeng.crafting.MECraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.crafting.TileCraftingTile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class DysonCpuSessions {
    public static final String NBT_KEY = "DysonCraftingSessions";
    /**
     * Session slots run from 2 to 64, which is 63 slots; collect stops creating once 63 sessions
     * exist, so newSession finds a free slot when called from there.
     */
    private static final int MAX_SESSIONS = 64;

    private final CraftingCPUCluster host;
    private final TileCraftingTile core;
    private final WorldCoord min;
    private final WorldCoord max;
    /**
     * Slots in this list are distinct, since both newSession and read refuse a slot that is
     * already taken.
     */
    private final List<Session> sessions = new ArrayList<>();
    /**
     * One budget object for the host and all its sessions; the static dispatchBudget lookup
     * reaches it from either kind of cluster.
     */
    private final DysonCpuDispatchBudget dispatchBudget = new DysonCpuDispatchBudget();

    public DysonCpuSessions(
            final CraftingCPUCluster host,
            final TileCraftingTile core,
            final WorldCoord min,
            final WorldCoord max
    ) {
        this.host = host;
        this.core = core;
        this.min = min;
        this.max = max;
    }

    public static DysonCpuSessions of(final CraftingCPUCluster cluster) {
        // Returns null for any cluster that does not implement Host.
        return cluster instanceof Host host ? host.dysonAddon$sessions() : null;
    }

    public static boolean isSession(final CraftingCPUCluster cluster) {
        return cluster instanceof Session;
    }

    public static DysonCpuDispatchBudget dispatchBudget(final CraftingCPUCluster cluster) {
        // A session resolves to its owning DysonCpuSessions, and any other cluster goes through
        // of, so a plain cluster yields a null budget.
        final DysonCpuSessions orders = cluster instanceof Session session ? session.orders() : of(cluster);
        return orders == null ? null : orders.dispatchBudget;
    }

    // Sessions with work are always visible.  While the host CPU is busy, one
    // idle session (created on demand) is offered for the next job.
    public void collect(final Collection<CraftingCPUCluster> visible) {
        // Holds the first idle session in list order; later idle sessions stay hidden.
        Session free = null;
        for (final Session session : sessions) {
            if (session.hasWork()) {
                visible.add(session);
            } else if (free == null) {
                free = session;
            }
        }

        // Idle sessions are offered only while the host is active and busy; otherwise only
        // sessions with work are visible.
        if (host.isActive() && host.isBusy()) {
            // The size limit keeps creation within the 63 available slots; with slots 2 to 64 all
            // taken, no idle session is offered.
            if (free == null && sessions.size() < MAX_SESSIONS - 1) {
                free = newSession();
            }
            if (free != null) {
                visible.add(free);
            }
        }
    }

    // Physical capacity minus the storage used by the host and every session.
    public long freeBytes() {
        // The host must implement Host, or this cast throws. Example: capacity 1000, host using
        // 300, sessions using 500 and 400 gives 1000, then 700, then 200, then 0.
        long remaining = deduct(((Host) host).dysonAddon$physicalCapacity(), host.getUsedStorage());
        for (final Session session : sessions) {
            remaining = deduct(remaining, session.getUsedStorage());
        }
        return remaining;
    }

    private static long deduct(final long remaining, final long reserved) {
        // A negative reservation counts as zero, and the result stops at zero: remaining 200 with
        // reserved 400 yields 200 - 200 = 0.
        return remaining - Math.min(remaining, Math.max(0L, reserved));
    }

    public void write(final NBTTagCompound root) {
        final NBTTagList entries = new NBTTagList();
        for (final Session session : sessions) {
            // Idle sessions with an empty inventory and no unread notifications are dropped rather
            // than saved.
            if (session.hasStateToSave()) {
                final NBTTagCompound tag = new NBTTagCompound();
                session.writeToNBT(tag);
                // The slot goes into the same tag as the session state so that read can restore it
                // to the same slot.
                tag.func_74768_a("slot", session.slot);
                entries.func_74742_a(tag);
            }
        }
        // When nothing is saved, the key is removed so that entries from an earlier write do not
        // stay in root.
        if (entries.func_74745_c() > 0) {
            root.func_74782_a(NBT_KEY, entries);
        } else {
            root.func_82580_o(NBT_KEY);
        }
    }

    public void read(final NBTTagCompound root) {
        // Existing sessions are destroyed first, so reading replaces the current set instead of
        // merging into it.
        close();
        final NBTTagList entries = root.func_150295_c(NBT_KEY, 10);
        final boolean[] usedSlots = new boolean[MAX_SESSIONS];
        for (int i = 0; i < entries.func_74745_c(); i++) {
            final NBTTagCompound tag = entries.func_150305_b(i);
            final int slot = tag.func_74762_e("slot");
            // Rejects slots outside 2 to 64 and repeats; for example, a second entry with slot 5
            // throws. Index 0 of usedSlots is never used.
            if (slot < 2 || slot > MAX_SESSIONS || usedSlots[slot - 1]) {
                throw new IllegalStateException("Invalid Dyson CPU order slot: " + slot);
            }
            usedSlots[slot - 1] = true;
            final Session session = new Session(slot);
            sessions.add(session);
            session.readFromNBT(tag);
        }
    }

    // Cancels every session with work and moves its inventory into destination.
    public void cancelAndCollectInventory(final MECraftingInventory destination) {
        for (final Session session : sessions) {
            // Idle sessions are left alone; a session is cancelled before its inventory is emptied
            // into destination.
            if (session.hasWork()) {
                session.cancel();
                moveInventory(session.getInventory(), destination);
            }
        }
    }

    // Merges the inventories of saved sessions into the root inventory and
    // drops the session entries.
    public static void collectOrphanedInventory(final NBTTagCompound root) {
        final NBTTagList entries = root.func_150295_c(NBT_KEY, 10);
        // With no saved sessions, root is left untouched.
        if (entries.func_74745_c() == 0) {
            return;
        }

        final MECraftingInventory total = new MECraftingInventory();
        // The root's own inventory list is the starting total, so session items are added on top
        // of it.
        total.readInventory(root.func_150295_c("inventory", 10));
        for (int i = 0; i < entries.func_74745_c(); i++) {
            final MECraftingInventory inventory = new MECraftingInventory();
            inventory.readInventory(entries.func_150305_b(i).func_150295_c("inventory", 10));
            moveInventory(inventory, total);
        }
        // The merged inventory is written back before the entries are removed, so a later read
        // finds no sessions and loses no items.
        root.func_74782_a("inventory", total.writeInventory());
        root.func_82580_o(NBT_KEY);
    }

    private static void moveInventory(
            final MECraftingInventory source,
            final MECraftingInventory destination
    ) {
        // Iterates a separate list of available stacks, so extracting from source does not disturb
        // the loop.
        for (final Object stack : source.getAvailableItems(AEApi.instance().storage().createAEStackList())) {
            final IAEStack<?> amount = (IAEStack<?>) stack;
            // Entries of zero or negative size are skipped.
            if (amount.getStackSize() > 0) {
                final IAEStack<?> extracted = source.extractItems(amount.copy(), Actionable.MODULATE);
                // A null extraction means nothing came out, so nothing is injected.
                if (extracted != null) {
                    destination.injectItems(extracted, Actionable.MODULATE);
                }
            }
        }
    }

    /**
     * Destroys each session and then empties the list.
     */
    public void close() {
        for (final Session session : sessions) {
            session.destroy();
        }
        sessions.clear();
    }

    private Session newSession() {
        // Picks the lowest free slot from 2 upward; with slots 2, 3 and 5 taken, the new session
        // gets slot 4.
        for (int slot = 2; slot <= MAX_SESSIONS; slot++) {
            final int candidate = slot;
            if (sessions.stream().noneMatch(session -> session.slot == candidate)) {
                final Session session = new Session(slot);
                sessions.add(session);
                return session;
            }
        }

        // Reached only when all 63 slots are in use.
        throw new IllegalStateException("No free Dyson CPU order slot");
    }

    private final class Session extends CraftingCPUCluster {
        private final int slot;

        private Session(final int slot) {
            super(min, max);
            this.slot = slot;
            // Actions of every session are attributed to the shared core.
            this.machineSrc = new MachineSource(core);
            this.accelerator = Math.min(Integer.MAX_VALUE - 1, host.getCoProcessors());
        }

        private DysonCpuSessions orders() {
            return DysonCpuSessions.this;
        }

        private boolean hasWork() {
            // A session has work while its job is incomplete or while items remain in its
            // inventory.
            return !this.isComplete || !this.inventory.isEmpty();
        }

        private boolean hasStateToSave() {
            // Unread notifications also keep a finished session in the saved data.
            return hasWork() || !this.unreadNotifications.isEmpty();
        }

        protected TileCraftingTile getCore() {
            return core;
        }

        @Override public IGrid getGrid() {
            return host.getGrid();
        }

        @Override public Iterator<IGridHost> getTiles() {
            return host.getTiles();
        }

        @Override public boolean isActive() {
            // Active only while neither the session nor the host is destroyed and the host itself
            // is active.
            return !this.isDestroyed()
                    && !host.isDestroyed()
                    && host.isActive();
        }

        @Override public boolean isBusy() {
            // Busy means the same as hasWork, so the idle session that collect offers does not
            // report itself busy.
            return hasWork();
        }

        public boolean isCraftingLinkStandalone() {
            return false;
        }

        @Override public int getCoProcessors() {
            return host.getCoProcessors();
        }

        @Override public CraftingAllow getCraftingAllowMode() {
            return host.getCraftingAllowMode();
        }

        @Override public void changeCraftingAllowMode(final CraftingAllow mode) {
            // Changing the mode through any session changes it on the host, and so for every
            // session.
            host.changeCraftingAllowMode(mode);
        }

        // Sessions are named after the host CPU plus their slot number.
        @Override public String getName() {
            return host.getName() + " #" + slot;
        }

        // Storage capacity is shared between the host and all sessions.
        public long getAvailableStorage() {
            // Free bytes plus this session's own usage, capped so the sum cannot overflow when
            // free is near Long.MAX_VALUE. Example: free 200 and used 500 gives 700.
            final long free = freeBytes();
            return free + Math.min(getUsedStorage(), Long.MAX_VALUE - free);
        }

        @Override public ICraftingLink submitJob(
                final IGrid grid,
                final ICraftingJob job,
                final BaseActionSource source,
                final ICraftingRequester requester
        ) {
            // Only an idle, active session on the same grid accepts real jobs;
            // its budget is the shared free storage.
            if (grid == getGrid() && isActive() && !hasWork() && !job.isSimulation()
                    && job.getByteTotal() >= 0) {
                // The budget is the shared free storage taken at submission time, after deducting
                // the host and every session.
                this.availableStorage = freeBytes();
                return super.submitJob(grid, job, source, requester);
            }
            // Null rejects the job, for example a simulation, a job from another grid, or a job
            // sent while this session still has work.
            return null;
        }
    }

    /**
     * Implemented by host clusters that own sessions; freeBytes reads the physical capacity from
     * it.
     */
    public interface Host {
        DysonCpuSessions dysonAddon$sessions();

        long dysonAddon$physicalCapacity();
    }
}
