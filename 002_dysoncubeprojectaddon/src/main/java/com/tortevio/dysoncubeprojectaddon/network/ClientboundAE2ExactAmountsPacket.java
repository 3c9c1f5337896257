package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.AE2ExactAmountClientCache;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.network.NetworkEvent;

/**
 * The exact amounts of one open ME terminal (AE2ExactAmountSync): "amounts" lists key, compact,
 * exact and storage texts. The client replaces that menu's cached amounts with them.
 */
public class ClientboundAE2ExactAmountsPacket extends Message {
    public int containerId;
    public CompoundTag amounts;

    public ClientboundAE2ExactAmountsPacket() {
        this(0, new CompoundTag());
    }

    public ClientboundAE2ExactAmountsPacket(int containerId, CompoundTag amounts) {
        this.containerId = containerId;
        this.amounts = amounts;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> AE2ExactAmountClientCache.accept(containerId, amounts));
    }
}
