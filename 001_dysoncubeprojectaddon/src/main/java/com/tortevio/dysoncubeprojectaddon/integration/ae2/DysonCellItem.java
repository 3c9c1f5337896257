/*
 * Defines the Dyson storage cell item, whose fluid and bulk flags, fixed at construction, pick the
 * shared texture and the tooltip translation keys. On the client, the tooltip reads the cell's
 * contents through DysonCellInventory.read. When those contents are readable, it adds a type count
 * and a summed amount, plus a port-only line for bulk cells.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;
import java.util.Map;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/**
 * Dyson storage cell item, in item or fluid form; bulk cells are additionally
 * marked as port-only in their tooltip.
 */
final class DysonCellItem extends Item {

    final boolean fluid, bulk;

    DysonCellItem(final String id, final boolean fluid, final boolean bulk) {

        this.fluid = fluid;
        this.bulk = bulk;
        // Unlocalized name "dysoncubeproject_addon.<id>"; the texture is shared
        // per kind: dysoncubeproject_addon:dyson_[fluid_]storage_cell.
        this.func_77655_b("dysoncubeproject_addon." + id);
        this.func_111206_d("dysoncubeproject_addon:dyson_" + (fluid ? "fluid_" : "") + "storage_cell");
        // Caps the stack size at one, so each cell stack holds a single cell.
        this.func_77625_d(1);
        this.func_77637_a(CreativeTabs.field_78028_d);
    }

    @SideOnly(Side.CLIENT)
    @Override
    @SuppressWarnings("unchecked")
    public void func_77624_a(final ItemStack is, final EntityPlayer p, final List lines, final boolean adv) {

        final Map<NBTTagCompound, DysonStorageAmount> map = DysonCellInventory.read(is);

        if (map == null) return; // no readable contents: no extra tooltip lines
        final String total = DysonStorageAmount.displaySum(map.values());
        // Builds the key from both flags; for example, a bulk fluid cell gives
        // item.dysoncubeproject_addon.dyson_bulk_fluid_storage_cell.
        final String key = "item.dysoncubeproject_addon.dyson_" + (bulk ? "bulk_" : "")
                + (fluid ? "fluid_" : "") + "storage_cell";

        // The second format argument is Integer.MAX_VALUE, so the shown type limit is the int
        // maximum, not a per-cell cap.
        lines.add(EnumChatFormatting.AQUA + StatCollector.func_74837_a(key + ".types", map.size(), Integer.MAX_VALUE));
        lines.add(EnumChatFormatting.GOLD + StatCollector.func_74837_a(key + ".total", total));
        if (bulk) lines.add(EnumChatFormatting.RED + StatCollector.func_74838_a(key + ".port_only"));
    }
}
