// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container;

import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** Where a container was opened: target, world, position and side; not kept (nothing reads them back). */
public class ContainerOpenContext {
    public ContainerOpenContext(Object target) {}

    public void setWorld(World world) {}
    public void setX(int x) {}
    public void setY(int y) {}
    public void setZ(int z) {}
    public void setSide(ForgeDirection side) {}
}
