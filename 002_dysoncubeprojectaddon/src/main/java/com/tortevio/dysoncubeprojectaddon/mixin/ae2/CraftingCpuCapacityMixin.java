/*
 * Installs DysonMultiCraftingCpuLogic in each crafting CPU cluster and caps the storage bytes each
 * block adds, so the cluster's storage total cannot go past Long.MAX_VALUE.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonMultiCraftingCpuLogic;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "appeng.me.cluster.implementations.CraftingCPUCluster", remap = false)
public abstract class CraftingCpuCapacityMixin {
    
    @Shadow private long storage;
    
    /**
     * Mutable lets the constructor hook replace this final field.
     */
    @Final @Mutable @Shadow public CraftingCpuLogic craftingLogic;
    
    /**
     * Runs at the end of the constructor, after the original logic object has been made, and
     * replaces it.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void installCpuSessions(BlockPos min, BlockPos max, CallbackInfo callback) {
        this.craftingLogic = new DysonMultiCraftingCpuLogic((CraftingCPUCluster) (Object) this);
    }
    
    /**
     * Redirects only the second getStorageBytes call in addBlockEntity; the first call keeps its
     * raw value.
     */
    @Redirect(method = "addBlockEntity", at = @At(value = "INVOKE",
            target = "Lappeng/blockentity/crafting/CraftingBlockEntity;getStorageBytes()J",
            ordinal = 1))
    private long boundStorageContribution(CraftingBlockEntity blockEntity) {
        // Example: with storage at Long.MAX_VALUE - 10 and a block reporting 100 bytes, only 10 is
        // returned.
        return Math.min(blockEntity.getStorageBytes(), Long.MAX_VALUE - this.storage);
    }
}
