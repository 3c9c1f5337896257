// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container;

import appeng.core.sync.GuiBridge;
import appeng.util.Platform;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** The screen a secondary screen (priority, ...) goes back to; {@link #open} reopens it. */
public class PrimaryGui {
    private final GuiBridge gui;
    private final TileEntity tile;
    private final ForgeDirection side;

    public PrimaryGui(GuiBridge gui, ItemStack icon, TileEntity tile, ForgeDirection side) {
        this.gui = gui;
        this.tile = tile;
        this.side = side;
    }

    public void open(EntityPlayer player) {
        if (gui != null) Platform.openGUI(player, tile, side, gui);
    }
}
