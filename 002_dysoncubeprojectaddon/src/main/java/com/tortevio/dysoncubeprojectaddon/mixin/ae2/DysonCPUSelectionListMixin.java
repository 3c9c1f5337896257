package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.client.gui.widgets.InfoBar;
import appeng.menu.me.crafting.CraftingStatusMenu;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCpuListFlags;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCPUDisplay;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCraftingCPUStatus;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * AE2's CPU list on the client: each CPU's Dyson units come from the flags the status menu synced
 * (DysonCraftingStatusMenuMixin), so a CPU with a Dyson crafting unit shows its storage, and one
 * with a parallel unit its co-processors, as the aleph symbol, in its row and its tooltip.
 */
@Pseudo
@Mixin(targets = "appeng.client.gui.me.crafting.CPUSelectionList", remap = false)
public abstract class DysonCPUSelectionListMixin {
    @Shadow @Final private CraftingStatusMenu menu;

    /** The first metric of a CPU row is its storage. */
    @WrapOperation(method = "drawBackgroundLayer", at = @At(value = "INVOKE",
            target = "Lappeng/client/gui/widgets/InfoBar;add(Ljava/lang/String;IFII)V", ordinal = 0))
    private void dcpAddon$storageMetric(InfoBar bar, String text, int color, float scale, int x, int y,
            Operation<Void> original, @Local CraftingStatusMenu.CraftingCpuListEntry cpu) {
        DysonCraftingCPUStatus status = dcpAddon$status(cpu);
        DysonCraftingCPUDisplay.withSymbolicMetric((DysonCraftingCPUDisplay.MetricTarget) bar, status.crafting(),
                () -> original.call(bar, DysonCraftingCPUDisplay.storageText(status, text), color, scale, x, y));
    }

    /** The second metric of a CPU row is its co-processor count. */
    @WrapOperation(method = "drawBackgroundLayer", at = @At(value = "INVOKE",
            target = "Lappeng/client/gui/widgets/InfoBar;add(Ljava/lang/String;IFII)V", ordinal = 1))
    private void dcpAddon$parallelMetric(InfoBar bar, String text, int color, float scale, int x, int y,
            Operation<Void> original, @Local CraftingStatusMenu.CraftingCpuListEntry cpu) {
        DysonCraftingCPUStatus status = dcpAddon$status(cpu);
        DysonCraftingCPUDisplay.withSymbolicMetric((DysonCraftingCPUDisplay.MetricTarget) bar, status.parallel(),
                () -> original.call(bar, DysonCraftingCPUDisplay.parallelismText(status, text), color, scale, x, y));
    }

    /** The hovered CPU's tooltip; no CPU under the mouse leaves it as it is. */
    @ModifyReturnValue(method = "getTooltip", at = @At("RETURN"))
    private List<Component> dcpAddon$symbolizeTooltip(List<Component> lines,
            @Local CraftingStatusMenu.CraftingCpuListEntry cpu) {
        return cpu == null ? lines
                : DysonCraftingCPUDisplay.symbolizeTooltip(dcpAddon$status(cpu), cpu.storage(), cpu.coProcessors(), lines);
    }

    /**
     * The CPU's units from the synced flags. Batching is enabled by the config and, as the server
     * reports it, available on a listed (active) CPU holding both units.
     */
    @Unique
    private DysonCraftingCPUStatus dcpAddon$status(CraftingStatusMenu.CraftingCpuListEntry cpu) {
        int flags = ((DysonCpuListFlags.View) menu).dcpAddon$getCpuFlags(cpu.serial());
        boolean crafting = (flags & DysonCpuListFlags.CRAFTING) != 0;
        boolean parallel = (flags & DysonCpuListFlags.PARALLEL) != 0;
        boolean enabled = DCPConfig.AE_NETWORK_ENABLED.get();
        return new DysonCraftingCPUStatus(crafting, parallel, enabled, enabled && crafting && parallel);
    }
}
