package com.tortevio.dysoncubeprojectaddon.item;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IIcon;

/**
 * A base item packed nine per level, without limit. The level lives on the stack as the lone tag
 * entry {@code CompressionLevel}, the bytes of a BigInteger, so levels past any number type stay
 * exact.
 */
public final class CompressedItem extends Item {
    static final String LEVEL_KEY = "CompressionLevel";
    /** Longer levels are refused, so a stack tag stays small enough to send to clients. */
    static final int MAX_LEVEL_BYTES = 4096;

    /** Beams and solar sails in one base unit; kept with the item, nothing here reads them yet. */
    private final int beams;
    private final int solarSails;
    /** Mass in kilograms of one base unit, e.g. 0.036 for a beam package. */
    private final BigDecimal massKg;
    private Block iconBlock;

    public CompressedItem(int beams, int solarSails, BigDecimal massKg) {
        this.beams = beams;
        this.solarSails = solarSails;
        this.massKg = massKg;
    }

    /**
     * Shows the block's own icon instead of an item texture, for bases that only exist as blocks.
     */
    public void useBlockIcon(Block block) {
        this.iconBlock = block;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_77617_a(int damage) {
        return iconBlock == null ? super.func_77617_a(damage) : iconBlock.func_149691_a(1, 0);
    }

    /**
     * The stack's level, or null when it has none or it is invalid (below 1 or over 4096 bytes).
     */
    public static BigInteger level(ItemStack stack) {
        NBTTagCompound tag = stack == null ? null : stack.func_77978_p();
        // Type 7 is a byte array; a level stored under any other type is not a level.
        if (tag == null || !tag.func_150297_b(LEVEL_KEY, 7)) return null;
        byte[] bytes = tag.func_74770_j(LEVEL_KEY);
        if (bytes.length == 0 || bytes.length > MAX_LEVEL_BYTES) return null;
        BigInteger level = new BigInteger(bytes);
        return level.signum() > 0 ? level : null;
    }

    /**
     * A single item copied from the stack whose tag holds only the given level, or null when the
     * level can't be stored (null, below 1 or over 4096 bytes). Size 1 keeps a crafting result
     * built from a stacked grid slot to one item.
     */
    public static ItemStack withLevel(ItemStack stack, BigInteger level) {
        if (stack == null || stack.func_77973_b() == null || level == null || level.signum() <= 0) return null;
        byte[] bytes = level.toByteArray();
        if (bytes.length > MAX_LEVEL_BYTES) return null;
        ItemStack copy = stack.func_77946_l();
        copy.field_77994_a = 1;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74773_a(LEVEL_KEY, bytes);
        copy.func_77982_d(tag);
        return copy;
    }

    /**
     * Mass of one item at its level, never above cap. Level n weighs the base mass times 10^n:
     * powers of ten let CompressionMath cap even a level thousands of digits long without
     * building the product. A stack without a valid level weighs nothing.
     */
    public BigDecimal getMassKgCapped(ItemStack stack, BigDecimal cap) {
        BigInteger level = level(stack);
        return level == null ? BigDecimal.ZERO : CompressionMath.scaleMassCapped(massKg, level, cap);
    }
}
