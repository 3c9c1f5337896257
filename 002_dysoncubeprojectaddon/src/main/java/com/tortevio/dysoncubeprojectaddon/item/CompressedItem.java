package com.tortevio.dysoncubeprojectaddon.item;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A base item packed nine per level, without limit. The level lives in the stack tag as a decimal
 * string (DCPAttachments.COMPRESSION_LEVEL), so levels past any number type stay exact.
 */
public final class CompressedItem extends Item {
    /** Beams and solar sails in one base unit; kept with the item, nothing reads them yet. */
    private final int beams;
    private final int solarSails;
    /** Mass in kilograms of one base unit, e.g. 0.036 for a beam package. */
    private final BigDecimal massKg;

    public CompressedItem(Item.Properties properties, int beams, int solarSails, BigDecimal massKg) {
        super(properties);
        this.beams = beams;
        this.solarSails = solarSails;
        this.massKg = massKg;
    }

    /** The stack's level; a stack without one (or with an invalid one) reads as level 1. */
    public static BigInteger getLevel(ItemStack stack) {
        return DCPAttachments.COMPRESSION_LEVEL.get(stack);
    }

    /** One item of the given compressed item whose tag holds only the level. */
    public static ItemStack withLevel(Item item, BigInteger level) {
        ItemStack stack = new ItemStack(item);
        DCPAttachments.COMPRESSION_LEVEL.set(stack, level);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("tooltip.dysoncubeproject_addon.compression_level",
                getLevel(stack).toString()));
    }
}
