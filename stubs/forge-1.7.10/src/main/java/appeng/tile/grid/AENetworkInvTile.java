// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.grid;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.util.AECableType;
import appeng.api.util.DimensionalCoord;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;
import appeng.tile.AEBaseInvTile;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/** An inventory tile with a grid node held by its proxy; the node comes up on the first server tick (or {@link #onReady()}). */
public abstract class AENetworkInvTile extends AEBaseInvTile implements IGridProxyable, IActionHost {
    private final AENetworkProxy proxy = new AENetworkProxy(this, "proxy", null, true);

    @Override public AENetworkProxy getProxy() { return proxy; }

    @Override public IGridNode getGridNode(ForgeDirection side) { return proxy.getNode(); }

    @Override public IGridNode getActionableNode() { return proxy.getNode(); }

    @Override public DimensionalCoord getLocation() { return new DimensionalCoord(this); }

    @Override public AECableType getCableConnectionType(ForgeDirection side) { return AECableType.SMART; }

    @Override public void gridChanged() {}

    /** Breaks the block, as a security terminal would demand. */
    @Override
    public void securityBreak() {
        if (field_145850_b != null) field_145850_b.func_147480_a(field_145851_c, field_145848_d, field_145849_e, true);
    }

    /** Brings the node up. */
    public void onReady() {
        proxy.setVisualRepresentation(getItemFromTile(this));
        proxy.onReady();
    }

    @Override
    public void func_145845_h() {
        if (!proxy.isReady() && field_145850_b != null && !field_145850_b.field_72995_K && !func_145837_r()) onReady();
        super.func_145845_h();
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        proxy.invalidate();
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        proxy.readFromNBT(tag);
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        proxy.writeToNBT(tag);
    }
}
