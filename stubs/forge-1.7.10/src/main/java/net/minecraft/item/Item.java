// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.World;

public class Item {
    /** itemRegistry: items by "domain:name". */
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();
    static final Map<Block, Item> BLOCK_ITEMS = new IdentityHashMap<>();

    static {
        // The vanilla blocks and items register themselves when their holders load.
        java.util.Objects.hash(net.minecraft.init.Blocks.field_150350_a, net.minecraft.init.Items.field_151042_j);
    }

    protected int field_77777_bU = 64;
    protected int field_77699_b;
    protected boolean field_77787_bX;
    private String unlocalizedName;

    /** getIdFromItem */
    public static int func_150891_b(Item item) { return item == null ? 0 : field_150901_e.func_148757_b(item); }
    /** getItemById */
    public static Item func_150899_d(int id) { return (Item) field_150901_e.func_148754_a(id); }
    /** getItemFromBlock: the item registered for the block, or null */
    public static Item func_150898_a(Block block) { return BLOCK_ITEMS.get(block); }

    /** setUnlocalizedName */
    public Item func_77655_b(String name) { unlocalizedName = name; return this; }
    /** getUnlocalizedName */
    public String func_77658_a() { return "item." + unlocalizedName; }
    /** getUnlocalizedName(stack) */
    public String func_77667_c(ItemStack stack) { return func_77658_a(); }
    /** setTextureName */
    public Item func_111206_d(String name) { return this; }
    /** setCreativeTab */
    public Item func_77637_a(CreativeTabs tab) { return this; }
    /** setMaxStackSize */
    public Item func_77625_d(int size) { field_77777_bU = size; return this; }
    /** getItemStackLimit */
    public int func_77639_j() { return field_77777_bU; }
    /** setHasSubtypes */
    public Item func_77627_a(boolean subtypes) { field_77787_bX = subtypes; return this; }
    /** getHasSubtypes */
    public boolean func_77614_k() { return field_77787_bX; }
    /** isDamageable */
    public boolean func_77645_m() { return field_77699_b > 0 && !field_77787_bX; }
    /** getRarity */
    public EnumRarity func_77613_e(ItemStack stack) { return EnumRarity.common; }

    /** Forge: hasContainerItem: whether crafting leaves an item behind */
    public boolean hasContainerItem(ItemStack stack) { return false; }
    /** Forge: getFontRenderer: an item's own font, or null for the default */
    public net.minecraft.client.gui.FontRenderer getFontRenderer(ItemStack stack) { return null; }

    /** onItemRightClick */
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) { return stack; }
    /** onItemUse */
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
                                float hitX, float hitY, float hitZ) {
        return false;
    }
    /** getIconFromDamage: rendering does nothing, so no icon is loaded */
    public net.minecraft.util.IIcon func_77617_a(int damage) { return null; }
    /** addInformation */
    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {}
}
