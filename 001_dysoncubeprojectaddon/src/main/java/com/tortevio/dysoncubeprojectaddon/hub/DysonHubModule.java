/*
 * Registers the hub block and its tile entity, adds the hub's crafting recipe, and builds the hub
 * window for the server (a container) or the client (a screen). registerBlock must run before
 * registerRecipe, because the recipe's output stack wraps the static block field, which stays null
 * until registration. HubBlock ties each placed block to a DysonHubTile. Placing it records the
 * placing player as owner, activating it opens window GUI_ID only when the tile accepts that
 * player, and breaking it releases the tile's claim. tileAt is the shared lookup; it returns null
 * unless the first world check passes and the tile at the position is a DysonHubTile.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

public final class DysonHubModule {
    private static final String ID = "dyson_hub";
    public static final int GUI_ID = 4;
    private static Block block;

    private DysonHubModule() {}

    public static void registerBlock() {
        block = new HubBlock();
        GameRegistry.registerBlock(block, ID);
        // The tile entity id string is written into saved tile data, so changing it would leave
        // hubs that are already placed without their tile.
        GameRegistry.registerTileEntity(DysonHubTile.class, "dysoncubeproject_addon:" + ID);
    }

    public static void registerRecipe() {
        // Shaped 3x3 grid: beam packages in the four corners, ray receiver controllers at top and
        // bottom middle, rail ejector controllers at left and right middle, and item N in the
        // centre.
        GameRegistry.addRecipe(
                new ItemStack(block),
                "BRB",
                "ENE",
                "BRB",
                'B',
                DysonCubeProject.BEAM_PACKAGE,
                'R',
                DysonCubeProject.RAY_RECEIVER_CONTROLLER,
                'E',
                DysonCubeProject.EM_RAILEJECTOR_CONTROLLER,
                'N',
                Items.field_151156_bN);
    }

    private static DysonHubTile tileAt(World world, int x, int y, int z) {
        if (!world.func_72899_e(x, y, z)) return null;
        TileEntity tile = world.func_147438_o(x, y, z);
        return tile instanceof DysonHubTile ? (DysonHubTile) tile : null;
    }

    /**
     * Returns null when the position holds no hub tile or the player fails canUse, so no container
     * is built.
     */
    public static Object serverWindow(
            EntityPlayer player, World world, int x, int y, int z) {
        DysonHubTile tile = tileAt(world, x, y, z);
        return tile != null && tile.canUse(player) ? new DysonHubContainer(tile, player) : null;
    }

    /**
     * Only checks that the tile exists, because canUse demands the world flag that is false on
     * this side; the server has already passed canUse before the window opens.
     */
    @SideOnly(Side.CLIENT)
    public static Object clientWindow(
            EntityPlayer player, World world, int x, int y, int z) {
        DysonHubTile tile = tileAt(world, x, y, z);
        return tile == null ? null : new DysonHubScreen(new DysonHubContainer(tile, player));
    }

    private static final class HubBlock extends BlockContainer {
        @SideOnly(Side.CLIENT)
        private IIcon top;

        @SideOnly(Side.CLIENT)
        private IIcon bottom;

        HubBlock() {
            super(Material.field_151573_f);
            func_149663_c("dysoncubeproject_addon.dyson_hub");
            func_149658_d("dysoncubeproject_addon:dyson_hub");
            func_149711_c(5.0F);
            func_149752_b(10.0F);
            setHarvestLevel("pickaxe", 2);
        }

        @Override
        public TileEntity func_149915_a(World world, int metadata) {
            return new DysonHubTile();
        }

        @Override
        public void func_149689_a(
                World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
            // Only player placers get an owner; any other placer leaves the owner empty, and
            // isActive stays false for that hub.
            if (!world.field_72995_K && placer instanceof EntityPlayer) {
                DysonHubTile tile = tileAt(world, x, y, z);
                if (tile != null) tile.setOwner((EntityPlayer) placer);
            }
        }

        @Override
        public boolean func_149727_a(
                World world,
                int x,
                int y,
                int z,
                EntityPlayer player,
                int side,
                float hitX,
                float hitY,
                float hitZ) {
            // Every path returns true, so the click is consumed even when the player may not open
            // the window.
            if (world.field_72995_K) return true;
            DysonHubTile tile = tileAt(world, x, y, z);
            if (tile != null && tile.canUse(player))
                player.openGui(DysonAddon.instance, GUI_ID, world, x, y, z);
            return true;
        }

        @Override
        public void func_149749_a(World world, int x, int y, int z, Block old, int metadata) {
            // Releases the claim before the super call, which removes the tile entity, so tileAt
            // can still find it here.
            if (!world.field_72995_K) {
                DysonHubTile tile = tileAt(world, x, y, z);
                if (tile != null) tile.release();
            }
            super.func_149749_a(world, x, y, z, old, metadata);
        }

        @SideOnly(Side.CLIENT)
        @Override
        public void func_149651_a(IIconRegister register) {
            field_149761_L = register.func_94245_a(func_149641_N() + "_side");
            top = register.func_94245_a(func_149641_N() + "_top");
            bottom = register.func_94245_a(func_149641_N() + "_bottom");
        }

        @SideOnly(Side.CLIENT)
        @Override
        public IIcon func_149691_a(int side, int metadata) {
            // Side 0 uses the bottom icon, side 1 the top icon, and every other side uses the icon
            // set in the block's own field at registration.
            return side == 0 ? bottom : side == 1 ? top : field_149761_L;
        }
    }
}
