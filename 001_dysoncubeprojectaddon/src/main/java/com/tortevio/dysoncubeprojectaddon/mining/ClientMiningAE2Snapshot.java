/*
 * Rebuilds the AE2 export settings on the client from a payload the server sends in ordered byte
 * chunks, then stores them under "ae2" in the open mining window's view. Each part must match the
 * open container's window id and the view's token. A part at offset 0 starts a fresh buffer, and
 * later parts must continue exactly where the previous one ended. The static fields hold the
 * partial payload between calls. Once the buffer is full it is read as compressed NBT and then
 * cleared.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

@SideOnly(Side.CLIENT)
final class ClientMiningAE2Snapshot {
    private static WeakReference<CosmicMiningContainer> window = new WeakReference<CosmicMiningContainer>(null);
    private static byte[] data;
    private static int token;
    private static int received;

    private ClientMiningAE2Snapshot() {}

    static void accept(MiningPowerNetwork.AE2Part part) {
        EntityClientPlayerMP player = Minecraft.func_71410_x().field_71439_g;
        if(player == null || !(player.field_71070_bA instanceof CosmicMiningContainer)) return;
        CosmicMiningContainer menu = (CosmicMiningContainer) player.field_71070_bA;
        NBTTagCompound view = menu.tile.view;
        if(part.window != menu.field_75152_c || part.token != view.func_74762_e("token")) return;
        if(part.offset == 0) {
            window = new WeakReference<CosmicMiningContainer>(menu);
            token = part.token;
            data = new byte[part.total];
            received = 0;
        }
        // A gap, a repeat, a size change or a different window drops the part, so an incomplete
        // payload is never parsed.
        if(window.get() != menu || token != part.token || data == null || data.length != part.total || part.offset != received) return;
        System.arraycopy(part.bytes, 0, data, received, part.bytes.length);
        received += part.bytes.length;
        if(received != data.length) return;
        try {
            // The size tracker bounds how much NBT the read may produce; if the read fails, the
            // earlier "ae2" value stays in place.
            view.func_74782_a("ae2", CompressedStreamTools.func_152457_a(data, new NBTSizeTracker(12582912L)));
        } catch(IOException | RuntimeException ignored) {
        } finally {
            data = null;
        }
    }
}
