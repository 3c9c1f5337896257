// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.block;

import appeng.tile.AEBaseInvTile;
import appeng.tile.AEBaseTile;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** A block backed by one tile class; a right click goes to {@link #onActivated}, breaking it drops its inventory. */
public class AEBaseTileBlock extends Block {
    private Class<? extends TileEntity> tileEntityType;

    protected AEBaseTileBlock(Material material) {
        super(material);
    }

    protected void setTileEntity(Class<? extends TileEntity> type) {
        tileEntityType = type;
    }

    @Override
    public boolean hasTileEntity(int metadata) {
        return tileEntityType != null;
    }

    @Override
    public TileEntity createTileEntity(World world, int metadata) {
        if (tileEntityType == null) return null;
        try {
            return tileEntityType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + tileEntityType, e);
        }
    }

    /** The tile at that position when it is of this block's tile class, else null. */
    @SuppressWarnings("unchecked")
    public <T extends AEBaseTile> T getTileEntity(IBlockAccess world, int x, int y, int z) {
        TileEntity tile = world.func_147438_o(x, y, z);
        return tileEntityType != null && tileEntityType.isInstance(tile) ? (T) tile : null;
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
            float hitX, float hitY, float hitZ) {
        // Passes every right click straight to onActivated, while AE2's block first handles a held
        // wrench or memory card.
        return onActivated(world, x, y, z, player, side, hitX, hitY, hitZ);
    }

    public boolean onActivated(World world, int x, int y, int z, EntityPlayer player, int side,
            float hitX, float hitY, float hitZ) {
        return false;
    }

    /** The block's own face that a world side shows, by the tile's forward and up directions. */
    protected ForgeDirection mapRotation(AEBaseTile tile, ForgeDirection side) {
        ForgeDirection forward = tile.getForward();
        ForgeDirection up = tile.getUp();
        if (side == forward) return ForgeDirection.SOUTH;
        if (side == forward.getOpposite()) return ForgeDirection.NORTH;
        if (side == up) return ForgeDirection.UP;
        if (side == up.getOpposite()) return ForgeDirection.DOWN;
        // east = up x forward
        int ex = up.offsetY * forward.offsetZ - up.offsetZ * forward.offsetY;
        int ey = up.offsetZ * forward.offsetX - up.offsetX * forward.offsetZ;
        int ez = up.offsetX * forward.offsetY - up.offsetY * forward.offsetX;
        if (side.offsetX == ex && side.offsetY == ey && side.offsetZ == ez) return ForgeDirection.EAST;
        return side == ForgeDirection.UNKNOWN ? side : ForgeDirection.WEST;
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int metadata) {
        if (!world.field_72995_K && world.func_147438_o(x, y, z) instanceof AEBaseInvTile tile) {
            for (int slot = 0; slot < tile.func_70302_i_(); slot++) {
                ItemStack stack = tile.func_70304_b(slot);
                if (stack != null) world.func_72838_d(new EntityItem(world, x + 0.5, y + 0.5, z + 0.5, stack));
            }
        }
        super.func_149749_a(world, x, y, z, block, metadata);
        world.func_147475_p(x, y, z);
    }
}
