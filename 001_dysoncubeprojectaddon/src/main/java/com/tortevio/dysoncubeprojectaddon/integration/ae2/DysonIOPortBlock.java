/*
 * Draws the Dyson I/O port from its own per-face textures, in an offline set and an online set.
 * For inventory rendering it uses the offline set by raw side. In the world it maps the side
 * through the tile's rotation and picks the set from the tile's client-side online flag.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.block.storage.BlockIOPort;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.util.ForgeDirection;

// I/O port with its own textures, chosen per face and by the port's online state.
final class DysonIOPortBlock extends BlockIOPort {
    /**
     * Indexed by ForgeDirection ordinal (down, up, north, south, west, east), so the south face is
     * the front.
     */
    private static final String[] FACES = {"bottom", "top", "back", "front", "side", "side"};

    @SideOnly(Side.CLIENT) private IIcon[] offlineIcons;
    @SideOnly(Side.CLIENT) private IIcon[] onlineIcons;

    DysonIOPortBlock() {
        setTileEntity(DysonIOPortTile.class);
        func_149663_c("dysoncubeproject_addon.dyson_io_port");
    }

    @SideOnly(Side.CLIENT)
    public void func_149651_a(final IIconRegister registry) {
        offlineIcons = registerFaces(registry, "_off");
        onlineIcons = registerFaces(registry, "_on");
        // The offline front icon is the fallback that selectIcon returns.
        field_149761_L = offlineIcons[ForgeDirection.SOUTH.ordinal()];
    }

    @SideOnly(Side.CLIENT)
    private IIcon[] registerFaces(final IIconRegister registry, final String suffix) {
        final IIcon[] icons = new IIcon[FACES.length];
        for (int face = 0; face < FACES.length; face++) {
            // Texture names look like dyson_io_port_front_on in the addon's domain.
            icons[face] = registry.func_94245_a(
                    "dysoncubeproject_addon:dyson_io_port_" + FACES[face] + suffix);
        }
        return icons;
    }

    @SideOnly(Side.CLIENT)
    @Override public IIcon func_149691_a(final int side, final int metadata) {
        return selectIcon(offlineIcons, side);
    }

    @SideOnly(Side.CLIENT)
    public IIcon func_149673_e(
            final IBlockAccess world,
            final int x,
            final int y,
            final int z,
            final int side
    ) {
        final DysonIOPortTile tile = getTileEntity(world, x, y, z);
        if (tile == null) {
            // Without a tile, the raw side picks from the offline set with no rotation.
            return selectIcon(offlineIcons, side);
        }

        // Map the world side onto the block's own face.
        final int face = mapRotation(tile, ForgeDirection.getOrientation(side)).ordinal();
        return selectIcon(tile.isOnlineForRendering() ? onlineIcons : offlineIcons, face);
    }

    @SideOnly(Side.CLIENT)
    private IIcon selectIcon(final IIcon[] icons, final int side) {
        // Falls back when icons are not registered yet or the side is out of range.
        return icons != null && side >= 0 && side < icons.length ? icons[side] : field_149761_L;
    }
}
