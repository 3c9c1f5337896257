/*
 * Block for the biological machines: each instance builds its tile from a supplied factory and
 * carries the tile's state into and out of a portable item under the BiologicalState tag. Placing
 * restores that state and claims the tile, while using it claims, checks access, lets a capture
 * hub change its target and then opens GUI 2. Breaking by a player without access is refused,
 * harvest removal is deferred until drops have read the tile, and func_149749_a releases the tile
 * from BiologicalProgressData before the superclass runs.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

final class BiologicalBlock extends BlockContainer {

    /**
     * NBT key for the saved tile state; portable writes it and placement reads it back.
     */
    private static final String STATE = "BiologicalState";

    private final Supplier<? extends BiologicalHubTile> factory;
    /**
     * Block name, kept so icon registration can single out the joint controller's texture set.
     */
    private final String kind;

    @SideOnly(Side.CLIENT)
    private IIcon top;

    @SideOnly(Side.CLIENT)
    private IIcon bottom;

    /**
     * The name forms both the unlocalized name and the texture path, so each machine other than
     * the joint controller needs textures named name_side, name_top and name_bottom.
     */
    BiologicalBlock(String name, Supplier<? extends BiologicalHubTile> factory) {
        super(Material.field_151573_f);
        this.factory = factory;
        this.kind = name;
        func_149663_c("dysoncubeproject_addon." + name);
        func_149658_d("dysoncubeproject_addon:" + name);
        func_149647_a(CreativeTabs.field_78028_d);
        func_149672_a(field_149777_j);
        func_149711_c(5.0F);
        func_149752_b(10.0F);
        setHarvestLevel("pickaxe", 2);
    }

    @Override
    public TileEntity func_149915_a(World world, int metadata) {
        // Each call builds a new tile from the factory; the metadata is ignored.
        return factory.get();
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        super.func_149689_a(world, x, y, z, placer, stack);
        if (world.field_72995_K) {
            return;
        }

        BiologicalHubTile tile = BiologicalModule.tileAt(world, x, y, z);
        if (tile == null) {
            return;
        }
        // Only a compound (NBT type 10) under STATE is loaded, and stacks without it place a tile
        // in its default state.
        if (stack.func_77942_o() && stack.func_77978_p().func_150297_b(STATE, 10)) {
            tile.loadState(stack.func_77978_p().func_74775_l(STATE));
        }
        // Placers that are not players leave the claim step out.
        if (placer instanceof EntityPlayer) {
            tile.claim((EntityPlayer) placer);
        }
        tile.func_70296_d();
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX,
                                 float hitY, float hitZ) {
        if (world.field_72995_K) {
            return true;
        }

        BiologicalHubTile tile = BiologicalModule.tileAt(world, x, y, z);
        if (tile == null) {
            return false;
        }
        tile.claim(player);
        // A denied player still gets true, so the click is used up without opening the GUI.
        if (!tile.canUse(player)) {
            return true;
        }

        if (tile instanceof BiologicalCatchHubTile) {
            BiologicalCatchHubTile capture = (BiologicalCatchHubTile) tile;
            // Sneaking cycles the target through SELECT; otherwise the held spawn egg sets it, and
            // any other item leaves it unchanged because fromEgg then gives null and selectTarget
            // ignores null.
            if (player.func_70093_af()) {
                capture.act(player, BiologicalContainer.SELECT);
            } else {
                capture.selectTarget(BiologicalCatalog.fromEgg(player.func_70694_bm()));
            }
        }

        player.openGui(DysonAddon.instance, 2, world, x, y, z);
        return true;
    }

    @Override
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z, boolean willHarvest) {
        BiologicalHubTile tile = BiologicalModule.tileAt(world, x, y, z);
        // Client side or a missing tile falls back to the default removal.
        if (world.field_72995_K || tile == null) {
            return super.removedByPlayer(world, player, x, y, z, willHarvest);
        }

        // 已有所有者时，只有所有者或同队玩家可以拆除。
        if (tile.owner != null && !tile.canUse(player)) {
            return false;
        }

        // 需要掉落时先保留方块，让 func_149636_a 读取方块实体状态后再移除；
        // 创造模式下直接掉落带状态的便携物品再移除方块。
        if (willHarvest) {
            // If this early return were dropped, the tile would already be gone when getDrops
            // runs, and the drop would be a plain item without its saved state.
            return true;
        }
        if (player.field_71075_bZ.field_75098_d) {
            this.func_149642_a(world, x, y, z, portable(tile));
        }
        return world.func_147468_f(x, y, z);
    }

    @Override
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int metadata) {
        // 掉落完成后移除延迟保留的方块。
        super.func_149636_a(world, player, x, y, z, metadata);
        world.func_147468_f(x, y, z);
    }

    @Override
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int metadata, int fortune) {
        BiologicalHubTile tile = BiologicalModule.tileAt(world, x, y, z);
        ArrayList<ItemStack> drops = new ArrayList<ItemStack>();
        // Exactly one item is dropped, plain when no tile is found and carrying the state
        // otherwise, so fortune and metadata have no effect.
        drops.add(tile == null ? new ItemStack(this) : portable(tile));
        return drops;
    }

    /**
     * Saves the tile with the portable flag set, which subclasses receive in writeExtra, and
     * attaches the result to a one-item stack of this block.
     */
    private ItemStack portable(BiologicalHubTile tile) {
        NBTTagCompound data = new NBTTagCompound();
        tile.saveState(data, true);
        ItemStack stack = new ItemStack(this);
        stack.func_77983_a(STATE, data);
        return stack;
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block oldBlock, int oldMetadata) {
        // The tile is looked up and released before the superclass call, while it can still be
        // found at this position.
        if (!world.field_72995_K) {
            BiologicalHubTile tile = BiologicalModule.tileAt(world, x, y, z);
            if (tile != null) {
                BiologicalProgressData data = BiologicalProgressData.get(world);
                if (data != null) {
                    data.release(tile);
                }
            }
        }
        super.func_149749_a(world, x, y, z, oldBlock, oldMetadata);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister register) {
        String texture = this.func_149641_N();
        // 联合控制器复用捕获枢纽和处理枢纽的顶面贴图，没有单独的底面贴图。
        if ("biological_joint_controller".equals(kind)) {
            this.field_149761_L = register.func_94245_a("dysoncubeproject_addon:biological_catch_hub_top");
            this.top = register.func_94245_a("dysoncubeproject_addon:biological_processing_hub_top");
        } else {
            this.field_149761_L = register.func_94245_a(texture + "_side");
            this.top = register.func_94245_a(texture + "_top");
            this.bottom = register.func_94245_a(texture + "_bottom");
        }
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int metadata) {
        // Side 0 falls back to another block's icon when no bottom texture was registered, as for
        // the joint controller; side 1 is the top and every other side uses the side icon.
        if (side == 0) {
            return bottom == null ? Blocks.field_150339_S.func_149691_a(side, 0) : bottom;
        }
        return side == 1 ? top : field_149761_L;
    }
}
