/*
 * Keeps the crafting grid's CPU set in step with the per-cluster session objects kept by
 * DysonCpuSessions. On each grid tick, and again after the grid rebuilds its CPU list, it gathers
 * the session clusters that each host currently reports. Session clusters no longer reported are
 * dropped, and the current ones are added. After a rebuild it also registers each session's last
 * crafting link with the grid.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.crafting.CraftingLink;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCpuSessions;

import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingGridCache.class, remap = false)
public abstract class DysonCraftingCacheMixin {

    @Shadow @Final protected Set<CraftingCPUCluster> craftingCPUClusters;

    @Shadow
    public abstract void addLink(CraftingLink link);

    @Inject(method = "onUpdateTick", at = @At("HEAD"), require = 1)
    private void dysonAddon$refreshOrders(CallbackInfo ci) {
        this.dysonAddon$updateOrders();
    }

    @Inject(method = "updateCPUClusters()V", at = @At("RETURN"), require = 1)
    private void dysonAddon$reattachOrders(CallbackInfo ci) {
        this.dysonAddon$updateOrders();
        // Runs after the refresh, so session clusters just added by it are included.
        for (CraftingCPUCluster cluster : this.craftingCPUClusters) {
            if (DysonCpuSessions.isSession(cluster)
                    && cluster.getLastCraftingLink() instanceof CraftingLink link) {
                this.addLink(link);
            }
        }
    }

    // Replaces stale session clusters in the grid's CPU set with the current ones.
    @Unique
    private void dysonAddon$updateOrders() {
        Set<CraftingCPUCluster> orders = new HashSet<>();
        for (CraftingCPUCluster cluster : this.craftingCPUClusters) {
            DysonCpuSessions sessions = DysonCpuSessions.of(cluster);
            if (sessions != null) {
                sessions.collect(orders);
            }
        }
        // Only clusters that DysonCpuSessions marks as sessions are removed; ordinary CPUs are
        // never in orders but stay. addAll then inserts the current ones, and the set ignores
        // those already present.
        this.craftingCPUClusters.removeIf(cluster ->
                DysonCpuSessions.isSession(cluster) && !orders.contains(cluster));
        this.craftingCPUClusters.addAll(orders);
    }
}
