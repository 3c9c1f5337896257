/*
 * An item that opens the guide screen when used in a client-side world and adds a localized hint
 * line to its tooltip; on the server it does nothing.
 */
package com.tortevio.dysoncubeprojectaddon.item;

import com.tortevio.dysoncubeprojectaddon.client.DysonGuideScreen;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

public final class DysonGuideItem extends Item {

    @Override
    public ItemStack func_77659_a(ItemStack itemStack, World world, EntityPlayer player) {
        // The screen exists only on the client, so the call is guarded by the world's client flag,
        // and returning the same stack means using the item never consumes it.
        if (world.field_72995_K) {
            openGuide();
        }
        return itemStack;
    }

    /**
     * A separate client-only method keeps the screen and Minecraft client classes out of the
     * shared use path.
     */
    @SideOnly(Side.CLIENT)
    private static void openGuide() {
        Minecraft.func_71410_x().func_147108_a(new DysonGuideScreen());
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack itemStack, EntityPlayer player, List tooltip, boolean advanced) {
        tooltip.add(StatCollector.func_74838_a("item.dysoncubeproject.dyson_guidebook.hint"));
    }
}
