/*
 * Sends the chosen path index to the server, where PrimordialQi.choose applies it for the sending
 * player on the server thread.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;
import com.tortevio.dysoncubeprojectaddon.overhaul.PrimordialQi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The path a player chose on the Primordial Qi choice screen: 0 root, 1 law, 2 vein. */
public class ServerboundPrimordialQiChoicePacket extends Message {
    public int index;

    public ServerboundPrimordialQiChoicePacket() {
        // The default index -1 lies outside 0 to 2, so it names no path.
        this(-1);
    }

    public ServerboundPrimordialQiChoicePacket(int index) {
        this.index = index;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A message with no sending player is dropped; the index itself is passed on
            // unchecked.
            if (player != null) PrimordialQi.choose(player, index);
        });
    }
}
