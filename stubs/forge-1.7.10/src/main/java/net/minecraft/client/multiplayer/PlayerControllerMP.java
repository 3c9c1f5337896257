// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;

/**
 * Sends the client's container actions to the server. Client and server share this JVM, so "sending" means doing
 * the action on the open container of {@link #serverPlayer} (the player's server-side self, set by the launcher or
 * a test) when its window id matches, then sending its changes, as the server does on receipt.
 */
public class PlayerControllerMP {
    /** The server-side player that receives what this controller sends; null: nothing is sent. */
    public EntityPlayer serverPlayer;

    public PlayerControllerMP(Minecraft mc) {}

    /** sendEnchantPacket: a container button press */
    public void func_78756_a(int windowId, int button) {
        Container container = serverContainer(windowId);
        if (container != null) {
            container.func_75140_a(serverPlayer, button);
            container.func_75142_b();
        }
    }

    /** windowClick: done on the client's container, then on the server's when it is another one */
    public ItemStack func_78753_a(int windowId, int slotId, int button, int mode, EntityPlayer player) {
        ItemStack result = player.field_71070_bA.func_75144_a(slotId, button, mode, player);
        Container container = serverContainer(windowId);
        if (container != null && container != player.field_71070_bA) {
            container.func_75144_a(slotId, button, mode, serverPlayer);
            container.func_75142_b();
        }
        return result;
    }

    private Container serverContainer(int windowId) {
        if (serverPlayer == null || serverPlayer.field_71070_bA == null) return null;
        return serverPlayer.field_71070_bA.field_75152_c == windowId ? serverPlayer.field_71070_bA : null;
    }
}
