// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.block;

import java.util.function.Supplier;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** A machine block: makes its tile, and gives it to the player who places it. */
public class MachineBlock extends BlockContainer {
    private final Supplier<? extends MachineTile> tile;

    public MachineBlock(Supplier<? extends MachineTile> tile) {
        super(Material.field_151573_f);
        this.tile = tile;
    }

    @Override
    public TileEntity func_149915_a(World world, int metadata) {
        return tile.get();
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        if (placer instanceof EntityPlayer && world.func_147438_o(x, y, z) instanceof MachineTile machine)
            machine.setOwner(placer.func_110124_au().toString());
    }
}
