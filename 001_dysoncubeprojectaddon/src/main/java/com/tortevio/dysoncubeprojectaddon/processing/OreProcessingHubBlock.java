/*
 * Block for the processing hub, whose tile comes from OreProcessingModule. A player who places it
 * claims the tile. A right-click claims it and opens the hub screen on the server when the player
 * may use it, and players without access cannot break it. When it is broken on the server,
 * ownership is released and each stack in the tile is dropped at the block's centre.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

final class OreProcessingHubBlock extends BlockContainer {
    @SideOnly(Side.CLIENT) private IIcon top;
    @SideOnly(Side.CLIENT) private IIcon bottom;

    OreProcessingHubBlock() {
        super(Material.field_151573_f);
        func_149663_c("dysoncubeproject_addon.ore_processing_hub");
        func_149658_d("dysoncubeproject_addon:ore_processing_hub");
        func_149647_a(CreativeTabs.field_78028_d);
        func_149711_c(5.0F);
        func_149752_b(10.0F);
        setHarvestLevel("pickaxe", 2);
        func_149672_a(field_149777_j);
    }

    @Override
    public TileEntity func_149915_a(World world, int metadata) {
        return OreProcessingModule.newTile();
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z,
            EntityLivingBase placer, ItemStack stack) {
        // Only a player placer claims the tile, so any other placer leaves it unclaimed.
        if (!world.field_72995_K && placer instanceof EntityPlayer) {
            OreProcessingHubTile tile = OreProcessingModule.tileAt(world, x, y, z);
            if (tile != null) tile.claim((EntityPlayer) placer);
        }
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player,
            int side, float hitX, float hitY, float hitZ) {
        OreProcessingHubTile tile = OreProcessingModule.tileAt(world, x, y, z);
        if (tile == null) return false;
        // claim runs first, so an unclaimed hub goes to whoever opens it, and the screen opens
        // only when claim and the access check both pass.
        if (!world.field_72995_K && tile.claim(player) && tile.func_70300_a(player)) {
            player.openGui(DysonAddon.instance, OreProcessingModule.GUI_ID, world, x, y, z);
        }
        // The click is consumed on both sides, even when no screen opens.
        return true;
    }

    @Override
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z,
            boolean willHarvest) {
        OreProcessingHubTile tile = OreProcessingModule.tileAt(world, x, y, z);
        // Returning false leaves the block standing for a server-side player without access.
        if (!world.field_72995_K && tile != null && !tile.canAccess(player)) return false;
        return super.removedByPlayer(world, player, x, y, z, willHarvest);
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int metadata) {
        OreProcessingHubTile tile = OreProcessingModule.tileAt(world, x, y, z);
        if (!world.field_72995_K && tile != null) {
            tile.releaseOwnership();
            for (int slot = 0; slot < tile.func_70302_i_(); slot++) {
                ItemStack stack = tile.func_70304_b(slot);
                if (stack != null) {
                    world.func_72838_d(new EntityItem(world, x + 0.5, y + 0.5,
                            z + 0.5, stack));
                }
            }
            world.func_147453_f(x, y, z, block);
        }
        // The superclass call comes last, after the drops above have been read from the tile.
        super.func_149749_a(world, x, y, z, block, metadata);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        // The side texture becomes the block's default icon, used for every face except bottom (0)
        // and top (1).
        field_149761_L = register.func_94245_a(func_149641_N() + "_side");
        top = register.func_94245_a(func_149641_N() + "_top");
        bottom = register.func_94245_a(func_149641_N() + "_bottom");
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int metadata) {
        return side == 0 ? bottom : side == 1 ? top : field_149761_L;
    }
}
