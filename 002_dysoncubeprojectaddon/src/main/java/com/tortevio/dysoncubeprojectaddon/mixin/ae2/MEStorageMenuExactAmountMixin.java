/*
 * Adds exact-amount syncing to AE2 storage menus at the end of broadcastChanges. Every tenth
 * player tick, the menu and the last signature go to AE2ExactAmountSync.synchronize, and the
 * returned signature is stored for the next call. Menus that are DysonAETerminalMenu are skipped.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.menu.me.common.MEStorageMenu;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2ExactAmountSync;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "appeng.menu.me.common.MEStorageMenu", remap = false)
@Pseudo
public abstract class MEStorageMenuExactAmountMixin {
    /**
     * Null before the first sync. It holds the previous signature for this menu instance.
     */
    @Unique
    private String dcpAddon$exactAmountSignature;

    @Inject(method = "broadcastChanges", at = @At("TAIL"), remap = false, require = 1)
    private void dcpAddon$synchronizeAmounts(CallbackInfo callback) {
        MEStorageMenu menu = (MEStorageMenu) (Object) this;
        if (menu instanceof DysonAETerminalMenu) {
            return;
        }
        // tickCount % 10 lets the sync run only on ticks 0, 10, 20 and so on.
        if (menu.getPlayer().tickCount % 10 != 0) {
            return;
        }
        dcpAddon$exactAmountSignature =
                AE2ExactAmountSync.synchronize(menu, dcpAddon$exactAmountSignature);
    }
}
