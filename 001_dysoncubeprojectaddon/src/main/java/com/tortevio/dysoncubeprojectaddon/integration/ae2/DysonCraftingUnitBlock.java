package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.block.crafting.BlockCraftingUnit;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;

// Crafting unit block backed by either the Dyson storage tile or the Dyson
// parallel tile; its icons are borrowed from AE2's own crafting unit.
final class DysonCraftingUnitBlock extends BlockCraftingUnit {
    static final String STORAGE_NAME = "dyson_crafting_unit";
    static final String PARALLEL_NAME = "dyson_parallel_unit";

    private final boolean parallel;

    DysonCraftingUnitBlock(final boolean parallel) {
        this.parallel = parallel;
        // The same block class serves both variants. The flag picks the tile.
        setTileEntity(parallel ? DysonParallelUnitTile.class : DysonCraftingUnitTile.class);
        func_149663_c("dysoncubeproject_addon." + (parallel ? PARALLEL_NAME : STORAGE_NAME));
        func_149647_a(CreativeTabs.field_78028_d);
        func_149711_c(2.2F);
        func_149752_b(11.0F);
        func_149672_a(field_149777_j);
    }

    // Only the base item is listed.
    @SideOnly(Side.CLIENT)
    public void getCheckedSubBlocks(
            final Item item,
            final CreativeTabs tab,
            final List<ItemStack> stacks
    ) {
        stacks.add(new ItemStack(item));
    }

    // No own textures; icons come from AE2's crafting unit.
    @SideOnly(Side.CLIENT)
    public void func_149651_a(final IIconRegister registry) {}

    @SideOnly(Side.CLIENT)
    @Override public IIcon func_149691_a(final int side, final int metadata) {
        final Block nativeUnit = AEApi.instance().definitions().blocks().craftingUnit()
                .maybeBlock().orNull();
        return nativeUnit == null ? null
                : nativeUnit.func_149691_a(side, metadata & 8 | (parallel ? 1 : 0));
    }

    /**
     * Always drops metadata 0, whatever the placed metadata.
     */
    public int func_149692_a(final int metadata) {
        return 0;
    }
}
