/*
 * Client-bound message carrying one qiCount string, defaulting to 0; on receipt it is queued on
 * the main thread for ClientPacketDispatcher.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;

import net.minecraftforge.network.NetworkEvent;

public class ClientboundPrimordialQiChoicePacket extends Message {
    public String qiCount;

    public ClientboundPrimordialQiChoicePacket() {
        this.qiCount = "0";
    }

    public ClientboundPrimordialQiChoicePacket(String qiCount) {
        this.qiCount = qiCount;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> ClientPacketDispatcher.handle(this));
    }
}
