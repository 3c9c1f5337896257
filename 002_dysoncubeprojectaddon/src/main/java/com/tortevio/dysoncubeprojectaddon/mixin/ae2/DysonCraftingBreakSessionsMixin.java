/*
 * Before AE2 breaks a crafting block's cluster, passes the level and this block's position to the
 * cluster's session logic so that it can break its sessions. It does this only on the server, and
 * only when the cluster's crafting logic is the Dyson multi-session type.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = CraftingBlockEntity.class, remap = false)
public abstract class DysonCraftingBreakSessionsMixin {
    @Shadow
    private CraftingCPUCluster cluster;

    /**
     * HEAD injection calls breakSessions before any of AE2's own breakCluster code runs.
     */
    @Inject(method = "breakCluster", at = @At("HEAD"), require = 1)
    private void dcpAddon$refundSessions(CallbackInfo ci) {
        CraftingBlockEntity block = (CraftingBlockEntity) (Object) this;
        // The cluster must exist and the level must be loaded and server-side; otherwise nothing
        // happens and AE2 proceeds alone.
        if (this.cluster != null
                && this.cluster.craftingLogic instanceof DysonMultiCraftingCpuLogic sessions
                && block.getLevel() != null
                && !block.getLevel().isClientSide()) {
            sessions.breakSessions(block.getLevel(), block.getBlockPos());
        }
    }
}
