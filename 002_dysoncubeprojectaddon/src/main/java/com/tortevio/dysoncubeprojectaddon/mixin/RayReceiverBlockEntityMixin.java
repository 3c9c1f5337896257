/*
 * Replaces the ray receiver's server tick with addon logic. Each tick, a lazily created
 * RayReceiverEnergy collects energy for the receiver's Dyson sphere and pushes it on. The block's
 * own storage component is then set to the same amount, and the receiver pitch moves one degree
 * toward a target. The bridge methods hand out that same energy object or its flux and forge
 * views, so every caller sees one buffer, saved in the block entity's persistent data under a
 * fixed tag.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import com.tortevio.dysoncubeprojectaddon.bridge.OriginalRayReceiverBridge;
import com.tortevio.dysoncubeprojectaddon.util.RayReceiverEnergy;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

import org.mob.dysoncubeproject.block.entity.RayReceiverBlockEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

@Mixin(value = RayReceiverBlockEntity.class, remap = false)
public abstract class RayReceiverBlockEntityMixin implements OriginalRayReceiverBridge {
    
    @Shadow private float currentPitch;
    
    @Unique private static final String DCP_ENERGY_TAG = "dcpAddonRayEnergy";
    @Unique private RayReceiverEnergy dcpAddon$energy;
    /**
     * Creates the energy object on first use and loads saved contents from persistent data; on
     * each change, the callback writes the buffer back under the same tag and calls m_6596_ on the
     * receiver.
     */
    @Unique
    private RayReceiverEnergy dcpAddon$energy() {
        if (dcpAddon$energy == null) {
            RayReceiverBlockEntity receiver = (RayReceiverBlockEntity) (Object) this;
            dcpAddon$energy = new RayReceiverEnergy(() -> {
                dcpAddon$energy.buffer().save(receiver.getPersistentData(), DCP_ENERGY_TAG);
                receiver.m_6596_();
            });
            dcpAddon$energy.buffer().load(receiver.getPersistentData(), DCP_ENERGY_TAG);
        }
        return dcpAddon$energy;
    }
    
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private void dcpAddon$serverTick(
            Level level, BlockPos pos, BlockState state,
            RayReceiverBlockEntity entity, CallbackInfo callback) {
        RayReceiverEnergy energy = dcpAddon$energy();
        energy.collectAndPush(level, pos, entity.getDysonSphereId());
        // Copies the addon buffer's stored amount into the original storage component, because the
        // original tick body never runs.
        entity.getEnergyStorageComponent().setEnergyStored(energy.forge.getEnergyStored());
        
        float targetPitch = level.m_46942_(1.0f) * 360.0f;
        // Target angles from 90 to 270 inclusive are clamped to 270.
        if (targetPitch >= 90.0f && targetPitch <= 270.0f) {
            targetPitch = 270.0f;
        }
        // Moves at most one degree per tick: a current pitch of 100 with target 270 gives min(101,
        // 270) = 101, while 275 with target 270 gives max(274, 270) = 274.
        if (currentPitch % 360.0f <= targetPitch) {
            currentPitch = Math.min((currentPitch + 1.0f) % 360.0f, targetPitch);
        } else {
            currentPitch = Math.max(currentPitch - 1.0f, targetPitch);
        }
        entity.syncObject(currentPitch);
        // Cancelling at HEAD means the original serverTick body never runs.
        callback.cancel();
    }
    
    @Override
    public IBigNumberEnergyStorage dcpAddon$getBigEnergyStorage() {
        return dcpAddon$energy();
    }
    
    @Override
    public IFNEnergyStorage dcpAddon$getFluxEnergyStorage() {
        return dcpAddon$energy().flux;
    }
    
    @Override
    public IEnergyStorage dcpAddon$getForgeEnergyStorage() {
        return dcpAddon$energy().forge;
    }
}
