// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.helpers;

import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.config.YesNo;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.IConfigManager;
import appeng.me.cache.CraftingGridCache;
import appeng.me.helpers.AENetworkProxy;
import appeng.tile.inventory.AppEngInternalInventory;
import appeng.tile.inventory.IAEAppEngInventory;
import appeng.util.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The workings of an interface: 9 pattern slots whose patterns it offers to its grid's crafting, 9 storage slots, and
 * the settings BLOCK, LOCK_CRAFTING_MODE and INTERFACE_TERMINAL. Pushing a pattern puts the inputs into an adjacent
 * inventory that takes them all (with blocking on, only into an empty one).
 */
public class DualityInterface implements IAEAppEngInventory, ICraftingMedium {
    public static final int NUMBER_OF_PATTERN_SLOTS = 9;

    private final AENetworkProxy gridProxy;
    private final IInterfaceHost iHost;
    private final AppEngInternalInventory patterns = new AppEngInternalInventory(this, NUMBER_OF_PATTERN_SLOTS);
    private final AppEngInternalInventory storage = new AppEngInternalInventory(this, 9);
    private final ConfigManager cm = new ConfigManager((setting, value) -> saveChanges());
    private final List<ICraftingPatternDetails> craftingList = new ArrayList<>();
    private final List<IAEStack<?>> unlockStacks = new ArrayList<>();
    private boolean waitingForPulse;

    public DualityInterface(AENetworkProxy gridProxy, IInterfaceHost iHost) {
        this.gridProxy = gridProxy;
        this.iHost = iHost;
        cm.registerSetting(Settings.BLOCK, YesNo.NO);
        cm.registerSetting(Settings.LOCK_CRAFTING_MODE, LockCraftingMode.NONE);
        cm.registerSetting(Settings.INTERFACE_TERMINAL, YesNo.YES);
    }

    public IInterfaceHost getHost() { return iHost; }

    public IConfigManager getConfigManager() { return cm; }

    public IInventory getPatterns() { return patterns; }

    public IInventory getStorage() { return storage; }

    private void updateCraftingList() {
        craftingList.clear();
        for (int slot = 0; slot < patterns.func_70302_i_(); slot++) addToCraftingList(slot);
    }

    private void addToCraftingList(int slot) {
        ItemStack stack = patterns.func_70301_a(slot);
        if (stack == null || !(stack.func_77973_b() instanceof ICraftingPatternItem item)) return;
        ICraftingPatternDetails details = item.getPatternForItem(stack, world());
        if (details != null) craftingList.add(details);
    }

    /** Offers this interface's patterns to the grid's crafting. */
    public void provideCrafting(CraftingGridCache craftingTracker) {
        updateCraftingList();
        for (ICraftingPatternDetails details : craftingList) craftingTracker.addCraftingOption(this, details);
    }

    /** Why patterns are not pushed now; NONE when they are. */
    public LockCraftingMode getCraftingLockedReason() {
        LockCraftingMode mode = (LockCraftingMode) cm.getSetting(Settings.LOCK_CRAFTING_MODE);
        return switch (mode) {
            case LOCK_UNTIL_PULSE -> waitingForPulse ? mode : LockCraftingMode.NONE;
            case LOCK_WHILE_HIGH -> redstonePowered() ? mode : LockCraftingMode.NONE;
            case LOCK_WHILE_LOW -> redstonePowered() ? LockCraftingMode.NONE : mode;
            case LOCK_UNTIL_RESULT -> unlockStacks.isEmpty() ? LockCraftingMode.NONE : mode;
            default -> LockCraftingMode.NONE;
        };
    }

    /** With LOCK_UNTIL_RESULT: the results still to come back before the next push. */
    public List<IAEStack<?>> getUnlockStacks() {
        return new ArrayList<>(unlockStacks);
    }

    /**
     * Busy means only that a crafting lock is in force; AE2's interface also reports busy while
     * stacks from an earlier push are still waiting to be sent.
     */
    @Override
    public boolean isBusy() {
        return getCraftingLockedReason() != LockCraftingMode.NONE;
    }

    @Override
    public boolean pushPattern(ICraftingPatternDetails patternDetails, InventoryCrafting table) {
        if (isBusy() || !gridProxy.isActive()) return false;
        TileEntity self = iHost.getTile();
        World world = world();
        if (self == null || world == null) return false;
        boolean blocking = cm.getSetting(Settings.BLOCK) == YesNo.YES;
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            TileEntity te = world.func_147438_o(self.field_145851_c + side.offsetX, self.field_145848_d + side.offsetY,
                    self.field_145849_e + side.offsetZ);
            // Every adjacent interface host is skipped, and no crafting machine gets the pattern
            // handed over. AE2 skips only interfaces on the same grid, and it offers the pattern
            // to an adjacent crafting machine before treating the neighbour as a plain inventory.
            if (!(te instanceof IInventory target) || te instanceof IInterfaceHost) continue;
            if (blocking && !isEmpty(target)) continue;
            if (!fits(target, table)) continue;
            for (int i = 0; i < table.func_70302_i_(); i++) {
                ItemStack stack = table.func_70301_a(i);
                if (stack != null) insert(target, stack.func_77946_l());
                table.func_70299_a(i, null);
            }
            target.func_70296_d();
            afterPush(patternDetails);
            return true;
        }
        return false;
    }

    private void afterPush(ICraftingPatternDetails details) {
        LockCraftingMode mode = (LockCraftingMode) cm.getSetting(Settings.LOCK_CRAFTING_MODE);
        if (mode == LockCraftingMode.LOCK_UNTIL_PULSE) waitingForPulse = true;
        if (mode == LockCraftingMode.LOCK_UNTIL_RESULT) {
            for (IAEItemStack output : details.getCondensedOutputs()) if (output != null) unlockStacks.add(output.copy());
        }
    }

    private static boolean isEmpty(IInventory inventory) {
        for (int i = 0; i < inventory.func_70302_i_(); i++) if (inventory.func_70301_a(i) != null) return false;
        return true;
    }

    /** Every stack of the table fits into the target (tried on a copy of its slots). */
    private static boolean fits(IInventory target, InventoryCrafting table) {
        ItemStack[] copy = new ItemStack[target.func_70302_i_()];
        for (int i = 0; i < copy.length; i++) copy[i] = target.func_70301_a(i) == null ? null : target.func_70301_a(i).func_77946_l();
        for (int i = 0; i < table.func_70302_i_(); i++) {
            ItemStack stack = table.func_70301_a(i);
            if (stack == null) continue;
            ItemStack left = stack.func_77946_l();
            for (int s = 0; s < copy.length && left.field_77994_a > 0; s++) {
                if (!target.func_94041_b(s, left)) continue;
                int limit = Math.min(target.func_70297_j_(), left.func_77976_d());
                if (copy[s] == null) {
                    int moved = Math.min(limit, left.field_77994_a);
                    copy[s] = left.func_77979_a(moved);
                } else if (copy[s].func_77969_a(left) && ItemStack.func_77970_a(copy[s], left)) {
                    int moved = Math.min(limit - copy[s].field_77994_a, left.field_77994_a);
                    if (moved > 0) {
                        copy[s].field_77994_a += moved;
                        left.field_77994_a -= moved;
                    }
                }
            }
            if (left.field_77994_a > 0) return false;
        }
        return true;
    }

    private static void insert(IInventory target, ItemStack stack) {
        for (int s = 0; s < target.func_70302_i_() && stack.field_77994_a > 0; s++) {
            if (!target.func_94041_b(s, stack)) continue;
            ItemStack there = target.func_70301_a(s);
            int limit = Math.min(target.func_70297_j_(), stack.func_77976_d());
            if (there == null) {
                target.func_70299_a(s, stack.func_77979_a(Math.min(limit, stack.field_77994_a)));
            } else if (there.func_77969_a(stack) && ItemStack.func_77970_a(there, stack)) {
                int moved = Math.min(limit - there.field_77994_a, stack.field_77994_a);
                if (moved > 0) {
                    there.field_77994_a += moved;
                    stack.field_77994_a -= moved;
                }
            }
        }
    }

    private boolean redstonePowered() {
        TileEntity self = iHost.getTile();
        World world = world();
        return self != null && world != null
                && world.func_72864_z(self.field_145851_c, self.field_145848_d, self.field_145849_e);
    }

    private World world() {
        TileEntity self = iHost.getTile();
        return self == null ? null : self.func_145831_w();
    }

    @Override
    public void saveChanges() {
        TileEntity self = iHost.getTile();
        if (self != null) self.func_70296_d();
    }

    /**
     * This does nothing here. AE2 rebuilds the pattern list and tells the grid when a pattern slot
     * changes, so in this stub a changed pattern reaches crafting only at the next provideCrafting
     * call.
     */
    @Override
    public void onChangeInventory(IInventory inventory, int slot) {}

    /** The patterns and settings (the storage slots are the host's to save). */
    public void writeToNBT(NBTTagCompound data) {
        // The storage slots are left out. AE2's interface writes them itself, under "storage",
        // next to its config and pattern slots.
        patterns.writeToNBT(data, "patterns");
        cm.writeToNBT(data);
    }

    public void readFromNBT(NBTTagCompound data) {
        patterns.readFromNBT(data, "patterns");
        cm.readFromNBT(data);
    }
}
