// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.helpers;

import appeng.api.AEApi;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridBlock;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.util.DimensionalCoord;

import java.util.EnumSet;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Holds a host's grid node. The node is made by {@link #onReady()} (AEApi.createGridNode) and dropped by
 * {@link #invalidate()} / {@link #onChunkUnload()}. Its owner is saved under the proxy's NBT name as {p: playerID}.
 */
public class AENetworkProxy implements IGridBlock {
    private final IGridProxyable host;
    private final String nbtName;
    private final boolean worldNode;
    private EnumSet<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private IGridNode node;
    private boolean ready;
    private int playerId = -1;

    public AENetworkProxy(IGridProxyable host, String nbtName, ItemStack visual, boolean inWorld) {
        this.host = host;
        this.nbtName = nbtName;
        this.worldNode = inWorld;
    }

    public void setFlags(GridFlags... gridFlags) {
        flags = EnumSet.noneOf(GridFlags.class);
        for (GridFlags flag : gridFlags) flags.add(flag);
    }

    public void setVisualRepresentation(ItemStack stack) {}

    /** The node, or null before onReady and after invalidation. */
    public IGridNode getNode() {
        if (node == null && ready) {
            node = AEApi.instance().createGridNode(this);
            if (playerId >= 0) node.setPlayerID(playerId);
        }
        return node;
    }

    public boolean isReady() { return ready; }

    public void onReady() {
        ready = true;
        IGridNode current = getNode();
        if (current != null) current.updateState();
    }

    public void invalidate() {
        ready = false;
        if (node != null) {
            node.destroy();
            node = null;
        }
    }

    public void onChunkUnload() {
        invalidate();
    }

    public boolean isActive() {
        return node != null && node.isActive();
    }

    /** The grid of the node, or null without one. */
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    public void setOwner(EntityPlayer player) {
        playerId = AEApi.instance().registries().players().getID(player);
        if (node != null) node.setPlayerID(playerId);
    }

    public void writeToNBT(NBTTagCompound tag) {
        int id = node != null ? node.getPlayerID() : playerId;
        NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("p", id);
        tag.func_74782_a(nbtName, data);
    }

    /** A null tag, or one without this proxy's entry, changes nothing. */
    public void readFromNBT(NBTTagCompound tag) {
        if (tag == null || !tag.func_150297_b(nbtName, 10)) return;
        playerId = tag.func_74775_l(nbtName).func_74762_e("p");
        if (node != null && playerId >= 0) node.setPlayerID(playerId);
    }

    @Override public boolean isWorldAccessible() { return worldNode; }
    @Override public DimensionalCoord getLocation() { return host.getLocation(); }
    @Override public IGridHost getMachine() { return host; }
    @Override public EnumSet<ForgeDirection> getConnectableSides() {
        EnumSet<ForgeDirection> sides = EnumSet.noneOf(ForgeDirection.class);
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) sides.add(side);
        return sides;
    }
    @Override public void gridChanged() { host.gridChanged(); }
}
