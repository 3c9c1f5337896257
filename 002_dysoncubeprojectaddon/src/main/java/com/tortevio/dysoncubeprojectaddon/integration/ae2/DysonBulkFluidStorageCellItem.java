/*
 * Bulk fluid cell item whose tooltip adds three lines after the base item's lines: a stored-type
 * count shown against Integer.MAX_VALUE in aqua, a gold total, and a red port-only note.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DysonBulkFluidStorageCellItem extends DysonCellItem {
    public DysonBulkFluidStorageCellItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        // A fluid-kind bulk inventory is built over the stack only to read its counts; nothing is
        // inserted or extracted here.
        var inventory = new DysonBulkStorageCellInventory(stack, DysonStorageCellInventory.Kind.FLUID);
        tooltip.add(Component.m_237110_("item.dysoncubeproject_addon.dyson_bulk_fluid_storage_cell.types",
                        inventory.getStoredTypeCount(), Integer.MAX_VALUE)
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("item.dysoncubeproject_addon.dyson_bulk_fluid_storage_cell.total",
                        inventory.getTotalDisplay())
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.dysoncubeproject_addon.dyson_bulk_fluid_storage_cell.port_only")
                .m_130940_(ChatFormatting.RED));
    }
}
