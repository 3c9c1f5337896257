// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.block.storage;

import appeng.block.AEBaseTileBlock;
import appeng.tile.storage.TileIOPort;

import net.minecraft.block.material.Material;

/** The ME IO port block. */
public class BlockIOPort extends AEBaseTileBlock {
    public BlockIOPort() {
        super(Material.field_151573_f);
        setTileEntity(TileIOPort.class);
    }
}
