/*
 * Shared base for the Dyson cell items; the share tag, the stack data Forge sends to clients, is
 * the base tag passed through DCPAttachments.cellShareTag.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.items.AEBaseItem;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

abstract class DysonCellItem extends AEBaseItem {
    DysonCellItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public CompoundTag getShareTag(ItemStack stack) {
        return DCPAttachments.cellShareTag(super.getShareTag(stack));
    }
}
