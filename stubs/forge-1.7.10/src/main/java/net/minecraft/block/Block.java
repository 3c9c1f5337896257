// Stand-in for Minecraft 1.7.10 (SRG names) with the Forge block hooks: only the members this mod calls.
package net.minecraft.block;

import java.util.ArrayList;

import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class Block {
    /** blockRegistry: blocks by "domain:name". */
    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    /** A block's sound set; nothing plays. */
    public static class SoundType {
        public SoundType(String name) {}
    }

    /** soundTypeMetal */
    public static final SoundType field_149777_j = new SoundType("metal");

    /** blockIcon */
    protected IIcon field_149761_L;
    protected String field_149768_d;
    private String unlocalizedName;

    protected Block(Material material) {}

    /** getBlockFromItem: the block of an item block, else null */
    public static Block func_149634_a(Item item) {
        return item instanceof ItemBlock ? (Block) field_149771_c.func_82594_a(Item.field_150901_e.func_148750_c(item)) : null;
    }

    /** setBlockName */
    public Block func_149663_c(String name) { unlocalizedName = name; return this; }
    /** getUnlocalizedName */
    public String func_149739_a() { return "tile." + unlocalizedName; }
    /** setBlockTextureName */
    public Block func_149658_d(String name) { field_149768_d = name; return this; }
    /** getTextureName */
    protected String func_149641_N() { return field_149768_d == null ? "MISSING_ICON_BLOCK" : field_149768_d; }
    /** setCreativeTab */
    public Block func_149647_a(CreativeTabs tab) { return this; }
    /** setHardness */
    protected Block func_149711_c(float hardness) { return this; }
    /** setResistance */
    protected Block func_149752_b(float resistance) { return this; }
    /** setStepSound */
    protected Block func_149672_a(SoundType sound) { return this; }

    /** Forge: setHarvestLevel (not kept: nothing here reads it) */
    public void setHarvestLevel(String tool, int level) {}

    /** Forge: hasTileEntity */
    public boolean hasTileEntity(int metadata) { return this instanceof ITileEntityProvider; }
    /** Forge: createTileEntity */
    public TileEntity createTileEntity(World world, int metadata) {
        return this instanceof ITileEntityProvider p ? p.func_149915_a(world, metadata) : null;
    }

    /** registerBlockIcons */
    public void func_149651_a(IIconRegister register) { field_149761_L = register.func_94245_a(func_149641_N()); }
    /** getIcon */
    public IIcon func_149691_a(int side, int metadata) { return field_149761_L; }
    /** getIcon in a world */
    public IIcon func_149673_e(IBlockAccess world, int x, int y, int z, int side) {
        return func_149691_a(side, world.func_72805_g(x, y, z));
    }
    /** getRenderType */
    public int func_149645_b() { return 0; }

    /** onBlockPlacedBy */
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {}
    /** onBlockActivated */
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
                                 float hitX, float hitY, float hitZ) {
        return false;
    }
    /** breakBlock: called when the block is replaced, before its tile entity goes */
    public void func_149749_a(World world, int x, int y, int z, Block block, int metadata) {}
    /** isProvidingWeakPower */
    public int func_149709_b(IBlockAccess world, int x, int y, int z, int side) { return 0; }

    /** damageDropped */
    public int func_149692_a(int metadata) { return 0; }
    /** Forge: getDrops: one item block stack */
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int metadata, int fortune) {
        ArrayList<ItemStack> drops = new ArrayList<>();
        Item item = Item.func_150898_a(this);
        if (item != null) drops.add(new ItemStack(item, 1, func_149692_a(metadata)));
        return drops;
    }
    /** dropBlockAsItemWithChance */
    public void func_149690_a(World world, int x, int y, int z, int metadata, float chance, int fortune) {
        if (world.field_72995_K) return;
        for (ItemStack stack : getDrops(world, x, y, z, metadata, fortune)) func_149642_a(world, x, y, z, stack);
    }
    /** dropBlockAsItem: spawns the stack as an item entity at the block */
    protected void func_149642_a(World world, int x, int y, int z, ItemStack stack) {
        if (!world.field_72995_K && stack != null) {
            world.func_72838_d(new EntityItem(world, x + 0.5, y + 0.5, z + 0.5, stack));
        }
    }
    /** harvestBlock: drops what getDrops lists */
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int metadata) {
        func_149690_a(world, x, y, z, metadata, 1.0F, 0);
    }
    /** Forge: removedByPlayer: sets the block to air */
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z, boolean willHarvest) {
        return world.func_147468_f(x, y, z);
    }
}
