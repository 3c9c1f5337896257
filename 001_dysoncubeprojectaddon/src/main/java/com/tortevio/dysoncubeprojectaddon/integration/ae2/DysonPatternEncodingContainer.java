/*
 * Pattern-terminal container that lets the client ask the server to fill the encoding slots from a
 * recipe. requestFill sends a Fill holding the kind ordinal, nine grid stacks and a result over
 * the client-to-server action registered in the constructor. On the server, fillPattern runs
 * player, network and CRAFT-permission checks and validates through
 * DysonPatternEncodingTerminal.validateRecipeFill. It then rewrites the input and output
 * inventories and switches crafting mode. Finally it marks both sync handlers dirty so clients
 * receive the change.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGridNode;
import appeng.api.storage.StorageName;
import appeng.container.implementations.ContainerPatternTerm;
import appeng.container.sync.ActionHandler;
import appeng.container.sync.SyncCodecs;
import appeng.tile.inventory.IAEStackInventory;
import appeng.util.item.AEItemStack;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentTranslation;

public final class DysonPatternEncodingContainer extends ContainerPatternTerm {

    /**
     * Fill.read always reads this many grid stacks, and requestFill only sends grids of this
     * length.
     */
    private static final int GRID = 9;

    private final DysonPatternEncodingTerminal terminal;
    private final ActionHandler<Fill> fill;

    /**
     * Sent as its ordinal in one byte, so reordering constants changes what received values mean.
     */
    public enum RecipeKind {
        CRAFTING,
        SMELTING,
        BLASTING
    }

    public DysonPatternEncodingContainer(final InventoryPlayer inventoryPlayer,
                                         final DysonPatternEncodingTerminal terminal) {
        super(inventoryPlayer, terminal, true);
        this.terminal = terminal;
        // The codec treats two Fill values as equal only when they are the same object.
        this.fill = this.syncRegistrar()
                .actionC2S("dysonPatternFill",
                        SyncCodecs.of("DysonPatternFill", Fill::write, Fill::read, v -> v,
                                (left, right) -> left == right))
                .onServerAction(this::fillPattern);
    }

    public void requestFill(final RecipeKind kind, final ItemStack[] grid,
                            final ItemStack result) {
        // Wrong-length grids and null results are dropped without notice. The array is cloned, but
        // its stacks are not.
        if (grid.length == GRID && result != null) this.fill.send(new Fill(kind, grid.clone(), result));
    }

    private void fillPattern(final Fill recipe) {
        final EntityPlayer player = this.getInventoryPlayer().field_70458_d;
        final IGridNode node = this.getNetworkNode();
        // Returns without change when field_72995_K is true, when the container is not the
        // player's field_71070_bA, when func_75145_c fails, when the node is missing or inactive,
        // or when CRAFT access is denied.
        if (player.field_70170_p.field_72995_K || player.field_71070_bA != this || !this.func_75145_c(player)
                || node == null || !node.isActive() || !this.hasAccess(SecurityPermissions.CRAFT, true)) return;

        // Only this server-validated output is used later; the client's result is never written to
        // an inventory.
        final ItemStack output = DysonPatternEncodingTerminal.validateRecipeFill(
                recipe.kind, recipe.grid, recipe.result, player.field_70170_p);
        if (output == null) {
            player.func_145747_a(new ChatComponentTranslation("gui.dysoncubeproject_addon.dyson_pattern.invalid_recipe"));
            return;
        }
        final IAEStackInventory inputs = this.terminal.getAEInventoryByName(StorageName.CRAFTING_INPUT);
        final IAEStackInventory outputs = this.terminal.getAEInventoryByName(StorageName.CRAFTING_OUTPUT);
        final boolean crafting = recipe.kind == RecipeKind.CRAFTING;
        // The first nine input slots take the grid, and any further slots are cleared.
        for (int i = 0; i < inputs.getSizeInventory(); i++) {
            inputs.putAEStackInSlot(i, i < GRID ? AEItemStack.create(recipe.grid[i]) : null);
        }
        for (int i = 0; i < outputs.getSizeInventory(); i++) {
            // Crafting leaves every output slot empty. Smelting and blasting put the validated
            // output in slot 0.
            outputs.putAEStackInSlot(i, i == 0 && !crafting ? AEItemStack.create(output) : null);
        }
        this.setCraftingMode(crafting);
        this.inputsSync.markDirty();
        this.outputsSync.markDirty();
        this.func_75142_b();
    }

    /**
     * Wire payload; write and read must handle fields in the same order.
     */
    private static final class Fill {
        final RecipeKind kind;
        final ItemStack[] grid;
        final ItemStack result;

        Fill(final RecipeKind kind, final ItemStack[] grid, final ItemStack result) {
            this.kind = kind;
            this.grid = grid;
            this.result = result;
        }

        /**
         * One byte for kind, then each grid stack, then the result. Grid length is assumed to be
         * nine, as requestFill ensures.
         */
        static void write(final ByteBuf output, final Fill value) {
            output.writeByte(value.kind.ordinal());
            for (final ItemStack item : value.grid) ByteBufUtils.writeItemStack(output, item);
            ByteBufUtils.writeItemStack(output, value.result);
        }

        static Fill read(final ByteBuf input) {
            final int kind = input.readUnsignedByte();
            final ItemStack[] grid = new ItemStack[GRID];
            for (int i = 0; i < grid.length; i++) grid[i] = ByteBufUtils.readItemStack(input);
            final RecipeKind[] values = RecipeKind.values();
            // An out-of-range ordinal gives a null kind instead of an exception; for example, byte
            // 5 with three constants yields null.
            return new Fill(kind < values.length ? values[kind] : null,
                    grid, ByteBufUtils.readItemStack(input));
        }
    }
}
