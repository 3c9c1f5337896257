/*
 * Hooks AE2 crafting-tile teardown so Dyson session state is handled too. When a tile breaks its
 * cluster, the native cancel is followed by cancelling the cluster's sessions and collecting them
 * into the cluster inventory. When a tile spills its saved previous state, any orphaned session
 * inventory in that NBT is collected.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.crafting.TileCraftingTile;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCpuSessions;

import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TileCraftingTile.class, remap = false)
public abstract class DysonCraftingTileMixin {

    @Shadow
    public abstract NBTTagCompound getPreviousState();

    @Redirect(
            method = "breakCluster",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;cancel()V"),
            require = 1)
    private void dysonAddon$cancelClusterOrders(CraftingCPUCluster cluster) {
        // The native cancel runs first. The sessions then cancel and collect into the cluster's
        // inventory before breakCluster continues, and only for clusters that have sessions.
        cluster.cancel();
        DysonCpuSessions sessions = DysonCpuSessions.of(cluster);
        if (sessions != null) {
            sessions.cancelAndCollectInventory(cluster.getInventory());
        }
    }

    @Inject(method = "spillPreviousState", at = @At("HEAD"), require = 1)
    private void dysonAddon$spillOrphanedOrders(CallbackInfo callback) {
        NBTTagCompound previousState = this.getPreviousState();
        // Skipped when the tile holds no saved previous state.
        if (previousState != null) {
            DysonCpuSessions.collectOrphanedInventory(previousState);
        }
    }
}
