// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.parts.reporting;

import appeng.api.AEApi;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPatternTerminal;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.StorageName;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;
import appeng.core.sync.GuiBridge;
import appeng.tile.inventory.AppEngInternalInventory;
import appeng.tile.inventory.IAEAppEngInventory;
import appeng.tile.inventory.IAEStackInventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

/**
 * The pattern terminal part: a 9-slot crafting grid and 3 outputs (AE stacks), and the "pattern" inventory (slot 0
 * blank patterns, slot 1 the encoded pattern). {@link #encode} writes an AE2 encoded pattern (tags in/out/crafting/
 * substitute) into slot 1.
 */
public class PartPatternTerminal extends PartTerminal implements IPatternTerminal, IAEAppEngInventory {
    private final IAEStackInventory crafting = new IAEStackInventory(this, 9);
    private final IAEStackInventory output = new IAEStackInventory(this, 3);
    private final AppEngInternalInventory pattern = new AppEngInternalInventory(this, 2);
    private final List<PatternEncodeListener> listeners = new ArrayList<>();
    private boolean craftingMode = true;
    private boolean substitute;

    public PartPatternTerminal(ItemStack is) {
        super(is);
    }

    public IAEStackInventory getAEInventoryByName(StorageName name) {
        return switch (name) {
            case CRAFTING_INPUT -> crafting;
            case CRAFTING_OUTPUT -> output;
            default -> null;
        };
    }

    public IInventory getInventoryByName(String name) {
        return "pattern".equals(name) ? pattern : null;
    }

    public boolean isCraftingRecipe() { return craftingMode; }

    public void setCraftingRecipe(boolean craftingMode) {
        this.craftingMode = craftingMode;
        saveChanges();
    }

    public boolean isSubstitution() { return substitute; }

    @Override
    public Collection<PatternEncodeListener> getPatternEncodeListeners() { return listeners; }

    /**
     * Encodes the grid: into the encoded pattern in slot 1, or onto a blank taken from slot 0. A crafting pattern's
     * output is the recipe result of the grid; a processing pattern's outputs are the output slots. False (changing
     * nothing) when there is nothing to encode or no pattern to write on.
     */
    public boolean encode(IEnergySource energy, IMEMonitor<IAEItemStack> monitor, BaseActionSource src,
            String playerName, World world) {
        NBTTagList in = new NBTTagList();
        boolean anyInput = false;
        for (int i = 0; i < crafting.getSizeInventory(); i++) {
            IAEStack<?> stack = crafting.getAEStackInSlot(i);
            NBTTagCompound tag = new NBTTagCompound();
            if (stack instanceof IAEItemStack item) {
                ItemStack is = item.getItemStack();
                is.field_77994_a = (int) Math.min(Integer.MAX_VALUE, item.getStackSize());
                is.func_77955_b(tag);
                anyInput = true;
            }
            in.func_74742_a(tag);
        }
        NBTTagList out = new NBTTagList();
        if (craftingMode) {
            ItemStack result = craftingResult(world);
            if (result == null) return false;
            out.func_74742_a(result.func_77955_b(new NBTTagCompound()));
        } else {
            for (int i = 0; i < output.getSizeInventory(); i++) {
                if (output.getAEStackInSlot(i) instanceof IAEItemStack item) {
                    ItemStack is = item.getItemStack();
                    is.field_77994_a = (int) Math.min(Integer.MAX_VALUE, item.getStackSize());
                    out.func_74742_a(is.func_77955_b(new NBTTagCompound()));
                }
            }
        }
        if (!anyInput || out.func_74745_c() == 0) return false;

        ItemStack encoded = AEApi.instance().definitions().items().encodedPattern().maybeStack(1).orNull();
        if (encoded == null) return false;
        ItemStack existing = pattern.func_70301_a(1);
        if (existing == null) {
            ItemStack blank = pattern.func_70301_a(0);
            if (blank == null || !AEApi.instance().definitions().materials().blankPattern().isSameAs(blank)) return false;
            pattern.func_70298_a(0, 1);
        }
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("in", in);
        tag.func_74782_a("out", out);
        tag.func_74757_a("crafting", craftingMode);
        tag.func_74757_a("substitute", substitute);
        encoded.func_77982_d(tag);
        pattern.func_70299_a(1, encoded);
        for (PatternEncodeListener listener : new ArrayList<>(listeners)) listener.onEncoded(this, encoded);
        return true;
    }

    /** The crafting-table result of the grid (one item per slot), or null. */
    private ItemStack craftingResult(World world) {
        InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
        for (int i = 0; i < 9; i++) {
            if (crafting.getAEStackInSlot(i) instanceof IAEItemStack item) {
                ItemStack is = item.getItemStack();
                is.field_77994_a = 1;
                table.func_70299_a(i, is);
            }
        }
        for (Object recipe : CraftingManager.func_77594_a().func_77592_b()) {
            IRecipe r = (IRecipe) recipe;
            if (r.func_77569_a(table, world)) return r.func_77572_b(table);
        }
        return null;
    }

    @Override
    protected GuiBridge guiBridge() { return GuiBridge.GUI_PATTERN_TERMINAL; }

    @Override
    public void saveChanges() {
        if (getHost() != null) getHost().markForSave();
    }

    /**
     * A change does nothing in this stub, while in AE2 an encoded pattern put in slot 1 loads its
     * inputs and outputs back into the grid.
     */
    @Override
    public void onChangeInventory(IInventory inventory, int slot) {}

    @Override
    public void readFromNBT(NBTTagCompound data) {
        super.readFromNBT(data);
        // Only the pattern slots and the two flags are loaded and saved here, while AE2 also keeps
        // the crafting grid and output slots in the part's NBT. Here those slots come back empty
        // after a load.
        pattern.readFromNBT(data, "pattern");
        craftingMode = !data.func_74764_b("craftingMode") || data.func_74767_n("craftingMode");
        substitute = data.func_74767_n("substitute");
    }

    @Override
    public void writeToNBT(NBTTagCompound data) {
        super.writeToNBT(data);
        pattern.writeToNBT(data, "pattern");
        data.func_74757_a("craftingMode", craftingMode);
        data.func_74757_a("substitute", substitute);
    }
}
