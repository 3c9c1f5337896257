package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.StartedMod;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.parts.IPart;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.Grid;
import appeng.tile.networking.TileCableBus;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEFluidStackType;
import appeng.util.item.AEItemStackType;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** An ME network in the started mod's world: drives with cells, power, parts on a cable bus, crafting grids. */
final class AE2Net {
    private AE2Net() {
    }

    /** One of the mod's items (or a block's item) by its registry name. */
    static ItemStack stack(String name) {
        StartedMod.get();
        Item item = GameRegistry.findItem(DysonAddon.ID, name);
        return new ItemStack(item != null ? item : Item.func_150898_a(GameRegistry.findBlock(DysonAddon.ID, name)));
    }

    static Block block(String name) {
        StartedMod.get();
        return GameRegistry.findBlock(DysonAddon.ID, name);
    }

    /** Sets the mod's block at the position (its tile comes with it) and returns that tile. */
    @SuppressWarnings("unchecked")
    static <T extends TileEntity> T place(String name, int x, int y, int z) {
        StartedMod.get();
        TestWorld.world().func_147465_d(x, y, z, block(name), 0, 3);
        return (T) TestWorld.world().func_147438_o(x, y, z);
    }

    static ItemStack compressed(String name, long level) {
        return CompressedItem.withLevel(stack(name), BigInteger.valueOf(level));
    }

    /** A drive with these cells at the position; its grid is up after one tick and holds 10^9 AE. */
    static TileDrive drive(int x, int y, int z, ItemStack... cells) {
        TileDrive drive = new TileDrive();
        TestWorld.world().func_147455_a(x, y, z, drive);
        for (int slot = 0; slot < cells.length; slot++) drive.getInternalInventory().func_70299_a(slot, cells[slot]);
        TestWorld.tick(1);
        power(drive.getProxy().getGrid());
        return drive;
    }

    static void power(IGrid grid) {
        ((IEnergyGrid) grid.getCache(IEnergyGrid.class)).injectPower(1e9, Actionable.MODULATE);
    }

    static IMEMonitor<IAEItemStack> items(IGrid grid) {
        return ((IStorageGrid) grid.getCache(IStorageGrid.class)).getMEMonitor(AEItemStackType.ITEM_STACK_TYPE);
    }

    static IMEMonitor<IAEFluidStack> fluids(IGrid grid) {
        return ((IStorageGrid) grid.getCache(IStorageGrid.class)).getMEMonitor(AEFluidStackType.FLUID_STACK_TYPE);
    }

    /** A cable bus at the position holding the part made from the item on that side, joined to its neighbours. */
    @SuppressWarnings("unchecked")
    static <P extends IPart> P part(EntityPlayer owner, int x, int y, int z, ItemStack item, ForgeDirection side) {
        TileCableBus bus = new TileCableBus();
        TestWorld.world().func_147455_a(x, y, z, bus);
        bus.addPart(item, side, owner);
        TestWorld.tick(1);
        Grid.updateAll();
        return (P) bus.getPart(side);
    }

    /** A 3x3 crafting grid holding the stacks (null slots empty). */
    static InventoryCrafting grid(ItemStack... nine) {
        InventoryCrafting grid = new InventoryCrafting(null, 3, 3);
        for (int i = 0; i < nine.length; i++) grid.func_70299_a(i, nine[i]);
        return grid;
    }

    static ItemStack craft(ItemStack... nine) {
        return craft(grid(nine));
    }

    /** The result of the first registered recipe matching the grid, or null. */
    static ItemStack craft(InventoryCrafting grid) {
        for (Object recipe : CraftingManager.func_77594_a().func_77592_b()) {
            if (((IRecipe) recipe).func_77569_a(grid, TestWorld.world())) return ((IRecipe) recipe).func_77572_b(grid);
        }
        return null;
    }

    /** The item inventory of a Dyson cell stack, opened as the cell handler opens it (without a host). */
    @SuppressWarnings("unchecked")
    static DysonCellInventory<IAEItemStack> cell(ItemStack carrier) {
        return (DysonCellInventory<IAEItemStack>) new DysonCellHandler().getCellInventory(carrier, null,
                AEItemStackType.ITEM_STACK_TYPE);
    }

    /** The exact amount a Dyson cell stack holds of the key (of everything for null). */
    static BigInteger amount(ItemStack carrier, IAEItemStack key) {
        BigInteger[] sum = {BigInteger.ZERO};
        cell(carrier).forEachAmount((stack, amount) -> {
            if (key == null || stack.equals(key)) sum[0] = sum[0].add(amount.asInteger());
        });
        return sum[0];
    }

    /** Eight of the ring stack around the centre. */
    static ItemStack craftRing(ItemStack ring, ItemStack centre) {
        return craft(ring, ring, ring, ring, centre, ring, ring, ring, ring);
    }
}
