// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.parts;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.util.AECableType;
import appeng.api.util.DimensionalCoord;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Vec3;
import net.minecraftforge.common.util.ForgeDirection;

/** A part on one side of a part host, with its own world grid node (up between addToWorld and removeFromWorld). */
public abstract class AEBasePart implements IPart, IGridProxyable, IActionHost {
    private final ItemStack is;
    private final AENetworkProxy proxy;
    private IPartHost host;
    private TileEntity tile;
    private ForgeDirection side = ForgeDirection.UNKNOWN;

    public AEBasePart(ItemStack is) {
        this.is = is;
        this.proxy = new AENetworkProxy(this, "part", is, true);
    }

    public ItemStack getItemStack() { return is; }

    public IPartHost getHost() { return host; }

    public ForgeDirection getSide() { return side; }

    @Override
    public void setPartHostInfo(ForgeDirection side, IPartHost host, TileEntity tile) {
        this.side = side;
        this.host = host;
        this.tile = tile;
    }

    /** The host joined a world: the node comes up. */
    public void addToWorld() { proxy.onReady(); }

    public void removeFromWorld() { proxy.invalidate(); }

    @Override public AENetworkProxy getProxy() { return proxy; }
    @Override public IGridNode getGridNode() { return proxy.getNode(); }
    @Override public IGridNode getGridNode(ForgeDirection dir) { return proxy.getNode(); }
    @Override public IGridNode getActionableNode() { return proxy.getNode(); }
    @Override public DimensionalCoord getLocation() { return new DimensionalCoord(tile); }
    @Override public AECableType getCableConnectionType(ForgeDirection dir) { return AECableType.GLASS; }
    @Override public void gridChanged() {}
    /** The owner lost its rights: the part leaves the grid. */
    @Override public void securityBreak() { proxy.invalidate(); }

    public boolean onPartActivate(EntityPlayer player, Vec3 pos) {
        return false;
    }

    @Override
    public void readFromNBT(NBTTagCompound data) {
        proxy.readFromNBT(data);
    }

    @Override
    public void writeToNBT(NBTTagCompound data) {
        proxy.writeToNBT(data);
    }
}
