// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.block.misc;

import appeng.block.AEBaseTileBlock;
import appeng.core.sync.GuiBridge;
import appeng.tile.misc.TileInterface;
import appeng.util.Platform;

import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** The ME interface block: a click opens the interface screen. */
public class BlockInterface extends AEBaseTileBlock {
    public BlockInterface() {
        super(Material.field_151573_f);
        setTileEntity(TileInterface.class);
    }

    @Override
    public boolean onActivated(World w, int x, int y, int z, EntityPlayer player, int side,
            float hitX, float hitY, float hitZ) {
        if (player.func_70093_af()) return false;
        TileInterface tile = getTileEntity(w, x, y, z);
        if (tile == null) return false;
        if (!w.field_72995_K) Platform.openGUI(player, tile, ForgeDirection.getOrientation(side), GuiBridge.GUI_INTERFACE);
        return true;
    }
}
