/*
 * Extends AE2's crafting CPU cluster so that Dyson crafting and parallel unit blocks change what
 * the cluster reports. As block entities join through addBlockEntity, two flags record whether
 * either unit has been seen, and these flags feed the accelerator count and the storage returned
 * by getAvailableStorage through DysonCraftingCapacity. The status method instead rescans the
 * current members and combines the result with the config switch and the cluster's live state. The
 * name hook uses that status to append a bracketed symbol when either unit is present.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAlephSymbol;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCPU;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCPUStatus;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCapacity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "appeng.me.cluster.implementations.CraftingCPUCluster", remap = false)
public abstract class CraftingCPUClusterMixin implements DysonCraftingCPU {
    /**
     * Compared by exact equality against each member block's registry key.
     */
    @Unique
    private static final ResourceLocation dcpAddon$craftingUnit = new ResourceLocation(
            "dysoncubeproject_addon",
            "dyson_crafting_unit"
    );
    @Unique
    private static final ResourceLocation dcpAddon$parallelUnit = new ResourceLocation(
            "dysoncubeproject_addon",
            "dyson_parallel_unit"
    );

    /**
     * Set by addBlockEntity and never cleared in this class; it only feeds the storage report, not
     * the status method.
     */
    @Unique
    private boolean dcpAddon$hasCraftingUnit;

    @Unique
    private boolean dcpAddon$hasParallelUnit;

    /**
     * The cluster's member list, walked again on every status call.
     */
    @Shadow
    @Final
    private List<?> blockEntities;

    /**
     * AE2's accelerator total for the cluster, rewritten after each added block.
     */
    @Shadow
    private int accelerator;

    @Inject(method = "addBlockEntity", at = @At("TAIL"), remap = false)
    private void dcpAddon$trackCraftingCapacity(CraftingBlockEntity blockEntity, CallbackInfo ci) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        // OR-assignment keeps each flag true once set, so a later unrelated block cannot clear it.
        dcpAddon$hasCraftingUnit |= dcpAddon$craftingUnit.equals(blockId);
        dcpAddon$hasParallelUnit |= dcpAddon$parallelUnit.equals(blockId);
        // Recomputed after every added block from the current total and the parallel flag; the
        // exact adjustment is made by DysonCraftingCapacity.
        accelerator = DysonCraftingCapacity.reportAcceleratorTotal(accelerator, dcpAddon$hasParallelUnit);
    }

    @Inject(method = "getAvailableStorage", at = @At("RETURN"), cancellable = true, remap = false)
    private void dcpAddon$reportMaximumCraftingCapacity(CallbackInfoReturnable<Long> cir) {
        // Runs at RETURN, so AE2's computed storage is passed in and replaced by the value
        // DysonCraftingCapacity derives from it and the crafting-unit flag.
        cir.setReturnValue(DysonCraftingCapacity.reportStorage(cir.getReturnValue(), dcpAddon$hasCraftingUnit));
    }

    /**
     * Rescans the members instead of using the tracked flags. For example, a cluster holding both
     * units, with batch mode on, active, not destroyed and on a grid, yields the status (true,
     * true, true, true).
     */
    @Override
    public DysonCraftingCPUStatus dcpAddon$craftingCPUStatus() {
        boolean crafting = false;
        boolean parallel = false;
        for (Object entity : blockEntities) {
            // The list is untyped here, so entries that are not block entities are skipped.
            if (entity instanceof BlockEntity blockEntity) {
                ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
                crafting |= dcpAddon$craftingUnit.equals(blockId);
                parallel |= dcpAddon$parallelUnit.equals(blockId);
            }
            // Stops scanning once both unit kinds have been seen, because further blocks cannot
            // change the result.
            if (crafting && parallel) {
                break;
            }
        }

        // The cast through Object lets the mixin treat itself as the cluster it is applied to.
        CraftingCPUCluster cluster = (CraftingCPUCluster) (Object) this;
        boolean enabled = dcpAddon$isBatchEnabled();
        // Availability needs every condition, but the crafting and parallel flags are still
        // reported when it is false.
        boolean available = enabled
                && crafting
                && parallel
                && !cluster.isDestroyed()
                && cluster.isActive()
                && cluster.getGrid() != null;
        return new DysonCraftingCPUStatus(crafting, parallel, enabled, available);
    }

    @Unique
    private static boolean dcpAddon$isBatchEnabled() {
        // If reading the config value throws IllegalStateException, batch mode is treated as
        // enabled.
        try {
            return DCPConfig.AE_NETWORK_ENABLED.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    @Inject(method = "getName", at = @At("RETURN"), cancellable = true, remap = false)
    private void dcpAddon$appendSymbolicCapability(CallbackInfoReturnable<Component> cir) {
        DysonCraftingCPUStatus status = dcpAddon$craftingCPUStatus();
        // Names of clusters with neither unit are left exactly as AE2 returned them.
        if (!status.crafting() && !status.parallel()) {
            return;
        }

        Component name = cir.getReturnValue();
        // A null name is replaced by a translated default so that the symbol still follows some
        // text.
        if (name == null) {
            name = Component.translatable("gui.dysoncubeproject_addon.dyson_cpu");
        }
        // Wrapping in an empty component makes the name and the symbol siblings, so the returned
        // name component is appended rather than changed.
        cir.setReturnValue(Component.empty().append(name).append(DysonAlephSymbol.bracketed()));
    }
}
