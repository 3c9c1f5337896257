/*
 * Encoded pattern item whose stacks are decoded by DysonPatternCodec. The compression flag splits
 * it into two kinds. Non-compression stacks are dedicated patterns: they stack to one, isDedicated
 * recognises them, and they carry an extra provider tooltip line. Compression stacks are not
 * dedicated and keep the normal stack limit.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.items.misc.ItemEncodedPattern;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

/**
 * The mod's encoded pattern item, decoded through DysonPatternCodec. Non-compression
 * variants are dedicated patterns and stack to one.
 */
public final class DysonPatternItem extends ItemEncodedPattern {

    /**
     * Fixed at construction; it decides both dedication and stack size.
     */
    private final boolean compression;

    DysonPatternItem(final String name, final boolean compression) {
        this.compression = compression;
        this.func_77655_b("dysoncubeproject_addon." + name);
        // Texture borrowed from AE2.
        this.func_111206_d("appliedenergistics2:ItemEncodedPattern");
        if (!compression) {
            // A limit of one matches commit, which requires a single pattern, and the provider's
            // pattern slots, which hold one each.
            this.func_77625_d(1);
        }
    }

    boolean isCompression() {
        return this.compression;
    }

    /**
     * Null, any other item, and compression variants all return false.
     */
    public static boolean isDedicated(final ItemStack itemStack) {
        return itemStack != null && itemStack.func_77973_b() instanceof DysonPatternItem
            && !((DysonPatternItem) itemStack.func_77973_b()).isCompression();
    }

    @Override
    public ICraftingPatternDetails getPatternForItem(final ItemStack itemStack, final World w) {
        // Decodes only stacks of this exact item instance; a stack of a different DysonPatternItem
        // returns null.
        return itemStack != null && itemStack.func_77973_b() == this
            ? DysonPatternCodec.decode(itemStack, w) : null;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void addCheckedInformation(final ItemStack itemStack, final EntityPlayer player,
                                      final List<String> lines, final boolean displayMoreInfo) {
        super.addCheckedInformation(itemStack, player, lines, displayMoreInfo);
        // The provider tooltip line is added only for dedicated patterns, after AE2's own lines.
        if (!this.compression) {
            lines.add(StatCollector.func_74838_a(
                "tooltip.dysoncubeproject_addon.dyson_pattern.provider"));
        }
    }
}
