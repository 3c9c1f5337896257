/*
 * Turns the terminal's crafting grid into a Dyson pattern on the server. A client click is
 * forwarded as the "encode" action. On the server the player, open menu, reach, grid access and
 * block permission are checked, and the encoding mode must be CRAFTING. The nine inputs must each
 * be exactly one item. They are matched to a crafting recipe, and DysonWorkbenchPatterns.encode
 * turns the match into a tag. That tag is written into the output slot, consuming a blank pattern
 * only when the slot was empty. Every refusal is reported to the player by a translation key.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.util.DimensionalBlockPos;
import appeng.core.definitions.AEItems;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.EncodingMode;
import appeng.parts.encoding.PatternEncodingLogic;
import appeng.util.ConfigInventory;
import appeng.util.Platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

/** AE2 encoding terminal menu that encodes crafting grids into Dyson patterns. */
public final class DysonPatternEncodingMenu extends PatternEncodingTermMenu {
    private final DysonPatternEncodingTerminalPart terminal;

    public DysonPatternEncodingMenu(MenuType<?> type, int id, Inventory playerInventory,
            DysonPatternEncodingTerminalPart host) {
        super(type, id, playerInventory, host, true);
        terminal = host;
    }

    @Override
    public void encode() {
        // On the client nothing is encoded; the action is sent to the server, which runs this same
        // method.
        if (isClientSide()) {
            sendClientAction("encode");
            return;
        }
        // Server-side guard: it silently ignores requests where this is not the player's current
        // menu, the menu or grid is no longer usable, the terminal has no block entity, or the
        // player lacks permission there.
        if (!(getPlayer() instanceof ServerPlayer player) || player.f_36096_ != this
                || !isValidMenu() || !m_6875_(player) || !canInteractWithGrid()
                || terminal.getBlockEntity() == null
                || !Platform.hasPermissions(
                        new DimensionalBlockPos(terminal.getBlockEntity()), player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        PatternEncodingLogic logic = terminal.getLogic();
        if (logic.getMode() != EncodingMode.CRAFTING) {
            report(player, "invalid_recipe");
            return;
        }
        // Nine entries form the 3x3 crafting grid; empty config slots become empty stacks.
        ItemStack[] slots = new ItemStack[9];
        ConfigInventory inputs = logic.getEncodedInputInv();
        for (int slot = 0; slot < slots.length; slot++) {
            GenericStack entry = inputs.getStack(slot);
            if (entry == null) {
                slots[slot] = ItemStack.f_41583_;
            } else if (entry.amount() != 1L || !(entry.what() instanceof AEItemKey key)) {
                report(player, "invalid_recipe");
                return;
            } else {
                slots[slot] = key.toStack();
            }
        }
        // No matching recipe leaves recipe null; encode then decides, and a null proof is reported
        // as invalid.
        CraftingRecipe recipe = level.m_7465_().m_44015_(
                RecipeType.f_44107_, DysonWorkbenchPatterns.craftingGrid(slots), level)
                .orElse(null);
        CompoundTag proof = DysonWorkbenchPatterns.encode(
                recipe, slots, level.m_9598_(), level);
        if (proof == null) {
            report(player, "invalid_recipe");
            return;
        }
        InternalInventory output = logic.getEncodedPatternInv();
        ItemStack previous = output.getStackInSlot(0);
        // An output slot holding anything other than a Dyson pattern blocks encoding instead of
        // being overwritten.
        if (!previous.m_41619_()
                && !previous.m_150930_(AE2Integration.DYSON_PATTERN.get())) {
            report(player, "encoding_blocked");
            return;
        }
        // Re-encoding over an existing Dyson pattern reuses it; a blank pattern is consumed only
        // when the output slot is empty.
        if (previous.m_41619_()) {
            InternalInventory blank = logic.getBlankPatternInv();
            // The blank is really extracted here, before the pattern is written, so a missing
            // blank or failed extraction stops encoding with nothing changed.
            if (!blank.getStackInSlot(0).m_150930_(AEItems.BLANK_PATTERN.m_5456_())
                    || blank.extractItem(0, 1, false).m_41619_()) {
                report(player, "encoding_blocked");
                return;
            }
        }
        ItemStack pattern = new ItemStack(AE2Integration.DYSON_PATTERN.get());
        pattern.m_41751_(proof);
        output.setItemDirect(0, pattern);
        // Persists the part and pushes the changed slots to the client.
        terminal.markForSave();
        m_38946_();
    }

    /**
     * Prefixes the key, so "invalid_recipe" becomes
     * gui.dysoncubeproject_addon.dyson_pattern.invalid_recipe, and shows it to the player.
     */
    private static void report(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(
                "gui.dysoncubeproject_addon.dyson_pattern." + key), false);
    }
}
