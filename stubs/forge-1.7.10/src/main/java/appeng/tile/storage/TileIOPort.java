// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.storage;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.config.FullnessMode;
import appeng.api.config.OperationMode;
import appeng.api.config.RedstoneMode;
import appeng.api.config.Settings;
import appeng.api.config.Upgrades;
import appeng.api.implementations.items.IUpgradeModule;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.util.IConfigManager;
import appeng.tile.grid.AENetworkInvTile;
import appeng.tile.inventory.AppEngInternalInventory;
import appeng.util.ConfigManager;
import appeng.util.IterationCounter;
import appeng.util.Platform;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * The ME IO port: cells in bays 0-5 are emptied into (EMPTY) or filled from (FILL) the grid's storage, up to 256
 * units per tick (times 1 + speed cards), paid from the grid's energy; a finished cell moves to a free output bay
 * (6-11). With a redstone card the port follows REDSTONE_CONTROLLED. The grid runs {@link #tickingRequest}.
 */
public class TileIOPort extends AENetworkInvTile implements IGridTickable {
    private static final int ITEMS_PER_TICK = 256;
    private static final int INPUT_BAYS = 6;

    private final AppEngInternalInventory cells = new AppEngInternalInventory(this, 12);
    private final AppEngInternalInventory upgrades = new AppEngInternalInventory(this, 3);
    private final ConfigManager manager = new ConfigManager((setting, value) -> saveChanges());
    private final MachineSource mySrc = new MachineSource(this);
    private boolean pendingRedstonePulse;
    private boolean lastRedstone;

    public TileIOPort() {
        cells.setMaxStackSize(1);
        upgrades.setMaxStackSize(1);
        manager.registerSetting(Settings.REDSTONE_CONTROLLED, RedstoneMode.IGNORE);
        manager.registerSetting(Settings.FULLNESS_MODE, FullnessMode.EMPTY);
        manager.registerSetting(Settings.OPERATION_MODE, OperationMode.EMPTY);
    }

    public IConfigManager getConfigManager() { return manager; }

    @Override public IInventory getInternalInventory() { return cells; }

    /** Cards of that kind in the upgrade slots. */
    public int getInstalledUpgrades(Upgrades kind) {
        int count = 0;
        for (int slot = 0; slot < upgrades.func_70302_i_(); slot++) {
            ItemStack stack = upgrades.func_70301_a(slot);
            if (stack != null && stack.func_77973_b() instanceof IUpgradeModule card && card.getType(stack) == kind) {
                count += stack.field_77994_a;
            }
        }
        return count;
    }

    private boolean redstoneAllows() {
        if (getInstalledUpgrades(Upgrades.REDSTONE) == 0) return true;
        RedstoneMode mode = (RedstoneMode) manager.getSetting(Settings.REDSTONE_CONTROLLED);
        if (mode == RedstoneMode.IGNORE) return true;
        if (mode == RedstoneMode.SIGNAL_PULSE) {
            boolean pulse = pendingRedstonePulse;
            pendingRedstonePulse = false;
            return pulse;
        }
        boolean powered = field_145850_b != null
                && field_145850_b.func_72864_z(field_145851_c, field_145848_d, field_145849_e);
        return powered == (mode == RedstoneMode.HIGH_SIGNAL);
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        if (!getProxy().isActive() || !redstoneAllows()) return TickRateModulation.IDLE;
        IGrid grid = node.getGrid();
        IStorageGrid storage = grid == null ? null : grid.getCache(IStorageGrid.class);
        IEnergyGrid energy = grid == null ? null : grid.getCache(IEnergyGrid.class);
        if (storage == null || energy == null) return TickRateModulation.IDLE;

        OperationMode mode = (OperationMode) manager.getSetting(Settings.OPERATION_MODE);
        FullnessMode fullness = (FullnessMode) manager.getSetting(Settings.FULLNESS_MODE);
        boolean any = false;
        for (int bay = 0; bay < INPUT_BAYS; bay++) {
            ItemStack cell = cells.func_70301_a(bay);
            if (cell == null) continue;
            IMEInventory<?> items = open(cell, AEItemStackType.ITEM_STACK_TYPE);
            IMEInventory<?> fluids = open(cell, AEFluidStackType.FLUID_STACK_TYPE);
            if (items == null && fluids == null) {
                moveToOutput(bay);
                continue;
            }
            // The budget is 256 per tick times one more than the number of speed cards, so 2 cards
            // give 768; AE2 instead doubles the budget for each card: 256, 512, 1024 and 2048 for
            // 0 to 3 cards.
            long budget = (long) ITEMS_PER_TICK * (1 + getInstalledUpgrades(Upgrades.SPEED));
            boolean itemMoved = false;
            boolean fluidMoved = false;
            if (items != null) {
                IMEInventory<?> network = storage.getMEMonitor(AEItemStackType.ITEM_STACK_TYPE);
                long left = mode == OperationMode.EMPTY ? transferContents(energy, items, network, budget)
                        : transferContents(energy, network, items, budget);
                itemMoved = left != budget;
                budget = left;
            }
            if (fluids != null) {
                IMEInventory<?> network = storage.getMEMonitor(AEFluidStackType.FLUID_STACK_TYPE);
                long left = mode == OperationMode.EMPTY ? transferContents(energy, fluids, network, budget)
                        : transferContents(energy, network, fluids, budget);
                fluidMoved = left != budget;
            }
            any |= itemMoved || fluidMoved;
            if (shouldMove(items != null ? items : fluids, items != null, fluids != null, itemMoved, fluidMoved,
                    mode, fullness)) {
                moveToOutput(bay);
            }
        }
        return any ? TickRateModulation.FASTER : TickRateModulation.SLOWER;
    }

    private IMEInventory<?> open(ItemStack cell, IAEStackType<?> type) {
        return AEApi.instance().registries().cell()
                .getCellInventory(cell, changed -> func_70296_d(), type);
    }

    /** Moves up to itemsToMove units from src to destination (powered); returns the units left of the budget. */
    protected long transferContents(IEnergySource energy, IMEInventory<?> src, IMEInventory<?> destination,
            long itemsToMove) {
        return transfer(energy, src, destination, itemsToMove);
    }

    @SuppressWarnings("unchecked")
    private <T extends IAEStack<T>> long transfer(IEnergySource energy, IMEInventory<?> from, IMEInventory<?> to,
            long itemsToMove) {
        IMEInventory<T> src = (IMEInventory<T>) from;
        IMEInventory<T> destination = (IMEInventory<T>) to;
        for (T stack : src.getAvailableItems(src.getStackType().createPrimitiveList(), IterationCounter.fetchNewId())) {
            if (itemsToMove <= 0) break;
            if (stack.getStackSize() <= 0) continue;
            T wanted = stack.copy().setStackSize(Math.min(stack.getStackSize(), itemsToMove));
            T refused = destination.injectItems(wanted.copy(), Actionable.SIMULATE, mySrc);
            long fits = wanted.getStackSize() - (refused == null ? 0 : refused.getStackSize());
            if (fits <= 0) continue;
            T taken = Platform.poweredExtraction(energy, src, wanted.copy().setStackSize(fits), mySrc, Actionable.MODULATE);
            if (taken == null || taken.getStackSize() <= 0) continue;
            T left = Platform.poweredInsert(energy, destination, taken.copy(), mySrc, Actionable.MODULATE);
            if (left != null && left.getStackSize() > 0) src.injectItems(left, Actionable.MODULATE, mySrc);
            itemsToMove -= taken.getStackSize() - (left == null ? 0 : left.getStackSize());
        }
        return itemsToMove;
    }

    /**
     * Whether the cell in a bay is done: FullnessMode EMPTY once it holds nothing, HALF once a tick moved nothing,
     * FULL once a tick moved nothing while it still holds something.
     */
    protected boolean shouldMove(IMEInventory<?> cell, boolean hasItems, boolean hasFluids, boolean itemMoved,
            boolean fluidMoved, OperationMode mode, FullnessMode fullness) {
        boolean moved = itemMoved || fluidMoved;
        boolean empty = isEmpty(cell);
        return switch (fullness) {
            case EMPTY -> empty;
            case HALF -> !moved;
            // In this stub, FULL means the tick moved nothing and the cell is not empty; AE2
            // instead uses a simulated insert to ask the cell whether it refuses more.
            case FULL -> !moved && !empty;
        };
    }

    private static boolean isEmpty(IMEInventory<?> cell) {
        for (IAEStack<?> stack : list(cell)) if (stack.getStackSize() > 0) return false;
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends IAEStack<T>> Iterable<T> list(IMEInventory<?> cell) {
        IMEInventory<T> typed = (IMEInventory<T>) cell;
        return typed.getAvailableItems(typed.getStackType().createPrimitiveList(), IterationCounter.fetchNewId());
    }

    private void moveToOutput(int bay) {
        for (int out = INPUT_BAYS; out < cells.func_70302_i_(); out++) {
            if (cells.func_70301_a(out) == null) {
                cells.func_70299_a(out, cells.func_70301_a(bay));
                cells.func_70299_a(bay, null);
                return;
            }
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        upgrades.readFromNBT(tag, "upgrades");
        manager.readFromNBT(tag);
        lastRedstone = tag.func_74767_n("lastRedstone");
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        upgrades.writeToNBT(tag, "upgrades");
        manager.writeToNBT(tag);
        tag.func_74757_a("lastRedstone", lastRedstone);
    }
}
