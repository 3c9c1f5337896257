// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;

public class ItemStack {
    /** stackSize */
    public int field_77994_a;
    /** stackTagCompound */
    public NBTTagCompound field_77990_d;
    private Item item;
    private int damage;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int size) { this(item, size, 0); }
    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.field_77994_a = size;
        this.damage = Math.max(0, damage);
    }
    public ItemStack(Block block) { this(block, 1); }
    public ItemStack(Block block, int size) { this(block, size, 0); }
    public ItemStack(Block block, int size, int damage) { this(Item.func_150898_a(block), size, damage); }

    private ItemStack() {}

    /** loadItemStackFromNBT: null when the item id is unknown */
    public static ItemStack func_77949_a(NBTTagCompound tag) {
        ItemStack stack = new ItemStack();
        stack.func_77963_c(tag);
        return stack.item == null ? null : stack;
    }

    /** readFromNBT: "id" is the registry id (short), "Count", "Damage", optional "tag" */
    public void func_77963_c(NBTTagCompound tag) {
        item = Item.func_150899_d(tag.func_74765_d("id"));
        field_77994_a = tag.func_74771_c("Count");
        damage = Math.max(0, tag.func_74765_d("Damage"));
        field_77990_d = tag.func_150297_b("tag", 10) ? tag.func_74775_l("tag") : null;
    }

    /** writeToNBT */
    public NBTTagCompound func_77955_b(NBTTagCompound tag) {
        tag.func_74777_a("id", (short) Item.func_150891_b(item));
        tag.func_74774_a("Count", (byte) field_77994_a);
        tag.func_74777_a("Damage", (short) damage);
        if (field_77990_d != null) tag.func_74782_a("tag", field_77990_d.func_74737_b());
        return tag;
    }

    /** getItem */
    public Item func_77973_b() { return item; }
    /** getItemDamage */
    public int func_77960_j() { return damage; }
    /** getMaxStackSize */
    public int func_77976_d() { return item.func_77639_j(); }
    /** isStackable */
    public boolean func_77985_e() { return func_77976_d() > 1 && !item.func_77645_m(); }
    /** getHasSubtypes */
    public boolean func_77981_g() { return item.func_77614_k(); }
    /** getRarity */
    public EnumRarity func_77953_t() { return item.func_77613_e(this); }

    /** hasTagCompound */
    public boolean func_77942_o() { return field_77990_d != null; }
    /** getTagCompound */
    public NBTTagCompound func_77978_p() { return field_77990_d; }
    /** setTagCompound */
    public void func_77982_d(NBTTagCompound tag) { field_77990_d = tag; }
    /** setTagInfo */
    public void func_77983_a(String key, net.minecraft.nbt.NBTBase value) {
        if (field_77990_d == null) field_77990_d = new NBTTagCompound();
        field_77990_d.func_74782_a(key, value);
    }

    /** copy */
    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(item, field_77994_a, damage);
        if (field_77990_d != null) copy.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        return copy;
    }

    /** splitStack */
    public ItemStack func_77979_a(int amount) {
        ItemStack part = new ItemStack(item, amount, damage);
        if (field_77990_d != null) part.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        field_77994_a -= amount;
        return part;
    }

    /** isItemEqual: same item and damage */
    public boolean func_77969_a(ItemStack other) {
        return other != null && item == other.item && damage == other.damage;
    }

    /** areItemStackTagsEqual */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.field_77990_d, b.field_77990_d);
    }

    /** areItemStacksEqual: item, size, damage and tag */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return a.field_77994_a == b.field_77994_a && a.func_77969_a(b) && func_77970_a(a, b);
    }

    /** getUnlocalizedName */
    public String func_77977_a() { return item.func_77667_c(this); }

    /** getDisplayName: the custom name in display.Name, else the translated name */
    public String func_82833_r() {
        if (field_77990_d != null && field_77990_d.func_74775_l("display").func_150297_b("Name", 8)) {
            return field_77990_d.func_74775_l("display").func_74779_i("Name");
        }
        // The name is translated directly from the unlocalized name here. Vanilla asks the item's
        // getItemStackDisplayName, so any override of that method is bypassed and the result is
        // not trimmed.
        return StatCollector.func_74838_a(func_77977_a() + ".name");
    }

    /** getTooltip: the name, then the item's information lines */
    public List func_82840_a(EntityPlayer player, boolean advanced) {
        // Only the name and the item's addInformation lines are added here. Vanilla also
        // italicizes custom names, appends the id in advanced mode, and adds lore, enchantments
        // and attribute modifiers, and Forge fires ItemTooltipEvent.
        List<String> lines = new ArrayList<>();
        lines.add(func_82833_r());
        item.func_77624_a(this, player, lines, advanced);
        return lines;
    }

    /**
     * A null item prints as null here, whereas vanilla calls the item's getUnlocalizedName and
     * fails.
     */
    @Override public String toString() { return field_77994_a + "x" + (item == null ? "null" : func_77977_a()) + "@" + damage; }
}
