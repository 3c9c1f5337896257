// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.parts.encoding;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.helpers.IPatternTerminalLogicHost;
import appeng.util.ConfigInventory;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The state of a pattern encoding terminal: its mode, the grid of inputs and outputs to encode,
 * the blank pattern slot and the encoded pattern slot. A pattern put into the encoded slot is
 * loaded back into the grid.
 */
public class PatternEncodingLogic implements InternalInventoryHost {
    private static final int INPUT_SLOTS = 81;
    private static final int OUTPUT_SLOTS = 27;

    private final IPatternTerminalLogicHost host;
    private final ConfigInventory encodedInputInv = new ConfigInventory(this::saveChanges, INPUT_SLOTS);
    private final ConfigInventory encodedOutputInv = new ConfigInventory(this::saveChanges, OUTPUT_SLOTS);
    private final AppEngInternalInventory blankPatternInv = new AppEngInternalInventory(this, 1);
    private final AppEngInternalInventory encodedPatternInv = new AppEngInternalInventory(this, 1);
    private EncodingMode mode = EncodingMode.CRAFTING;
    private boolean substitute;
    private boolean substituteFluids = true;

    public PatternEncodingLogic(IPatternTerminalLogicHost host) {
        this.host = host;
    }

    public EncodingMode getMode() {
        return mode;
    }

    public void setMode(EncodingMode mode) {
        this.mode = mode;
        saveChanges();
    }

    public boolean isSubstitution() {
        return substitute;
    }

    public void setSubstitution(boolean substitute) {
        this.substitute = substitute;
        saveChanges();
    }

    public boolean isFluidSubstitution() {
        return substituteFluids;
    }

    public void setFluidSubstitution(boolean substituteFluids) {
        this.substituteFluids = substituteFluids;
        saveChanges();
    }

    public ConfigInventory getEncodedInputInv() {
        return encodedInputInv;
    }

    public ConfigInventory getEncodedOutputInv() {
        return encodedOutputInv;
    }

    public InternalInventory getBlankPatternInv() {
        return blankPatternInv;
    }

    public InternalInventory getEncodedPatternInv() {
        return encodedPatternInv;
    }

    @Override
    public void onChangeInventory(InternalInventory inv, int slot) {
        if (inv == encodedPatternInv) loadEncodedPattern(encodedPatternInv.getStackInSlot(0));
        saveChanges();
    }

    /** Fills the grid and mode from an encoded crafting or processing pattern. */
    private void loadEncodedPattern(ItemStack pattern) {
        // This stub loads only crafting and processing patterns, unlike AE2, which also loads
        // smithing table and stonecutting patterns into the grid. Any other pattern here leaves
        // the mode, the substitution flags and both grids as they were.
        IPatternDetails details = PatternDetailsHelper.decodePattern(pattern, host.getLevel());
        if (details instanceof AECraftingPattern crafting) {
            mode = EncodingMode.CRAFTING;
            substitute = crafting.canSubstitute();
            substituteFluids = crafting.canSubstituteFluids();
            fill(encodedInputInv, crafting.getSparseInputs());
            fill(encodedOutputInv, crafting.getSparseOutputs());
        } else if (details instanceof AEProcessingPattern processing) {
            mode = EncodingMode.PROCESSING;
            fill(encodedInputInv, processing.getSparseInputs());
            fill(encodedOutputInv, processing.getSparseOutputs());
        }
    }

    private static void fill(ConfigInventory inv, GenericStack[] stacks) {
        inv.beginBatch();
        try {
            for (int slot = 0; slot < inv.size(); slot++) inv.setStack(slot, slot < stacks.length ? stacks[slot] : null);
        } finally {
            inv.endBatch();
        }
    }

    @Override
    public void saveChanges() {
        host.markForSave();
    }

    @Override
    public boolean isClientSide() {
        Level level = host.getLevel();
        return level != null && level.f_46443_;
    }

    public void readFromNBT(CompoundTag data) {
        if (data.m_128441_("mode")) mode = EncodingMode.valueOf(data.m_128461_("mode"));
        substitute = data.m_128471_("substitute");
        substituteFluids = !data.m_128441_("substituteFluids") || data.m_128471_("substituteFluids");
        encodedInputInv.readFromChildTag(data, "encodedInputs");
        encodedOutputInv.readFromChildTag(data, "encodedOutputs");
        blankPatternInv.readFromNBT(data, "blankPattern");
        encodedPatternInv.readFromNBT(data, "encodedPattern");
    }

    public void writeToNBT(CompoundTag data) {
        data.m_128359_("mode", mode.name());
        data.m_128379_("substitute", substitute);
        data.m_128379_("substituteFluids", substituteFluids);
        encodedInputInv.writeToChildTag(data, "encodedInputs");
        encodedOutputInv.writeToChildTag(data, "encodedOutputs");
        blankPatternInv.writeToNBT(data, "blankPattern");
        encodedPatternInv.writeToNBT(data, "encodedPattern");
    }
}
