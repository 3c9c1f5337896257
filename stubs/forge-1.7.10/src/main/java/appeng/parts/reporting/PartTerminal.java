// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.parts.reporting;

import appeng.api.config.Settings;
import appeng.api.config.ViewItems;
import appeng.api.networking.IGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.util.IConfigManager;
import appeng.core.sync.GuiBridge;
import appeng.parts.AEBasePart;
import appeng.util.ConfigManager;
import appeng.util.Platform;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.Vec3;

/** The ME terminal part: shows its grid's item and fluid storage; a click opens GUI_ME. */
public class PartTerminal extends AEBasePart {
    private final IConfigManager settings = new ConfigManager();

    public PartTerminal(ItemStack is) {
        super(is);
        settings.registerSetting(Settings.VIEW_MODE, ViewItems.ALL);
    }

    public IConfigManager getConfigManager() { return settings; }

    /** The item in the screen's title bar. */
    public ItemStack getPrimaryGuiIcon() { return getItemStack(); }

    /** The grid's item monitor, or null while the part has no grid. */
    public IMEMonitor<IAEItemStack> getItemInventory() {
        IStorageGrid storage = storage();
        return storage == null ? null : storage.getMEMonitor(AEItemStackType.ITEM_STACK_TYPE);
    }

    /** The grid's fluid monitor, or null while the part has no grid. */
    public IMEMonitor<IAEFluidStack> getFluidInventory() {
        IStorageGrid storage = storage();
        return storage == null ? null : storage.getMEMonitor(AEFluidStackType.FLUID_STACK_TYPE);
    }

    private IStorageGrid storage() {
        IGrid grid = getProxy().getGrid();
        return grid == null ? null : grid.getCache(IStorageGrid.class);
    }

    @Override
    public boolean onPartActivate(EntityPlayer player, Vec3 pos) {
        if (player.func_70093_af()) return false;
        if (!player.field_70170_p.field_72995_K) Platform.openGUI(player, getHost().getTile(), getSide(), guiBridge());
        return true;
    }

    /** The screen a click opens. */
    protected GuiBridge guiBridge() { return GuiBridge.GUI_ME; }

    @Override
    public void readFromNBT(NBTTagCompound data) {
        super.readFromNBT(data);
        settings.readFromNBT(data);
    }

    @Override
    public void writeToNBT(NBTTagCompound data) {
        super.writeToNBT(data);
        settings.writeToNBT(data);
    }
}
