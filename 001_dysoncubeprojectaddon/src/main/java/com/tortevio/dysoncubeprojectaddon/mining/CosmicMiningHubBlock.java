/*
 * Defines the placeable hub block that owns a CosmicMiningHubTile and routes ownership and screen
 * access through it. Placement by a player on the server claims the tile for that player, breaking
 * the block releases ownership, and right-clicking tries to claim the tile and opens the GUI only
 * when claiming and use are both allowed. Three icons are registered: side, top and bottom.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

final class CosmicMiningHubBlock extends BlockContainer {
    @SideOnly(Side.CLIENT) private IIcon top, bottom;

    CosmicMiningHubBlock() {
        super(Material.field_151573_f);
        func_149663_c("dysoncubeproject_addon.cosmic_mining_hub");
        func_149658_d("dysoncubeproject_addon:cosmic_mining_hub");
        func_149711_c(5F);
        func_149752_b(10F);
        setHarvestLevel("pickaxe", 2);
    }

    @SideOnly(Side.CLIENT)
    @Override public void func_149651_a(IIconRegister register) {
        field_149761_L = register.func_94245_a(func_149641_N() + "_side");
        top = register.func_94245_a(func_149641_N() + "_top");
        bottom = register.func_94245_a(func_149641_N() + "_bottom");
    }

    @SideOnly(Side.CLIENT)
    @Override public IIcon func_149691_a(int side, int metadata) {
        // Side 0 uses the bottom icon, side 1 the top icon, and every other side the default side
        // icon.
        return side == 0 ? bottom : side == 1 ? top : field_149761_L;
    }

    @Override public TileEntity func_149915_a(World world, int meta) {
        return CosmicMiningModule.newHubTile();
    }

    @Override public void func_149749_a(World world, int x, int y, int z, Block block, int metadata) {
        CosmicMiningHubTile tile = CosmicMiningModule.tileAt(world, x, y, z);
        if(tile != null) tile.releaseOwnership();
        // Ownership is released before super runs, while the tile can still be looked up at this
        // position.
        super.func_149749_a(world, x, y, z, block, metadata);
    }

    @Override public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        // Only a player placing the block on the server claims it; other placers leave the tile
        // unclaimed.
        if(world.field_72995_K || ! (placer instanceof EntityPlayer)) return;
        CosmicMiningHubTile tile = CosmicMiningModule.tileAt(world, x, y, z);
        if(tile != null) tile.claim((EntityPlayer) placer);
    }

    @Override public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
        float hitX, float hitY, float hitZ) {
        CosmicMiningHubTile tile = CosmicMiningModule.tileAt(world, x, y, z);
        if(tile == null) return false;
        // The client reports the click as handled and leaves every decision to the server.
        if(world.field_72995_K) return true;
        // claim runs first and may fail for a non-owner; the click is consumed either way, even
        // when the GUI stays closed.
        if(tile.claim(player) && tile.canUse(player)) {
            player.openGui(DysonAddon.instance, CosmicMiningModule.GUI_ID, world, x, y, z);
        }
        return true;
    }
}
