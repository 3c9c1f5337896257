// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cluster.implementations;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.config.CraftingAllow;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.WorldCoord;
import appeng.container.ContainerNull;
import appeng.crafting.CraftingLink;
import appeng.crafting.MECraftingInventory;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.IAECluster;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.nbt.NBTTagCompound;

/**
 * A crafting CPU: its tiles, core, storage bytes and co-processors, and at most one job. A job crafts its output with
 * the grid's first pattern for it: each {@link #updateCraftingLogic} pass pushes up to co-processors + 1 patterns to
 * free mediums (taking the inputs from the grid's storage); {@link #cancel} drops it.
 */
public class CraftingCPUCluster implements IAECluster, ICraftingCPU {
    // Package-private: not inherited by subclasses in other packages (an inner subclass may pass its outer min/max).
    final WorldCoord min;
    final WorldCoord max;
    protected long availableStorage;
    protected long usedStorage;
    protected int accelerator;
    protected int remainingOperations;
    protected boolean isComplete = true;
    protected MachineSource machineSrc;
    protected final MECraftingInventory inventory = new MECraftingInventory();
    /** Outputs of finished jobs nobody has looked at yet. */
    protected final List<String> unreadNotifications = new ArrayList<>();

    private final List<TileCraftingTile> tiles = new ArrayList<>();
    private final Map<ICraftingPatternDetails, Long> tasks = new LinkedHashMap<>();
    private TileCraftingTile core;
    private boolean destroyed;
    private boolean suspended;
    private CraftingAllow craftingAllowMode = CraftingAllow.ALLOW_ALL;
    private IAEStack<?> finalOutput;
    private IAEStack<?> waitingFor;
    private ICraftingLink lastLink;
    private ICraftingRequester requester;

    public CraftingCPUCluster(WorldCoord min, WorldCoord max) {
        this.min = min;
        this.max = max;
    }

    // --- structure ---

    public void addTile(TileCraftingTile tile) {
        if (core == null) core = tile;
        tiles.add(tile);
        availableStorage += tile.getStorageBytes();
        if (tile.isAccelerator()) accelerator += tile.acceleratorValue();
    }

    /** Picks the core (the tile holding saved CPU state, else the first one) and reads that state back. */
    public void done() {
        for (TileCraftingTile tile : tiles) {
            if (tile.getPreviousState() != null) {
                core = tile;
                break;
            }
        }
        if (core != null && core.getPreviousState() != null) {
            readFromNBT(core.getPreviousState());
            core.setPreviousState(null);
        }
        machineSrc = core == null ? null : new MachineSource(core);
    }

    protected TileCraftingTile getCore() {
        return core;
    }

    /** The core tile, for callers outside this class. */
    public TileCraftingTile getCoreTile() {
        return getCore();
    }

    @Override
    public Iterator<IGridHost> getTiles() {
        return new ArrayList<IGridHost>(tiles).iterator();
    }

    @Override
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        for (TileCraftingTile tile : tiles) {
            if (tile.getCluster() == this) tile.updateStatus(null);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public IGrid getGrid() {
        TileCraftingTile tile = getCore();
        return tile == null ? null : tile.getProxy().getGrid();
    }

    public boolean isActive() {
        TileCraftingTile tile = getCore();
        return !destroyed && tile != null && tile.getProxy().isActive();
    }

    // --- what the CPU reports ---

    @Override public boolean isBusy() { return finalOutput != null; }
    @Override public long getAvailableStorage() { return availableStorage; }
    @Override public int getCoProcessors() { return accelerator; }
    public long getUsedStorage() { return usedStorage; }
    @Override public String getName() { return getCore() == null ? "" : getCore().getCustomName(); }
    public CraftingAllow getCraftingAllowMode() { return craftingAllowMode; }
    public void changeCraftingAllowMode(CraftingAllow mode) { craftingAllowMode = mode; markDirty(); }
    public boolean isSuspended() { return suspended; }
    public void setSuspended(boolean suspended) { this.suspended = suspended; }
    public ICraftingLink getLastCraftingLink() { return lastLink; }
    /** What the running job still has to deliver, or null when idle. */
    public IAEStack<?> getFinalMultiOutput() { return waitingFor; }
    public MECraftingInventory getInventory() { return inventory; }

    /** The running job was started without a requesting machine (by a player). */
    public boolean isCraftingLinkStandalone() {
        return finalOutput != null && requester == null;
    }

    public void markDirty() {
        TileCraftingTile tile = getCore();
        if (tile != null) tile.func_70296_d();
    }

    // --- jobs ---

    /** Starts the job if this CPU is active, idle and big enough and the grid knows a pattern for the output. */
    public ICraftingLink submitJob(IGrid grid, ICraftingJob job, BaseActionSource src, ICraftingRequester requestingMachine) {
        // AE2 plans a job from its crafting tree over every pattern involved and moves the
        // ingredients into the CPU's inventory when the job starts. This stub uses only the first
        // pattern whose output matches and moves nothing at submit time.
        if (!isActive() || isBusy() || job.isSimulation() || job.getByteTotal() > availableStorage) return null;
        IAEStack<?> output = job.getOutput();
        CraftingGridCache cache = grid.getCache(ICraftingGrid.class);
        if (!(output instanceof IAEItemStack wanted) || cache == null) return null;
        ICraftingPatternDetails pattern = null;
        long perCraft = 0;
        for (ICraftingPatternDetails details : cache.getCraftingFor(wanted, null, 0, getCore().func_145831_w())) {
            for (IAEItemStack made : details.getCondensedOutputs()) {
                if (made != null && made.isSameType(wanted) && made.getStackSize() > 0) {
                    pattern = details;
                    perCraft = made.getStackSize();
                    break;
                }
            }
            if (pattern != null) break;
        }
        if (pattern == null) return null;
        tasks.clear();
        // The number of crafts is the wanted count divided by the pattern's yield, rounded up: 10
        // wanted at 4 per craft gives (10 + 3) / 4 = 3 pushes.
        tasks.put(pattern, (output.getStackSize() + perCraft - 1) / perCraft);
        finalOutput = output.copy();
        // Nothing in this class lowers waitingFor or ends the job when crafted items come back, so
        // a job stays busy until cancel. AE2 counts the returned items and completes the job
        // itself.
        waitingFor = output.copy();
        usedStorage = job.getByteTotal();
        isComplete = false;
        requester = requestingMachine;
        CraftingLink link = new CraftingLink(linkData(requestingMachine == null), this);
        lastLink = link;
        cache.addLink(link);
        markDirty();
        return link;
    }

    private static NBTTagCompound linkData(boolean standalone) {
        NBTTagCompound data = new NBTTagCompound();
        data.func_74778_a("CraftID", UUID.randomUUID().toString());
        data.func_74757_a("standalone", standalone);
        return data;
    }

    /** One crafting pass: up to co-processors + 1 pattern pushes to mediums that are free. */
    public void updateCraftingLogic(IGrid grid, IEnergyGrid energyGrid, CraftingGridCache cache) {
        if (!isActive() || isComplete || suspended) return;
        // energyGrid is ignored, so pushes cost no power here. AE2 draws power for each pattern it
        // pushes.
        remainingOperations = accelerator + 1;
        executeCrafting(grid, cache);
    }

    private void executeCrafting(IGrid grid, CraftingGridCache cache) {
        IStorageGrid storage = grid.getCache(IStorageGrid.class);
        IMEMonitor<IAEItemStack> items = storage == null ? null
                : storage.getMEMonitor(AEItemStackType.ITEM_STACK_TYPE);
        for (Map.Entry<ICraftingPatternDetails, Long> task : tasks.entrySet()) {
            ICraftingPatternDetails details = task.getKey();
            for (ICraftingMedium medium : cache.getMediums(details)) {
                if (remainingOperations <= 0 || task.getValue() <= 0) return;
                if (medium.isBusy()) continue;
                InventoryCrafting table = takeInputs(details, items);
                if (table == null) return;
                if (medium.pushPattern(details, table)) {
                    task.setValue(task.getValue() - 1);
                    remainingOperations--;
                } else {
                    returnInputs(table, items);
                }
            }
        }
    }

    /** The pattern's inputs, taken from the grid; null (taking nothing) when any is missing. */
    private InventoryCrafting takeInputs(ICraftingPatternDetails details, IMEMonitor<IAEItemStack> items) {
        // Inputs come straight from grid storage at each push, checked with a simulated extract
        // first. AE2 takes them from the CPU's own inventory instead.
        if (items == null) return null;
        IAEItemStack[] inputs = details.getInputs();
        for (IAEItemStack input : inputs) {
            if (input == null) continue;
            IAEItemStack found = items.extractItems(input.copy(), Actionable.SIMULATE, machineSrc);
            if (found == null || found.getStackSize() < input.getStackSize()) return null;
        }
        InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
        for (int i = 0; i < inputs.length && i < 9; i++) {
            if (inputs[i] == null) continue;
            IAEItemStack taken = items.extractItems(inputs[i].copy(), Actionable.MODULATE, machineSrc);
            table.func_70299_a(i, taken == null ? null : taken.getItemStack());
        }
        return table;
    }

    private void returnInputs(InventoryCrafting table, IMEMonitor<IAEItemStack> items) {
        for (int i = 0; i < table.func_70302_i_(); i++) {
            if (table.func_70301_a(i) != null) {
                items.injectItems(AEItemStack.create(table.func_70301_a(i)), Actionable.MODULATE, machineSrc);
            }
        }
    }

    /** Drops the running job (its link is cancelled); the CPU's inventory is kept. */
    public void cancel() {
        // AE2 also stores the CPU's inventory back into the grid on cancel. Here it stays until
        // takeInventory empties it.
        if (lastLink != null && finalOutput != null) lastLink.cancel();
        clearJob();
    }

    private void clearJob() {
        tasks.clear();
        finalOutput = null;
        waitingFor = null;
        requester = null;
        usedStorage = 0;
        isComplete = true;
        markDirty();
    }

    /** Empties the CPU's inventory and returns what it held. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<IAEStack<?>> takeInventory() {
        List<IAEStack<?>> taken = new ArrayList<>();
        for (Object stack : inventory.getAvailableItems(AEApi.instance().storage().createAEStackList())) {
            IAEStack<?> extracted = inventory.extractItems(((IAEStack<?>) stack).copy(), Actionable.MODULATE);
            if (extracted != null) taken.add(extracted);
        }
        return taken;
    }

    // --- saving ---

    public void writeToNBT(NBTTagCompound data) {
        data.func_74757_a("isComplete", isComplete);
        data.func_74757_a("suspended", suspended);
        data.func_74772_a("usedStorage", usedStorage);
        data.func_74768_a("craftingAllowMode", craftingAllowMode.ordinal());
        data.func_74782_a("inventory", inventory.writeInventory());
        // Only these keys are saved; tasks, requester and link are not. A job read back therefore
        // has no task to push, while AE2 saves its tasks too.
        if (waitingFor != null) {
            NBTTagCompound output = new NBTTagCompound();
            IAEStack.writeToNBTGeneric(output, finalOutput);
            NBTTagCompound waiting = new NBTTagCompound();
            IAEStack.writeToNBTGeneric(waiting, waitingFor);
            data.func_74782_a("finalOutput", output);
            data.func_74782_a("waitingFor", waiting);
        }
    }

    public void readFromNBT(NBTTagCompound data) {
        isComplete = !data.func_74764_b("isComplete") || data.func_74767_n("isComplete");
        suspended = data.func_74767_n("suspended");
        usedStorage = data.func_74763_f("usedStorage");
        craftingAllowMode = CraftingAllow.values()[data.func_74762_e("craftingAllowMode")];
        inventory.readInventory(data.func_150295_c("inventory", 10));
        finalOutput = data.func_74764_b("finalOutput") ? IAEStack.fromNBTGeneric(data.func_74775_l("finalOutput")) : null;
        waitingFor = data.func_74764_b("waitingFor") ? IAEStack.fromNBTGeneric(data.func_74775_l("waitingFor")) : null;
        if (waitingFor == null) isComplete = true;
    }
}
