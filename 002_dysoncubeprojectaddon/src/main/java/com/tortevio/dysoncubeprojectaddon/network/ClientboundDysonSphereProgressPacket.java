package com.tortevio.dysoncubeprojectaddon.network;

import com.hrznstudio.titanium.network.Message;
import com.tortevio.dysoncubeprojectaddon.world.ClientDysonSphere;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Dyson progress as a hub shows it (DysonSphereProgressSavedData.clientCopy), sent before the
 * hub screen: it becomes the client's copy, from which the open hub screen rebuilds itself.
 */
public class ClientboundDysonSphereProgressPacket extends Message {
    public CompoundTag progress;

    public ClientboundDysonSphereProgressPacket() {
        this(new CompoundTag());
    }

    public ClientboundDysonSphereProgressPacket(CompoundTag progress) {
        this.progress = progress;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() ->
                ClientDysonSphere.DYSON_SPHERE_PROGRESS = DysonSphereProgressSavedData.load(progress));
    }
}
