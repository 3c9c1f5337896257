/*
 * Gives callers an AE2 slot's owning menu, reached through its getMenu invoker, and the inventory
 * index stored in its private invSlot field.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.menu.AEBaseMenu;
import appeng.menu.slot.AppEngSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(value = AppEngSlot.class, remap = false)
public interface AppEngSlotAccessor {
    @Invoker("getMenu")
    AEBaseMenu dcpAddon$getMenu();

    @Accessor("invSlot")
    int dcpAddon$getInventorySlot();
}
