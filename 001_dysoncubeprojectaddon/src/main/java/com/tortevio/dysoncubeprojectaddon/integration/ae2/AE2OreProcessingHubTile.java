/*
 * Adds an AE grid node to the ore processing hub that is brought up only while AE network
 * integration is enabled. func_145845_h starts the node when the setting turns on and suspends it
 * when it turns off, and chunk unload suspends it too. Suspended node data is kept in offlineNode
 * so saves keep it, and getGridNode hides the node while not ready. A security break makes the hub
 * call func_147480_a at its own position.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNode;
import appeng.api.util.AECableType;
import appeng.api.util.DimensionalCoord;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;
import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingHubTile;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/** Ore processing hub with an AE grid node that is kept offline while AE network integration is disabled. */
public final class AE2OreProcessingHubTile extends OreProcessingHubTile
        implements IGridProxyable {
    private static final String NODE_TAG = "dysonCookingNode";

    private final AENetworkProxy proxy;
    private NBTTagCompound offlineNode;
    private boolean ready;

    public AE2OreProcessingHubTile() {
        proxy = new AENetworkProxy(this, NODE_TAG, null, true);
        proxy.setFlags(GridFlags.REQUIRE_CHANNEL);
    }

    @Override
    public void func_145845_h() {
        // Runs only when field_72995_K is false; the node is started or suspended only when the
        // setting differs from the current ready state.
        if (!field_145850_b.field_72995_K) {
            boolean enabled = DysonIntegrationSettings.isAeNetworkEnabled();
            if (enabled && !ready) {
                ready = true;
                proxy.onReady();
                // The live node is now the source for saves, so the suspended copy is dropped.
                offlineNode = null;
            } else if (!enabled && ready) {
                suspendNode();
            }
        }
        super.func_145845_h();
    }

    @Override
    public void onChunkUnload() {
        if (ready) {
            suspendNode();
        }
        super.onChunkUnload();
    }

    @Override
    public void func_145843_s() {
        // The proxy is invalidated unconditionally here, and unlike suspension no offline copy is
        // taken.
        proxy.invalidate();
        ready = false;
        super.func_145843_s();
    }

    /**
     * Saves the proxy's data before proxy.onChunkUnload tears the node down, then reads it back,
     * so func_145841_b can still write it.
     */
    private void suspendNode() {
        offlineNode = new NBTTagCompound();
        proxy.writeToNBT(offlineNode);
        proxy.onChunkUnload();
        proxy.readFromNBT(offlineNode);
        ready = false;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        offlineNode = tag.func_150297_b(NODE_TAG, 10)
                ? (NBTTagCompound) tag.func_74737_b() : null;
        // Stored node state is restored into the proxy, but the node starts only in func_145845_h
        // once the setting is enabled.
        proxy.readFromNBT(offlineNode);
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        // While suspended, the saved node state is written first, then the proxy writes its own
        // data to the same tag.
        if (offlineNode != null) {
            tag.func_74782_a(NODE_TAG,
                    offlineNode.func_74775_l(NODE_TAG).func_74737_b());
        }
        proxy.writeToNBT(tag);
    }

    @Override
    public AENetworkProxy getProxy() {
        return proxy;
    }

    @Override
    public IGridNode getGridNode(ForgeDirection side) {
        // Null on every side while not ready, so nothing can connect to a suspended node.
        return ready ? proxy.getNode() : null;
    }

    @Override
    public DimensionalCoord getLocation() {
        return new DimensionalCoord(this);
    }

    @Override
    public AECableType getCableConnectionType(ForgeDirection side) {
        return AECableType.GLASS;
    }

    @Override
    public void gridChanged() {
        func_70296_d();
    }

    @Override
    public void securityBreak() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            field_145850_b.func_147480_a(field_145851_c, field_145848_d, field_145849_e, true);
        }
    }
}
