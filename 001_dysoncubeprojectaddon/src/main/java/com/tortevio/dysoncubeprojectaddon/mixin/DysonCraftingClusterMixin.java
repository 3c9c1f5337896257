/*
 * Extends AE2's crafting CPU cluster for Dyson storage and parallel units. A cluster that the
 * calculator marks as capped sums no tile bytes, keeps availableStorage at Long.MAX_VALUE and
 * reports no standalone links. It admits jobs only against the free bytes of a lazily created
 * DysonCpuSessions, which is also saved, loaded and closed with the cluster. A
 * DysonParallelUnitTile makes the cluster report maximal co-processors and accelerators. The
 * DysonCpuSessions dispatch budget then sets each pass's operation allowance and records what was
 * spent per tick.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.util.WorldCoord;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.crafting.TileCraftingTile;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCpuDispatchBudget;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCpuSessions;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCapacity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonParallelUnitTile;

import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingCPUCluster.class, remap = false)
public abstract class DysonCraftingClusterMixin implements DysonCraftingCapacity.Cluster, DysonCpuSessions.Host {

    @Shadow @Final protected WorldCoord min;
    @Shadow @Final protected WorldCoord max;
    @Shadow protected long availableStorage;
    @Shadow protected int accelerator;
    @Shadow protected int remainingOperations;
    @Shadow protected boolean isComplete;
    @Shadow protected long usedStorage;

    @Shadow public abstract int getCoProcessors();
    @Shadow protected abstract TileCraftingTile getCore();
    @Shadow public abstract boolean isDestroyed();
    @Shadow public abstract boolean isActive();

    /**
     * Set only by dysonAddon$setStorageCapacity and never cleared here; it gates sessions,
     * admission and NBT loading.
     */
    @Unique private boolean dysonAddon$cappedStorage;
    /**
     * OR-ed in on each addTile, so one parallel unit anywhere in the structure sets it.
     */
    @Unique private boolean dysonAddon$hasParallelUnit;
    // Budget handed out for the current crafting pass; -1 when no Dyson budget applies.
    @Unique private int dysonAddon$dispatchStart = -1;
    /**
     * Null until dysonAddon$sessions is first called; while null, getAvailableStorage and
     * writeToNBT keep AE2's behaviour.
     */
    @Unique private DysonCpuSessions dysonAddon$orders;

    @Override
    public long dysonAddon$physicalCapacity() {
        return this.availableStorage;
    }

    /**
     * Null for uncapped or destroyed clusters; otherwise built once from this cluster, its core
     * tile and its bounds, then reused.
     */
    @Override
    public DysonCpuSessions dysonAddon$sessions() {
        if (!this.dysonAddon$cappedStorage || this.isDestroyed()) {
            return null;
        }
        if (this.dysonAddon$orders == null) {
            this.dysonAddon$orders = new DysonCpuSessions(
                    (CraftingCPUCluster) (Object) this, this.getCore(), this.min, this.max);
        }
        return this.dysonAddon$orders;
    }

    @Override
    public void dysonAddon$setStorageCapacity() {
        dysonAddon$cappedStorage = true;
        availableStorage = Long.MAX_VALUE;
    }

    /**
     * A capped cluster takes 0 bytes from each tile, so the Long.MAX_VALUE set before addTile
     * never grows past the long range.
     */
    @Redirect(
            method = "addTile",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/tile/crafting/TileCraftingTile;getStorageBytes()J"),
            require = 1)
    private long dysonAddon$storageContribution(TileCraftingTile tile) {
        return dysonAddon$cappedStorage ? 0 : tile.getStorageBytes();
    }

    @Inject(method = "addTile", at = @At("RETURN"), require = 1)
    private void dysonAddon$trackParallelUnit(TileCraftingTile tile, CallbackInfo callback) {
        dysonAddon$hasParallelUnit |= tile instanceof DysonParallelUnitTile;
    }

    /**
     * This Integer.MAX_VALUE is also what the budget hook below passes as the co-processor count.
     */
    @Inject(method = "getCoProcessors", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$reportParallelCapacity(CallbackInfoReturnable<Integer> callback) {
        if (dysonAddon$hasParallelUnit) {
            callback.setReturnValue(Integer.MAX_VALUE);
        }
    }

    /**
     * If AE2 adds 1 to this read, MAX_VALUE - 1 still fits: 2147483646 + 1 = 2147483647, whereas
     * MAX_VALUE + 1 would wrap to a negative int.
     */
    @Redirect(
            method = "updateCraftingLogic",
            at = @At(
                    value = "FIELD",
                    target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;accelerator:I"),
            require = 1)
    private int dysonAddon$dispatchParallelCapacity(CraftingCPUCluster cluster) {
        return dysonAddon$hasParallelUnit ? Integer.MAX_VALUE - 1 : this.accelerator;
    }

    /**
     * Without a Dyson budget, AE2's value is stored unchanged. Otherwise the budget's remaining
     * allowance for this tick, given getCoProcessors(), replaces it and is kept in
     * dysonAddon$dispatchStart for the return hook.
     */
    @Redirect(
            method = "updateCraftingLogic",
            at = @At(
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                    value = "FIELD",
                    target = "Lappeng/me/cluster/implementations/CraftingCPUCluster;remainingOperations:I"),
            require = 1)
    private void dysonAddon$assignDispatchBudget(CraftingCPUCluster cluster, int nativeBudget) {
        var budget = DysonCpuSessions.dispatchBudget(cluster);
        if (budget == null) {
            this.remainingOperations = nativeBudget;
        } else {
            var world = this.getCore().func_145831_w();
            long currentTick = world.func_82737_E();
            int remaining = budget.remaining(currentTick, this.getCoProcessors());
            this.remainingOperations = remaining;
            this.dysonAddon$dispatchStart = remaining;
        }
    }

    @Inject(method = "updateCraftingLogic", at = @At("RETURN"), require = 1)
    private void dysonAddon$recordDispatch(
            IGrid grid,
            IEnergyGrid energyGrid,
            CraftingGridCache craftingGrid,
            CallbackInfo callback) {
        if (this.dysonAddon$dispatchStart < 0) {
            return;
        }
        // Operations used this pass are the start minus what is left; for example 8 - 3 = 5 is
        // recorded against the current tick. Zero use records nothing, and the -1 reset keeps
        // later passes without a budget from recording.
        int consumed = this.dysonAddon$dispatchStart - this.remainingOperations;
        this.dysonAddon$dispatchStart = -1;
        var budget = DysonCpuSessions.dispatchBudget((CraftingCPUCluster) (Object) this);
        if (budget != null && consumed > 0) {
            var world = this.getCore().func_145831_w();
            budget.record(world.func_82737_E(), consumed);
        }
    }

    /**
     * Capped clusters answer false for every link; others keep AE2's answer.
     */
    @Inject(method = "isCraftingLinkStandalone", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$disableNativeOrderMerging(CallbackInfoReturnable<Boolean> callback) {
        if (this.dysonAddon$cappedStorage) {
            callback.setReturnValue(false);
        }
    }

    /**
     * Reports the shared free bytes plus this cluster's own usedStorage; for example 1,000 free
     * and 200 used gives 1,200.
     */
    @Inject(method = "getAvailableStorage", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$reportSharedSpace(CallbackInfoReturnable<Long> callback) {
        if (this.dysonAddon$orders != null) {
            callback.setReturnValue(this.dysonAddon$orders.freeBytes() + this.usedStorage);
        }
    }

    @Inject(method = "submitJob", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$checkOrderAdmission(
            IGrid grid,
            ICraftingJob job,
            BaseActionSource actionSource,
            ICraftingRequester requester,
            CallbackInfoReturnable<ICraftingLink> callback) {
        if (!this.dysonAddon$cappedStorage) {
            return;
        }
        // Null rejects the job before AE2 runs: destroyed, inactive or incomplete clusters,
        // simulations, negative byte totals and jobs above the free bytes. dysonAddon$sessions()
        // cannot be null at the last check, since the cluster is capped and isDestroyed() already
        // returned false.
        if (this.isDestroyed()
                || !this.isActive()
                || !this.isComplete
                || job.isSimulation()
                || job.getByteTotal() < 0
                || job.getByteTotal() > this.dysonAddon$sessions().freeBytes()) {
            callback.setReturnValue(null);
        }
    }

    @Inject(method = "writeToNBT", at = @At("RETURN"), require = 1)
    private void dysonAddon$writeOrders(NBTTagCompound data, CallbackInfo callback) {
        if (this.dysonAddon$orders != null) {
            this.dysonAddon$orders.write(data);
        }
    }

    /**
     * dysonAddon$sessions() creates the sessions if needed, so saved sessions load only when the
     * capped flag is already set as readFromNBT returns.
     */
    @Inject(method = "readFromNBT", at = @At("RETURN"), require = 1)
    private void dysonAddon$readOrders(NBTTagCompound data, CallbackInfo callback) {
        if (this.dysonAddon$cappedStorage
                && data.func_150297_b("DysonCraftingSessions", 9)) {
            this.dysonAddon$sessions().read(data);
        }
    }

    /**
     * Runs at HEAD, so the sessions close before AE2's own destroy body runs.
     */
    @Inject(method = "destroy", at = @At("HEAD"), require = 1)
    private void dysonAddon$destroyOrders(CallbackInfo callback) {
        if (this.dysonAddon$orders != null) {
            this.dysonAddon$orders.close();
        }
    }
}
