/*
 * Adds a per-widget symbolic flag to AE2's client info bar and rewrites the text of each metric
 * added through add(String,int,float,int,int). The flag is set and read through the MetricTarget
 * interface. The text widget's component is passed to DysonCraftingCPUDisplay.metricComponent
 * along with this bar, so that helper can consult the flag while building the text.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCPUDisplay;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "appeng.client.gui.widgets.InfoBar", remap = false)
public abstract class DysonCPUInfoBarMetricMixin implements DysonCraftingCPUDisplay.MetricTarget {
    @Unique
    private boolean dcpAddon$symbolicMetric;

    @Override
    public boolean dcpAddon$setSymbolicMetric(boolean symbolic) {
        // Returns the old value, so a caller can set the flag around a call and then restore it.
        boolean previous = dcpAddon$symbolicMetric;
        dcpAddon$symbolicMetric = symbolic;
        return previous;
    }

    @Override
    public boolean dcpAddon$isSymbolicMetric() {
        return dcpAddon$symbolicMetric;
    }

    @ModifyArg(
            method = "add(Ljava/lang/String;IFII)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/client/gui/widgets/InfoBar$TextWidget;<init>(Lnet/minecraft/network/chat/Component;IFII)V"
            ),
            index = 0,
            remap = false
    )
    private Component dcpAddon$addAlephFontToMetric(Component metric) {
        // Passing this bar lets the display helper read its current symbolic flag for each metric.
        return DysonCraftingCPUDisplay.metricComponent(metric, this);
    }
}
