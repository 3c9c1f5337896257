/*
 * Counterpart of the client GUI mixin. When AE2 builds the pattern-terminal container for a
 * DysonPatternEncodingTerminal, a DysonPatternEncodingContainer is returned in its place. Every
 * other bridge entry or target keeps AE2's container.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.core.sync.GuiBridge;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingContainer;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingTerminal;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GuiBridge.class, remap = false)
public abstract class DysonPatternEncodingMenuMixin {

    @Inject(method = "ConstructContainer", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$ConstructContainer(
            InventoryPlayer inventory,
            ForgeDirection side,
            Object target,
            CallbackInfoReturnable<Object> cir) {
        // Both conditions must hold. Setting the return value at HEAD cancels AE2's construction
        // for this terminal only.
        if ((Object) this == GuiBridge.GUI_PATTERN_TERMINAL
                && target instanceof DysonPatternEncodingTerminal terminal) {
            cir.setReturnValue(new DysonPatternEncodingContainer(inventory, terminal));
        }
    }
}
