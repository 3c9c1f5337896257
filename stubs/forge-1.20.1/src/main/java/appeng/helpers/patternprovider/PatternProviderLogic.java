// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers.patternprovider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.externalstorage.GenericStackInv;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/**
 * The working part of a pattern provider: holds encoded patterns, offers the ones that decode to
 * the grid, and pushes a pattern's inputs into the item handler of a neighbouring block.
 */
public class PatternProviderLogic implements InternalInventoryHost, ICraftingProvider {
    public static final int NUMBER_OF_PATTERN_SLOTS = 9;

    private final PatternProviderLogicHost host;
    private final IManagedGridNode mainNode;
    private final AppEngInternalInventory patternInventory;
    private final GenericStackInv returnInv;
    private final List<IPatternDetails> patterns = new ArrayList<>();
    /**
     * AE2 reads these input keys for its blocking mode; this stub fills the set but never consults
     * it, so a push never waits for the target to empty.
     */
    private final Set<AEKey> patternInputs = new HashSet<>();

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host) {
        this(mainNode, host, NUMBER_OF_PATTERN_SLOTS);
    }

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host, int patternInventorySize) {
        this.host = host;
        this.mainNode = mainNode.addService(ICraftingProvider.class, this);
        this.patternInventory = new AppEngInternalInventory(this, patternInventorySize);
        this.returnInv = new GenericStackInv(this::saveChanges, NUMBER_OF_PATTERN_SLOTS);
    }

    public InternalInventory getPatternInv() {
        return patternInventory;
    }

    /** Where machines hand results back to the provider. */
    public GenericStackInv getReturnInv() {
        return returnInv;
    }

    public IGrid getGrid() {
        return mainNode.getGrid();
    }

    /** Decodes the stored patterns again and tells the grid. */
    public void updatePatterns() {
        patterns.clear();
        patternInputs.clear();
        Level level = host.getBlockEntity().m_58904_();
        for (ItemStack stack : patternInventory) {
            IPatternDetails details = PatternDetailsHelper.decodePattern(stack, level);
            if (details == null) continue;
            patterns.add(details);
            for (IPatternDetails.IInput input : details.getInputs()) {
                for (GenericStack possible : input.getPossibleInputs()) {
                    patternInputs.add(possible.what().dropSecondary());
                }
            }
        }
        ICraftingProvider.requestUpdate(mainNode);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return patterns;
    }

    /** Sends the inputs to the first neighbour (on an active side) that takes all of them. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        if (!mainNode.isActive() || !patterns.contains(patternDetails)) return false;
        for (Direction side : getActiveSides()) {
            IItemHandler target = targetOn(side);
            if (target == null || !acceptsAll(target, inputHolder)) continue;
            for (KeyCounter counter : inputHolder) {
                for (Object2LongMap.Entry<AEKey> entry : counter) {
                    long rest = insertAll(target, (AEItemKey) entry.getKey(), entry.getLongValue(), false);
                    // Leftovers land in the return inventory here, whereas AE2 keeps unsent stacks
                    // in a send list and retries them on later ticks.
                    if (rest > 0) returnInv.insert(entry.getKey(), rest, Actionable.MODULATE);
                }
            }
            onPushPatternSuccess(patternDetails);
            return true;
        }
        return false;
    }

    /** Busy while no active side has a neighbour to push into. */
    @Override
    public boolean isBusy() {
        // AE2 decides busy from whether its list of unsent stacks is empty, not from whether a
        // neighbour is present.
        for (Direction side : getActiveSides()) {
            if (targetOn(side) != null) return false;
        }
        return true;
    }

    protected Set<Direction> getActiveSides() {
        return host.getTargets();
    }

    /** Called after a successful push; the provider's state changed, so it is saved. */
    protected void onPushPatternSuccess(IPatternDetails pattern) {
        saveChanges();
    }

    private IItemHandler targetOn(Direction side) {
        BlockEntity own = host.getBlockEntity();
        Level level = own.m_58904_();
        if (level == null) return null;
        BlockPos pos = own.m_58899_().m_121945_(side);
        BlockEntity neighbour = level.m_7702_(pos);
        if (neighbour == null || neighbour instanceof PatternProviderLogicHost) return null;
        return neighbour.getCapability(ForgeCapabilities.ITEM_HANDLER, side.m_122424_()).orElse(null);
    }

    private static boolean acceptsAll(IItemHandler target, KeyCounter[] inputHolder) {
        for (KeyCounter counter : inputHolder) {
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                // Only item inputs can be pushed in this stub, since any other key type makes
                // acceptsAll fail; AE2 also pushes other key types, such as fluids, to neighbours.
                if (!(entry.getKey() instanceof AEItemKey item)) return false;
                if (insertAll(target, item, entry.getLongValue(), true) > 0) return false;
            }
        }
        return true;
    }

    /** Inserts the amount across the handler's slots; returns what did not fit. */
    private static long insertAll(IItemHandler target, AEItemKey item, long amount, boolean simulate) {
        long rest = amount;
        for (int slot = 0; slot < target.getSlots() && rest > 0; slot++) {
            int chunk = (int) Math.min(rest, item.getItem().m_41459_());
            ItemStack left = target.insertItem(slot, item.toStack(chunk), simulate);
            rest -= chunk - left.m_41613_();
        }
        return rest;
    }

    public void saveChanges() {
        host.saveChanges();
    }

    @Override
    public void onChangeInventory(InternalInventory inv, int slot) {
        saveChanges();
        updatePatterns();
    }

    @Override
    public boolean isClientSide() {
        Level level = host.getBlockEntity().m_58904_();
        return level != null && level.f_46443_;
    }

    public void writeToNBT(CompoundTag tag) {
        patternInventory.writeToNBT(tag, "patterns");
        returnInv.writeToChildTag(tag, "returnInv");
    }

    public void readFromNBT(CompoundTag tag) {
        patternInventory.readFromNBT(tag, "patterns");
        returnInv.readFromChildTag(tag, "returnInv");
        updatePatterns();
    }

    /** Empties the pattern and return inventories. */
    public void clearContent() {
        for (int slot = 0; slot < patternInventory.size(); slot++) {
            patternInventory.setItemDirect(slot, ItemStack.f_41583_);
        }
        returnInv.clear();
    }
}
