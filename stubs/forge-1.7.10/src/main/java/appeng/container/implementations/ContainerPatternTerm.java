// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.implementations;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.storage.StorageName;
import appeng.container.slot.SlotNormal;
import appeng.container.sync.handlers.AEStackInventorySyncHandler;
import appeng.parts.reporting.PartPatternTerminal;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.IInventory;

/** The pattern terminal's container: the blank and encoded pattern slots, the grid and outputs, and encoding. */
public class ContainerPatternTerm extends ContainerMEMonitorable {
    private final PartPatternTerminal patternTerminal;
    protected final AEStackInventorySyncHandler inputsSync;
    protected final AEStackInventorySyncHandler outputsSync;

    public ContainerPatternTerm(InventoryPlayer ip, PartPatternTerminal monitorable, boolean bindInventory) {
        super(ip, monitorable, bindInventory);
        this.patternTerminal = monitorable;
        this.inputsSync = new AEStackInventorySyncHandler(monitorable.getAEInventoryByName(StorageName.CRAFTING_INPUT));
        this.outputsSync = new AEStackInventorySyncHandler(monitorable.getAEInventoryByName(StorageName.CRAFTING_OUTPUT));
        IInventory patterns = monitorable.getInventoryByName("pattern");
        // Both pattern slots take any item their inventory accepts in this stub, unlike AE2's
        // pattern terminal, which limits the first to blank patterns and the second to encoded
        // ones.
        func_75146_a(new SlotNormal(patterns, 0, 147, 104));
        func_75146_a(new SlotNormal(patterns, 1, 147, 147));
    }

    public PartPatternTerminal getPatternTerminal() { return patternTerminal; }

    public boolean isCraftingMode() { return patternTerminal.isCraftingRecipe(); }

    public void setCraftingMode(boolean craftingMode) {
        patternTerminal.setCraftingRecipe(craftingMode);
    }

    /** The encode button: the terminal encodes its grid for this player; false when nothing was written. */
    public boolean encode() {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        IGridNode node = getNetworkNode();
        IGrid grid = node == null ? null : node.getGrid();
        IEnergyGrid energy = grid == null ? null : grid.getCache(IEnergyGrid.class);
        return patternTerminal.encode(energy, patternTerminal.getItemInventory(), getActionSource(),
                player.func_70005_c_(), player.field_70170_p);
    }

    @Override
    public void func_75142_b() {
        inputsSync.send();
        outputsSync.send();
        super.func_75142_b();
    }
}
