/*
 * Replaces the result of AE2's RestrictedInputSlot.mayPlace for dedicated pattern stacks, after
 * the original method has run. Such a stack is accepted only when the slot belongs to a Dyson
 * provider's pattern inventory or to a Dyson encoding logic's encoded-pattern inventory, and all
 * of the listed slot conditions hold. Any other slot refuses the stack. Non-dedicated stacks keep
 * AE2's answer.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.GenericStack;
import appeng.menu.AEBaseMenu;
import appeng.menu.slot.RestrictedInputSlot;
import appeng.util.inv.AppEngInternalInventory;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternCodec;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingLogic;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternProviderLogic;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RestrictedInputSlot.class, remap = false)
@Pseudo
public abstract class DysonPatternSlotMixin {
    /**
     * Shadowed edit flag of the slot. The replacement check below requires it to be true.
     */
    @Shadow
    private boolean allowEdit;

    /**
     * Slot kind. It decides which owner test below applies.
     */
    @Shadow(remap = false)
    @Final
    private RestrictedInputSlot.PlacableItemType which;

    @Inject(method = "mayPlace", at = @At("RETURN"), cancellable = true, require = 1)
    private void dcpAddon$acceptDedicatedPattern(ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
        if (!DysonPatternCodec.isDedicated(stack)) {
            return;
        }
        RestrictedInputSlot slot = (RestrictedInputSlot) (Object) this;
        InternalInventory inventory = slot.getInventory();
        AEBaseMenu menu = ((AppEngSlotAccessor) slot).dcpAddon$getMenu();
        // Because && binds tighter than ||, each slot kind is checked as its own group. A
        // PROVIDER_PATTERN slot must sit on a DysonPatternProviderLogic's pattern inventory, and
        // an ENCODED_PATTERN slot must sit on a DysonPatternEncodingLogic's encoded-pattern
        // inventory.
        boolean owner = inventory instanceof AppEngInternalInventory internal
                && (which == RestrictedInputSlot.PlacableItemType.PROVIDER_PATTERN
                && internal.getHost() instanceof DysonPatternProviderLogic provider
                && provider.getPatternInv() == inventory
                || which == RestrictedInputSlot.PlacableItemType.ENCODED_PATTERN
                && internal.getHost() instanceof DysonPatternEncodingLogic logic
                && logic.getEncodedPatternInv() == inventory);
        // The original return value is ignored, so every condition has to be listed here. Any of
        // the following yields false: a wrapped generic stack already in the slot, a locked,
        // inactive or disabled slot, or a missing menu. When owner is true the inventory is an
        // AppEngInternalInventory, so the final isItemValid call also runs
        // DysonPatternInventoryMixin's check.
        callback.setReturnValue(owner
                && !stack.isEmpty()
                && stack.getItem() != Items.AIR
                && !GenericStack.isWrapped(slot.getItem())
                && allowEdit
                && slot.isActive()
                && slot.isSlotEnabled()
                && menu != null
                && menu.isValidForSlot(slot, stack)
                && inventory.isItemValid(((AppEngSlotAccessor) slot).dcpAddon$getInventorySlot(), stack));
    }
}
