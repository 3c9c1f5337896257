/*
 * Iron-material block for the mining ports, whose tile entity comes from the supplied factory, so
 * one class serves every port type. Textures load from the "_side", "_top" and "_bottom" sprites
 * of one base name, with side 0 showing the bottom, side 1 the top and every other side the side
 * sprite.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.function.Supplier;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

final class MiningPortBlock extends BlockContainer {
    private final Supplier<TileEntity> factory;
    private final String texture;
    @SideOnly(Side.CLIENT)
    private IIcon top;
    @SideOnly(Side.CLIENT)
    private IIcon bottom;

    MiningPortBlock(String name, Supplier<TileEntity> factory) {
        // The texture base name defaults to the block name.
        this(name, name, factory);
    }

    MiningPortBlock(String name, String textureName, Supplier<TileEntity> factory) {
        super(Material.field_151573_f);
        this.factory = factory;
        func_149663_c("dysoncubeproject_addon." + name);
        texture = "dysoncubeproject_addon:" + textureName;
        func_149658_d(texture);
        // Hardness 5 and blast resistance 10; breaking it needs a pickaxe of harvest level 2 or
        // above.
        func_149711_c(5.0F);
        func_149752_b(10.0F);
        setHarvestLevel("pickaxe", 2);
    }

    /**
     * Each call builds a new tile from the factory; metadata is ignored.
     */
    @Override public TileEntity func_149915_a(World world, int meta) { return factory.get(); }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister register) {
        // The side sprite goes in the block's default icon field, which also serves every side
        // other than top and bottom.
        field_149761_L = register.func_94245_a(texture + "_side");
        top = register.func_94245_a(texture + "_top");
        bottom = register.func_94245_a(texture + "_bottom");
    }

    @Override
    @SideOnly(Side.CLIENT)
    public net.minecraft.util.IIcon func_149691_a(int side, int meta) {
        return side == 0 ? bottom : side == 1 ? top : field_149761_L;
    }
}
