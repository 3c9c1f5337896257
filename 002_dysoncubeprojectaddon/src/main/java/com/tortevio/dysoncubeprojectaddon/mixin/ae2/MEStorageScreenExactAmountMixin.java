/*
 * Client-side hooks that show exact amounts from AE2ExactAmountClientCache in AE2 storage terminal
 * screens. Slot labels are drawn through AE2ExactAmountOverlay. For grid entry tooltips, the
 * amount line is forced on and replaced, and the whole line list passes through
 * AE2ExactAmountTooltip.prepareTooltip on both tooltip render calls. Every lookup goes through
 * dcpAddon$amount, keyed by the menu's containerId and the entry's key. It yields null when the
 * link status is not connected, which leaves AE2's own text in place. Removing the screen clears
 * that container's cache.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.me.common.RepoSlot;
import appeng.menu.me.common.GridInventoryEntry;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.AE2ExactAmountClientCache;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.AE2ExactAmountOverlay;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.client.AE2ExactAmountTooltip;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "appeng.client.gui.me.common.MEStorageScreen", remap = false)
@Pseudo
public abstract class MEStorageScreenExactAmountMixin {
    /**
     * Wraps the size-label call inside renderSlot. The original call still runs whenever the slot
     * has no exact amount.
     */
    @WrapOperation(
            method = "renderSlot",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/client/gui/me/common/StackSizeRenderer;renderSizeLabel(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;FFLjava/lang/String;Z)V"),
            remap = false,
            require = 1)
    private void dcpAddon$renderExactAmount(
            GuiGraphics graphics,
            Font font,
            float slotX,
            float slotY,
            String originalText,
            boolean largeFont,
            Operation<Void> original,
            @Local(argsOnly = true) Slot slot) {
        // Only a RepoSlot with a non-null entry has a grid key to look up. Any other slot gets
        // null and keeps the stock label.
        AE2ExactAmountClientCache.ExactAmount exact =
                slot instanceof RepoSlot repoSlot && repoSlot.getEntry() != null
                        ? dcpAddon$amount(repoSlot.getEntry())
                        : null;
        // A "+" label is kept as is, even when an exact amount is cached.
        if (exact != null && !originalText.equals("+")) {
            AE2ExactAmountOverlay.render(
                    graphics,
                    font,
                    slotX,
                    slotY,
                    exact.compact(),
                    largeFont);
        } else {
            original.call(graphics, font, slotX, slotY, originalText, largeFont);
        }
    }

    /**
     * The amount line is shown if AE2's own test passes or an exact amount is cached, so a cached
     * entry gets the line even when AE2's test says no.
     */
    @ModifyExpressionValue(
            method = "renderGridInventoryEntryTooltip",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/core/localization/Tooltips;shouldShowAmountTooltip(Lappeng/api/stacks/AEKey;J)Z"),
            remap = false,
            require = 1)
    private boolean dcpAddon$showExactTooltip(
            boolean original,
            @Local(argsOnly = true) GridInventoryEntry entry) {
        return original || dcpAddon$amount(entry) != null;
    }

    @ModifyExpressionValue(
            method = "renderGridInventoryEntryTooltip",
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/core/localization/Tooltips;getAmountTooltip(Lappeng/core/localization/ButtonToolTips;Lappeng/api/stacks/AEKey;J)Lnet/minecraft/network/chat/Component;"),
            remap = false,
            require = 1)
    private Component dcpAddon$exactTooltip(
            Component original,
            @Local(argsOnly = true) GridInventoryEntry entry) {
        // The shift state picks which form amountLine builds. With no cached amount, AE2's
        // component is returned untouched.
        AE2ExactAmountClientCache.ExactAmount exact = dcpAddon$amount(entry);
        return exact == null ? original
                : AE2ExactAmountTooltip.amountLine(exact, Screen.hasShiftDown());
    }

    /**
     * Rewrites the item tooltip just before it is drawn. prepareTooltip gets the entry's amount
     * (which may be null), the shift state, the font and the GUI width; all other arguments pass
     * through unchanged.
     */
    @WrapOperation(
            method = "renderGridInventoryEntryTooltip",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;renderTooltip(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;Lnet/minecraft/world/item/ItemStack;II)V"),
            remap = false,
            require = 1)
    private void dcpAddon$wrapItemTooltip(
            GuiGraphics graphics,
            Font font,
            List<Component> tooltip,
            Optional<TooltipComponent> image,
            ItemStack stack,
            int mouseX,
            int mouseY,
            Operation<Void> original,
            @Local(argsOnly = true) GridInventoryEntry entry) {
        original.call(
                graphics,
                font,
                AE2ExactAmountTooltip.prepareTooltip(
                        tooltip,
                        dcpAddon$amount(entry),
                        Screen.hasShiftDown(),
                        font,
                        graphics.guiWidth()),
                image,
                stack,
                mouseX,
                mouseY);
    }

    /**
     * Applies the same rewrite to the component-only tooltip call, which has no item stack or
     * image argument.
     */
    @WrapOperation(
            method = "renderGridInventoryEntryTooltip",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;renderComponentTooltip(Lnet/minecraft/client/gui/Font;Ljava/util/List;II)V"),
            remap = false,
            require = 1)
    private void dcpAddon$wrapFluidTooltip(
            GuiGraphics graphics,
            Font font,
            List<Component> tooltip,
            int mouseX,
            int mouseY,
            Operation<Void> original,
            @Local(argsOnly = true) GridInventoryEntry entry) {
        original.call(
                graphics,
                font,
                AE2ExactAmountTooltip.prepareTooltip(
                        tooltip,
                        dcpAddon$amount(entry),
                        Screen.hasShiftDown(),
                        font,
                        graphics.guiWidth()),
                mouseX,
                mouseY);
    }

    /**
     * Drops the cached amounts for this menu's containerId when the screen is removed.
     */
    @Inject(method = "removed", at = @At("HEAD"), remap = false, require = 1)
    private void dcpAddon$clearAmounts(CallbackInfo callback) {
        MEStorageScreen<?> screen = (MEStorageScreen<?>) (Object) this;
        AE2ExactAmountClientCache.clear(screen.getMenu().containerId);
    }

    /**
     * Shared lookup used by every hook above. A disconnected terminal gets null, so no cached
     * value is drawn while the link is down.
     */
    @Unique
    private AE2ExactAmountClientCache.ExactAmount dcpAddon$amount(GridInventoryEntry entry) {
        MEStorageScreen<?> screen = (MEStorageScreen<?>) (Object) this;
        return screen.getMenu().getLinkStatus().connected()
                ? AE2ExactAmountClientCache.get(
                        screen.getMenu().containerId,
                        entry.getWhat())
                : null;
    }
}
