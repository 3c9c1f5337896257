/*
 * Client-only hook on AE2's GuiBridge. When the pattern-terminal GUI is built for a
 * DysonPatternEncodingTerminal, it returns a ClientDysonPatternEncodingGui in place of AE2's
 * screen. Every other bridge entry and target keeps AE2's result.
 */
package com.tortevio.dysoncubeprojectaddon.mixin;

import appeng.core.sync.GuiBridge;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.ClientDysonPatternEncodingGui;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingTerminal;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GuiBridge.class, remap = false)
public abstract class ClientDysonPatternEncodingMixin {

    @Inject(method = "ConstructGui", at = @At("HEAD"), cancellable = true, require = 1)
    private void dysonAddon$ConstructGui(
            InventoryPlayer inventory,
            ForgeDirection side,
            Object target,
            CallbackInfoReturnable<Object> cir) {
        // The mixin merges into GuiBridge, so this is the bridge entry itself. Setting the return
        // value at HEAD skips the original method.
        if ((Object) this == GuiBridge.GUI_PATTERN_TERMINAL
                && target instanceof DysonPatternEncodingTerminal terminal) {
            cir.setReturnValue(new ClientDysonPatternEncodingGui(inventory, terminal));
        }
    }
}
