// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** Where a container was opened: the target, its world, position and side. */
public class ContainerOpenContext {
    private final Object target;
    private World world;
    private int x;
    private int y;
    private int z;
    private ForgeDirection side = ForgeDirection.UNKNOWN;

    public ContainerOpenContext(Object target) {
        this.target = target;
    }

    public Object getTarget() { return target; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getZ() { return z; }
    public void setZ(int z) { this.z = z; }
    public ForgeDirection getSide() { return side; }
    public void setSide(ForgeDirection side) { this.side = side; }

    /** The tile at the context's position, or null without a world. */
    public TileEntity getTile() {
        return world == null ? null : world.func_147438_o(x, y, z);
    }
}
