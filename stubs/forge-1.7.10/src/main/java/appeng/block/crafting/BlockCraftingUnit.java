// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.block.crafting;

import appeng.block.AEBaseTileBlock;
import appeng.tile.crafting.TileCraftingTile;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A crafting unit block (metadata 0 unit, 1 accelerator). Placing one forms the crafting CPU around it; breaking one
 * breaks its CPU and re-forms what is left.
 */
public class BlockCraftingUnit extends AEBaseTileBlock {
    public BlockCraftingUnit() {
        super(Material.field_151573_f);
        setTileEntity(TileCraftingTile.class);
    }

    /** The creative-tab variants. */
    public void getCheckedSubBlocks(Item item, CreativeTabs tab, List<ItemStack> stacks) {
        stacks.add(new ItemStack(item, 1, 0));
        stacks.add(new ItemStack(item, 1, 1));
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        if (world.func_147438_o(x, y, z) instanceof TileCraftingTile tile) tile.updateMultiBlock();
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int metadata) {
        if (world.func_147438_o(x, y, z) instanceof TileCraftingTile tile) {
            tile.breakCluster();
            tile.func_145843_s();
            for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
                if (world.func_147438_o(x + side.offsetX, y + side.offsetY, z + side.offsetZ)
                        instanceof TileCraftingTile next && !next.func_145837_r()) {
                    next.updateMultiBlock();
                }
            }
        }
        super.func_149749_a(world, x, y, z, block, metadata);
    }
}
