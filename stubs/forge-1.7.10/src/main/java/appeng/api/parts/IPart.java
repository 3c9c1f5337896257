// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.parts;

import appeng.api.networking.IGridNode;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** A part mounted on one side of a part host (cable bus). */
public interface IPart {
    void writeToNBT(NBTTagCompound data);

    void readFromNBT(NBTTagCompound data);

    IGridNode getGridNode();

    /** Called when the part is put on a host. */
    void setPartHostInfo(ForgeDirection side, IPartHost host, TileEntity tile);
}
