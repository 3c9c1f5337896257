/*
 * Registers the output-port block with its EnergyOutputPort tile, reports the tile's extractable
 * energy in chat when used, and carries the port's pending RF through breaking and placing.
 * getDrops copies the tile's saved ledger compound into the first drop under ENERGY_TAG, and
 * func_149689_a hands it back to the new tile, so the tile must still exist while drops are built.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;
import net.minecraftforge.oredict.ShapedOreRecipe;

public final class EnergyOutputBlock extends BlockContainer {
    public static final String ID = "bignumber_energy_output_port";
    private static final String ENERGY_TAG = "DysonOutput";
    /**
     * Set by registerBlock and read by registerRecipe, so registerBlock must run first or the
     * recipe output is built from null.
     */
    private static EnergyOutputBlock block;
    @SideOnly(Side.CLIENT) private IIcon top, bottom;

    private EnergyOutputBlock() {
        super(Material.field_151573_f);
        func_149663_c("dysoncubeproject_addon." + ID);
        func_149658_d("dysoncubeproject_addon:" + ID);
        func_149711_c(5F);
        func_149752_b(10F);
        setHarvestLevel("pickaxe", 2);
        func_149647_a(CreativeTabs.field_78028_d);
    }

    public static void registerBlock() {
        block = new EnergyOutputBlock();
        GameRegistry.registerBlock(block, ID);
        GameRegistry.registerTileEntity(EnergyOutputPort.class, "dysoncubeproject_addon:" + ID);
    }

    public static void registerRecipe() {
        // Uses the etfuturum netherite ingot when that item is registered, otherwise the
        // ore-dictionary name ingotNetherite.
        Item netherite = GameRegistry.findItem("etfuturum", "netherite_ingot");
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(block),
            "GNG", "CNC", "GNG",
            'G', Blocks.field_150426_aN,
            'N', netherite == null ? "ingotNetherite" : netherite,
            'C', Items.field_151132_bS));
    }

    @Override public TileEntity func_149915_a(World world, int meta) { return new EnergyOutputPort(); }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
                                 float hitX, float hitY, float hitZ) {
        // When func_70093_af holds the call returns false; otherwise it returns true on both
        // sides, and only the side where field_72995_K is false sends the message.
        if (player.func_70093_af()) return false;
        if (!world.field_72995_K && world.func_147438_o(x, y, z) instanceof EnergyOutputPort) {
            final EnergyOutputPort port = (EnergyOutputPort) world.func_147438_o(x, y, z);
            // The figure is a simulated extraction from the port's sources, so nothing is drawn;
            // the FE suffix is stripped before it fills the translation argument.
            player.func_145747_a(new ChatComponentTranslation(
                "dysonaddon.energy_port.available",
                port.getEnergyStored().toScientificString().replace(" FE", "")));
        }
        return true;
    }

    @Override
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int meta, int fortune) {
        final ArrayList<ItemStack> drops = super.getDrops(world, x, y, z, meta, fortune);
        final TileEntity tile = world.func_147438_o(x, y, z);
        if (!drops.isEmpty() && tile instanceof EnergyOutputPort) {
            final NBTTagCompound energy = ((EnergyOutputPort) tile).saveRetainedEnergy();
            // The ledger writes an entry only when pending RF is positive, so with nothing pending
            // the drop is left without a tag.
            if (!energy.func_82582_d()) {
                final NBTTagCompound itemTag = new NBTTagCompound();
                itemTag.func_74782_a(ENERGY_TAG, energy);
                drops.get(0).func_77982_d(itemTag);
            }
        }
        return drops;
    }

    // Keep the block (and its tile) in place until the drops have been built; it is removed afterwards.
    @Override
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z, boolean harvest) {
        return harvest || super.removedByPlayer(world, player, x, y, z, false);
    }

    @Override
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
        // super runs while the block still stands so getDrops finds the tile; the removal after it
        // is needed because removedByPlayer left the block in place when harvest was true.
        super.func_149636_a(world, player, x, y, z, meta);
        world.func_147468_f(x, y, z);
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        // Restores only where field_72995_K is false, and only when the stack's tag holds
        // ENERGY_TAG with type id 10, matching the compound getDrops stored.
        if (world.field_72995_K || !stack.func_77942_o() || !stack.func_77978_p().func_150297_b(ENERGY_TAG, 10))
            return;
        final TileEntity tile = world.func_147438_o(x, y, z);
        if (tile instanceof EnergyOutputPort)
            ((EnergyOutputPort) tile).restoreRetainedEnergy(stack.func_77978_p().func_74775_l(ENERGY_TAG));
    }

    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister icons) {
        field_149761_L = icons.func_94245_a(func_149641_N() + "_side");
        top = icons.func_94245_a(func_149641_N() + "_top");
        bottom = icons.func_94245_a(func_149641_N() + "_bottom");
    }

    @SideOnly(Side.CLIENT)
    @Override public IIcon func_149691_a(int side, int meta) {
        // Side 0 gets the bottom icon, side 1 the top, and every other side the _side texture.
        return side == 0 ? bottom : side == 1 ? top : field_149761_L;
    }
}
