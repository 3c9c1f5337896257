/*
 * AE2 interface block reused for the dedicated provider. It places a DysonPatternProviderTile and,
 * on a right click, opens the mod's own gui on the server once the player passes canOpen. canOpen
 * requires that the tile is usable by the player and that AE2's interface gui permissions hold;
 * the container and the priority screen's return path use the same check. Every side and metadata
 * renders the AE2 interface texture as a plain cube.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.block.misc.BlockInterface;
import appeng.core.sync.GuiBridge;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The provider block: a stock interface block running the dedicated tile.
 */
final class DysonPatternProviderBlock extends BlockInterface {

    static final String NAME = "dyson_pattern_provider";
    /**
     * Gui id passed to openGui on the mod instance, both here and when the priority screen returns
     * to the provider.
     */
    static final int GUI_ID = 5;

    DysonPatternProviderBlock() {
        this.setTileEntity(DysonPatternProviderTile.class);
        this.func_149663_c("dysoncubeproject_addon." + NAME);
        this.func_149647_a(CreativeTabs.field_78028_d);
    }

    @Override
    public boolean onActivated(final World w, final int x, final int y, final int z, final EntityPlayer player,
                               final int side, final float hitX, final float hitY, final float hitZ) {
        if (player.func_70093_af()) {
            // Sneak-clicks return false, so the click is left to the held item instead of opening
            // the gui.
            return false;
        }
        final DysonPatternProviderTile tile = this.getTileEntity(w, x, y, z);
        if (tile == null) {
            return false;
        }
        // The gui opens only on the server. The client still returns true, so the click is treated
        // as handled on both sides.
        if (!w.field_72995_K && canOpen(tile, player, ForgeDirection.getOrientation(side))) {
            player.openGui(DysonAddon.instance, GUI_ID, w, x, y, z);
        }
        return true;
    }

    /**
     * The player is within reach of the provider and has interface permissions on it.
     */
    static boolean canOpen(final DysonPatternProviderTile tile, final EntityPlayer player,
                           final ForgeDirection side) {
        // The side is only used for the permission check; callers outside a click pass UNKNOWN.
        return tile.func_70300_a(player)
            && GuiBridge.GUI_INTERFACE.hasPermissions(tile, tile.field_145851_c, tile.field_145848_d,
                tile.field_145849_e, side, player);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(final IIconRegister iconRegister) {
        this.field_149761_L = iconRegister.func_94245_a("appliedenergistics2:BlockInterface");
    }

    @Override
    @SideOnly(Side.CLIENT)
    public int func_149645_b() {
        // Render type 0 draws the block as a standard cube.
        return 0;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(final int side, final int meta) {
        // The same registered icon is used for every side and metadata.
        return this.field_149761_L;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149673_e(final IBlockAccess w, final int x, final int y, final int z, final int side) {
        return this.field_149761_L;
    }
}
