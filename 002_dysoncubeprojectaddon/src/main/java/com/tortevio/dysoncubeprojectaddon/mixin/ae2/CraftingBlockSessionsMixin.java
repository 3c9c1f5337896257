/*
 * Adds cleanup for when a crafting block breaks its cluster: before the cluster's job is
 * cancelled, a Dyson multi-session logic gets to break its orders at the block's position.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "appeng.blockentity.crafting.CraftingBlockEntity", remap = false)
public abstract class CraftingBlockSessionsMixin {
    
    @Redirect(method = "breakCluster", at = @At(value = "INVOKE",
            target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;cancelJob()V"))
    private void returnOrderInventory(CraftingCPUCluster cluster) {
        CraftingBlockEntity entity = (CraftingBlockEntity) (Object) this;
        Level level = entity.m_58904_();
        // Acts only when the level is non-null, f_46443_ is false and the cluster uses
        // DysonMultiCraftingCpuLogic.
        if (level != null && !level.f_46443_
                && cluster.craftingLogic instanceof DysonMultiCraftingCpuLogic logic) {
            logic.breakOrders(level, entity.m_58899_());
        }
        // The original cancelJob call always runs afterwards, so other clusters behave as before.
        cluster.cancelJob();
    }
}
