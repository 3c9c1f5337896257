package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The exact Dyson cell item, for items or fluids; unlike the bulk cells it works in drives. */
public final class DysonStorageCellItem extends DysonCellItem {
    private final DysonStorageCellInventory.Kind kind;

    public DysonStorageCellItem(Item.Properties properties, DysonStorageCellInventory.Kind kind) {
        super(properties);
        this.kind = kind;
    }

    DysonStorageCellInventory.Kind kind() {
        return kind;
    }

    /** Adds the stored type count against an Integer.MAX_VALUE limit, then the exact total. */
    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        var inventory = new DysonStorageCellInventory(stack, null, kind);
        String key = kind == DysonStorageCellInventory.Kind.ITEM
                ? "item.dysoncubeproject_addon.dyson_exact_storage_cell"
                : "item.dysoncubeproject_addon.dyson_exact_fluid_storage_cell";
        tooltip.add(Component.m_237110_(key + ".types", inventory.getStoredTypeCount(), Integer.MAX_VALUE)
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_(key + ".total", inventory.getTotalDisplay())
                .m_130940_(ChatFormatting.GOLD));
    }
}
