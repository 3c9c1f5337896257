// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.misc;

import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.util.IConfigManager;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.helpers.IPriorityHost;
import appeng.tile.grid.AENetworkInvTile;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/** The ME interface block's tile: an interface duality on the tile's node; its inventory is the storage slots. */
public class TileInterface extends AENetworkInvTile implements IInterfaceHost, IPriorityHost, ICraftingMedium {
    private final DualityInterface duality = new DualityInterface(getProxy(), this);
    private int priority;

    @Override public DualityInterface getInterfaceDuality() { return duality; }

    @Override public TileEntity getTile() { return this; }

    public IConfigManager getConfigManager() { return duality.getConfigManager(); }

    @Override public IInventory getInternalInventory() { return duality.getStorage(); }

    @Override public int getPriority() { return priority; }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
        func_70296_d();
    }

    @Override
    public boolean pushPattern(ICraftingPatternDetails patternDetails, InventoryCrafting table) {
        return duality.pushPattern(patternDetails, table);
    }

    @Override public boolean isBusy() { return duality.isBusy(); }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        duality.readFromNBT(tag);
        priority = tag.func_74762_e("priority");
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        duality.writeToNBT(tag);
        tag.func_74768_a("priority", priority);
    }
}
