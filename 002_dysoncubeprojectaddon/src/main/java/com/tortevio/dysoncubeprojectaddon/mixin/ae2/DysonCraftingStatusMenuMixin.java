/*
 * Adds per-CPU Dyson flags to the crafting status menu and syncs them to the client. After
 * createCpuList returns, the flags are rebuilt for the CPUs in lastCpuSet, keyed by the serial
 * already assigned in cpuSerialMap. In broadcastChanges they are reset to EMPTY right after the
 * second write to cpuList, and dcpAddon$getCpuFlags reads them by serial.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.menu.guisync.GuiSync;
import appeng.menu.me.crafting.CraftingStatusMenu;

import com.google.common.collect.ImmutableSet;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonCpuListFlags;

import java.util.HashMap;
import java.util.WeakHashMap;

import org.objectweb.asm.Opcodes;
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
@Mixin(targets = "appeng.menu.me.crafting.CraftingStatusMenu", remap = false)
public abstract class DysonCraftingStatusMenuMixin implements DysonCpuListFlags.View {
    @Shadow @Final private WeakHashMap<ICraftingCPU, Integer> cpuSerialMap;
    @Shadow private ImmutableSet<ICraftingCPU> lastCpuSet;
    /**
     * The GuiSync index 32000 marks this field for menu sync.
     */
    @Unique @GuiSync(32000) public DysonCpuListFlags dcpAddon$cpuFlags = DysonCpuListFlags.EMPTY;
    @Inject(method = "createCpuList", at = @At("RETURN"))
    private void dcpAddon$updateCpuFlags(CallbackInfoReturnable<CraftingStatusMenu.CraftingCpuList> callback) {
        // A CPU missing from cpuSerialMap, or with zero units, is left out of the map.
        HashMap<Integer, Integer> flags = new HashMap<>();
        for (ICraftingCPU cpu : this.lastCpuSet) {
            Integer serial = this.cpuSerialMap.get(cpu);
            int units = DysonCpuListFlags.forCpu(cpu);
            if (serial != null && units != 0) flags.put(serial, units);
        }
        this.dcpAddon$cpuFlags = new DysonCpuListFlags(flags);
    }
    /**
     * Listing both method names lets the injection apply under either name; ordinal 1 with shift
     * AFTER places it right after the second assignment to cpuList.
     */
    @Inject(method = {"broadcastChanges", "m_38946_"}, at = @At(value = "FIELD",
            target = "Lappeng/menu/me/crafting/CraftingStatusMenu;cpuList:Lappeng/menu/me/crafting/CraftingStatusMenu$CraftingCpuList;",
            opcode = Opcodes.PUTFIELD, ordinal = 1, shift = At.Shift.AFTER))
    private void dcpAddon$clearCpuFlags(CallbackInfo callback) {
        this.dcpAddon$cpuFlags = DysonCpuListFlags.EMPTY;
    }
    @Override
    public int dcpAddon$getCpuFlags(int serial) {
        // A null field reads as 0 for every serial.
        return this.dcpAddon$cpuFlags == null ? 0 : this.dcpAddon$cpuFlags.get(serial);
    }
}
