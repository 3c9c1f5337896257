/*
 * Swaps the text label of a CPU info bar entry for the styled component from DysonAlephSymbol when
 * the label's string is the aleph marker key.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAlephSymbol;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "appeng.client.gui.widgets.InfoBar", remap = false)
public abstract class DysonCPUInfoBarMixin {
    
    @ModifyArg(method = "add(Ljava/lang/String;IF)V",
            at = @At(value = "INVOKE",
                    target = "Lappeng/client/gui/widgets/InfoBar$TextWidget;<init>(Lnet/minecraft/network/chat/Component;IF)V"), index = 0)
    private Component dcpAddon$styleCpuMetric(Component label) {
        // Any other label passes through unchanged.
        return "dysoncubeproject_addon:aleph"
                .equals(label.getString()) ? DysonAlephSymbol.create() : label;
    }
}
