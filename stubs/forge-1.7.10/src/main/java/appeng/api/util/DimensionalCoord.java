// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.util;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** A block position in a world. */
public class DimensionalCoord extends WorldCoord {
    private final World world;

    public DimensionalCoord(TileEntity tile) {
        this(tile.func_145831_w(), tile.field_145851_c, tile.field_145848_d, tile.field_145849_e);
    }

    public DimensionalCoord(World world, int x, int y, int z) {
        super(x, y, z);
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override public boolean equals(Object o) {
        return super.equals(o) && ((DimensionalCoord) o).world == world;
    }

    @Override public int hashCode() {
        return super.hashCode();
    }
}
