// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.networking;

import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.api.util.AECableType;
import appeng.parts.AEBasePart;
import appeng.tile.AEBaseTile;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A cable bus: holds one part per side. Parts' nodes come up once the tile is in a server world (on its first tick, or
 * when added there). Saved as "def:&lt;side&gt;" (the part's item) and "extra:&lt;side&gt;" (the part's own data).
 */
public class TileCableBus extends AEBaseTile implements IPartHost, IGridHost {
    private final IPart[] parts = new IPart[ForgeDirection.values().length];
    private boolean inWorld;

    @Override
    public IPart getPart(ForgeDirection side) {
        return parts[side.ordinal()];
    }

    @Override
    public ForgeDirection addPart(ItemStack is, ForgeDirection side, EntityPlayer owner) {
        if (is == null || !(is.func_77973_b() instanceof IPartItem item) || parts[side.ordinal()] != null) return null;
        IPart part = item.createPartFromItemStack(is);
        if (part == null) return null;
        parts[side.ordinal()] = part;
        part.setPartHostInfo(side, this, this);
        if (part instanceof AEBasePart base && owner != null) base.getProxy().setOwner(owner);
        if (inWorld && part instanceof AEBasePart base) base.addToWorld();
        markForSave();
        return side;
    }

    /** Takes the part off that side; its node goes away. */
    public void removePart(ForgeDirection side) {
        IPart part = parts[side.ordinal()];
        parts[side.ordinal()] = null;
        if (part instanceof AEBasePart base) base.removeFromWorld();
        markForSave();
    }

    @Override public TileEntity getTile() { return this; }

    @Override public void markForSave() { func_70296_d(); }

    /** The node of the part on that side, else the node of its first part. */
    @Override
    public IGridNode getGridNode(ForgeDirection side) {
        // When that side has no node, this stub falls back to whichever part with a node comes
        // first in side order; AE2 falls back to the node of the cable in the middle instead.
        IPart part = parts[side.ordinal()];
        if (part != null && part.getGridNode() != null) return part.getGridNode();
        for (IPart other : parts) if (other != null && other.getGridNode() != null) return other.getGridNode();
        return null;
    }

    /**
     * Every side reports a glass cable in this stub, whatever is mounted there; in AE2 the
     * connection type comes from the parts actually mounted on the bus.
     */
    @Override public AECableType getCableConnectionType(ForgeDirection side) { return AECableType.GLASS; }

    @Override public void securityBreak() {
        for (ForgeDirection side : ForgeDirection.values()) if (parts[side.ordinal()] != null) removePart(side);
    }

    @Override
    public void func_145845_h() {
        if (!inWorld && field_145850_b != null && !field_145850_b.field_72995_K && !func_145837_r()) {
            inWorld = true;
            for (IPart part : parts) if (part instanceof AEBasePart base) base.addToWorld();
        }
        super.func_145845_h();
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        inWorld = false;
        for (IPart part : parts) if (part instanceof AEBasePart base) base.removeFromWorld();
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        for (ForgeDirection side : ForgeDirection.values()) {
            String def = "def:" + side.ordinal();
            parts[side.ordinal()] = null;
            if (!tag.func_150297_b(def, 10)) continue;
            ItemStack is = ItemStack.func_77949_a(tag.func_74775_l(def));
            if (is == null || !(is.func_77973_b() instanceof IPartItem item)) continue;
            IPart part = item.createPartFromItemStack(is);
            part.setPartHostInfo(side, this, this);
            part.readFromNBT(tag.func_74775_l("extra:" + side.ordinal()));
            parts[side.ordinal()] = part;
        }
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        for (ForgeDirection side : ForgeDirection.values()) {
            IPart part = parts[side.ordinal()];
            if (part == null) continue;
            ItemStack is = part instanceof AEBasePart base ? base.getItemStack() : null;
            if (is != null) tag.func_74782_a("def:" + side.ordinal(), is.func_77955_b(new NBTTagCompound()));
            NBTTagCompound extra = new NBTTagCompound();
            part.writeToNBT(extra);
            tag.func_74782_a("extra:" + side.ordinal(), extra);
        }
    }
}
