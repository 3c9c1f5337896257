/*
 * Connects Dyson cell items to AE2's cell registry. It recognizes them, hands out a
 * DysonCellInventory bound to the one storage channel the cell's fluid flag selects, and reports a
 * status from the cell's stored NBT contents. Opening the chest GUI and the top textures are
 * delegated to whatever handler AE2 has registered for its 1k cell, looked up again on each call.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.implementations.tiles.IChestOrDrive;
import appeng.api.storage.ICellHandler;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEStackType;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IIcon;

final class DysonCellHandler implements ICellHandler {
    @Override public boolean isCell(ItemStack stack) {
        return stack != null && stack.func_77973_b() instanceof DysonCellItem;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public IMEInventoryHandler<?> getCellInventory(ItemStack stack, ISaveProvider host, IAEStackType<?> type) {
        if (!isCell(stack)) return null;
        DysonCellItem cell = (DysonCellItem)stack.func_77973_b();
        // A fluid cell only serves the fluid stack type and an item cell only the item type. Any
        // other pairing, such as an item cell asked for fluids, returns null, so the cell stays
        // out of that channel.
        if (cell.fluid && type == AEFluidStackType.FLUID_STACK_TYPE) {
            return new DysonCellInventory(stack, cell, host, AEFluidStackType.FLUID_STACK_TYPE);
        }
        if (!cell.fluid && type == AEItemStackType.ITEM_STACK_TYPE) {
            return new DysonCellInventory(stack, cell, host, AEItemStackType.ITEM_STACK_TYPE);
        }
        return null;
    }

    @Override public void openChestGui(EntityPlayer player, IChestOrDrive chest, ICellHandler handler, IMEInventoryHandler inventory, ItemStack stack, StorageChannel channel) {
        ICellHandler basic = basicHandler();
        // Without a 1k cell handler nothing opens.
        if (basic != null) basic.openChestGui(player, chest, handler, inventory, stack, channel);
    }

    // Borrows the behaviour of the handler registered for AE2's basic 1k cell.
    private static ICellHandler basicHandler() {
        // Null when AE2 yields no 1k cell stack; callers then open no GUI and return null
        // textures.
        ItemStack template = AEApi.instance().definitions().items().cell1k().maybeStack(1).orNull();
        return template == null ? null : AEApi.instance().registries().cell().getHandler(template);
    }

    @SideOnly(Side.CLIENT) @Override public IIcon getTopTexture_Light() {
        ICellHandler basic = basicHandler(); return basic == null ? null : basic.getTopTexture_Light();
    }
    @SideOnly(Side.CLIENT) @Override public IIcon getTopTexture_Medium() {
        ICellHandler basic = basicHandler(); return basic == null ? null : basic.getTopTexture_Medium();
    }
    @SideOnly(Side.CLIENT) @Override public IIcon getTopTexture_Dark() {
        ICellHandler basic = basicHandler(); return basic == null ? null : basic.getTopTexture_Dark();
    }

    @Override public int getStatusForCell(ItemStack stack, IMEInventory inventory) {
        if (!isCell(stack)) return 0;
        Map<NBTTagCompound, DysonStorageAmount> contents = DysonCellInventory.read(stack);
        // Null from read means the stored NBT is malformed, which gets status 4. An empty map
        // gives 1, any stored type gives 2, and 3 comes only once the type count reaches
        // Integer.MAX_VALUE.
        if (contents == null) return 4;
        if (contents.isEmpty()) return 1;
        return contents.size() == Integer.MAX_VALUE ? 3 : 2;
    }

    @Override public double cellIdleDrain(ItemStack stack, IMEInventory inventory) {
        // Fixed drain, whatever the cell holds.
        return 32.0D;
    }
}
