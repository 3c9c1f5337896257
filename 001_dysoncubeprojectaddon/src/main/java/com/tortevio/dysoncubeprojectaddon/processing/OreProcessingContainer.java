/*
 * Server-client container for the processing hub screen, laying out the hub's input and output
 * slots above the player inventory and handling shift-clicks and the run toggle. It mirrors
 * energy, status, the running flag, progress, duration and four fluid amounts to the client. On
 * the server func_75142_b compares the tile with the last values sent and pushes only changes, and
 * on the client func_75137_b rebuilds the same fields from 16-bit words. Rule requests about the
 * item in a selected input slot are checked here and answered with snapshots, and that selection
 * is re-sent whenever its rule changes.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ICrafting;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

final class OreProcessingContainer extends Container {
    /**
     * Button id that func_75140_a acts on.
     */
    static final int TOGGLE = 0;

    /**
     * Window property ids: energy, progress and duration each take a low and a high id, since each
     * update carries 16 bits, and the four fluids take ids 8 to 11 with one word each.
     */
    private static final int ENERGY_LOW = 0, ENERGY_HIGH = 1, STATUS = 2, RUNNING = 3;
    private static final int PROGRESS_LOW = 4, PROGRESS_HIGH = 5, DURATION_LOW = 6;
    private static final int DURATION_HIGH = 7, FLUID_START = 8;
    /**
     * Slot order is hub inputs, hub outputs, 27 main inventory slots and then 9 hotbar slots;
     * these bounds drive func_82846_b.
     */
    private static final int PLAYER_START = OreProcessingHubTile.INPUT_COUNT
            + OreProcessingHubTile.OUTPUT_COUNT;
    private static final int HOTBAR_START = PLAYER_START + 27;
    private static final int PLAYER_END = HOTBAR_START + 9;

    private final OreProcessingHubTile tile;
    /**
     * On the server these hold the values last sent, and on the client the values received.
     */
    private int energyRf, progress, duration;
    private OreProcessingHubTile.Status status = OreProcessingHubTile.Status.PAUSED;
    private boolean running;
    private final int[] fluids = new int[4];
    /**
     * Taken from the last accepted rule request; watchedSlot stays -1 until one arrives, which
     * keeps the re-send in func_75142_b off.
     */
    private String watchedId;
    private int watchedSlot = -1, watchedToken;
    private OreProcessingSmeltSettings.Rule watchedRule;

    OreProcessingContainer(OreProcessingHubTile tile, InventoryPlayer inventory) {
        this.tile = tile;
        for (int i = 0; i < OreProcessingHubTile.INPUT_COUNT; i++) {
            func_75146_a(new Slot(tile, OreProcessingHubTile.inputSlot(i), 8 + i * 18, 28));
        }
        for (int i = 0; i < OreProcessingHubTile.OUTPUT_COUNT; i++) {
            // Output slots refuse any stack placed by hand.
            func_75146_a(new Slot(tile, OreProcessingHubTile.outputSlot(i), 154 + i * 18, 28) {
                @Override public boolean func_75214_a(ItemStack stack) { return false; }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indexes 9 to 35 here, and the hotbar uses 0 to 8 below.
                func_75146_a(new Slot(inventory, column + row * 9 + 9,
                        39 + column * 18, 134 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            func_75146_a(new Slot(inventory, column, 39 + column * 18, 192));
        }
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return tile.func_70300_a(player); }

    @Override
    public boolean func_75140_a(EntityPlayer player, int button) {
        // Only the server flips running, and only for the toggle id and a player who may use the
        // hub.
        if (button != TOGGLE || player.field_70170_p.field_72995_K || !func_75145_c(player)) {
            return false;
        }
        tile.setRunning(!tile.isRunning());
        return true;
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Hub slots move to the player inventory filling from the end, and player items try the
        // hub inputs first, then swap between main inventory and hotbar. Returning null when
        // nothing moved ends the repeated shift-click.
        if (!func_75145_c(player) || index < 0 || index >= field_75151_b.size()) return null;
        Slot slot = func_75139_a(index);
        if (!slot.func_75216_d()) return null;
        ItemStack stack = slot.func_75211_c();
        ItemStack original = stack.func_77946_l();
        if (index < PLAYER_START) {
            if (!func_75135_a(stack, PLAYER_START, PLAYER_END, true)) return null;
        } else if (!func_75135_a(stack, 0, OreProcessingHubTile.INPUT_COUNT, false)) {
            if (index < HOTBAR_START) {
                if (!func_75135_a(stack, HOTBAR_START, PLAYER_END, false)) return null;
            } else if (!func_75135_a(stack, PLAYER_START, HOTBAR_START, false)) {
                return null;
            }
        }
        if (stack.field_77994_a == original.field_77994_a) return null;
        if (stack.field_77994_a == 0) slot.func_75215_d(null);
        else slot.func_75218_e();
        slot.func_82870_a(player, stack);
        return original;
    }

    @Override
    public void func_75132_a(ICrafting crafting) {
        // A newly added listener gets the full state at once.
        super.func_75132_a(crafting);
        sendState(crafting, tile.energyRf(), tile.status(), tile.isRunning());
        sendProgress(crafting);
    }

    @Override
    public void func_75142_b() {
        super.func_75142_b();
        int currentEnergy = tile.energyRf();
        OreProcessingHubTile.Status currentStatus = tile.status();
        boolean currentRunning = tile.isRunning();
        for (Object object : field_75149_d) {
            ICrafting crafting = (ICrafting) object;
            // The comparisons use caches that are only refreshed after the loop, so every listener
            // receives the same change.
            if (currentEnergy != energyRf || currentStatus != status || currentRunning != running) {
                sendState(crafting, currentEnergy, currentStatus, currentRunning);
            }
            if (progress != tile.progress() || duration != tile.duration()
                    || fluidAmountsChanged()) sendProgress(crafting);
            OreProcessingSmeltSettings.Rule currentRule = tile.rule(watchedId);
            // A snapshot goes out only while the watched slot still holds the same item and its
            // rule differs from the last one seen.
            if (watchedSlot >= 0 && currentRule != watchedRule
                    && crafting instanceof EntityPlayerMP
                    && watchedId.equals(selectedItemId(watchedSlot))) {
                OreProcessingNetwork.sendSnapshot((EntityPlayerMP) crafting,
                        new OreProcessingNetwork.Snapshot(watchedToken, field_75152_c, watchedSlot, watchedId,
                                currentRule, false, false));
            }
        }
        energyRf = currentEnergy;
        status = currentStatus;
        running = currentRunning;
        progress = tile.progress();
        duration = tile.duration();
        // Refresh the caches so the next tick sends only new changes.
        for (int i = 0; i < fluids.length; i++) fluids[i] = serverFluidAmount(i);
        watchedRule = tile.rule(watchedId);
    }

    private void sendState(ICrafting crafting, int energy, OreProcessingHubTile.Status currentStatus,
            boolean active) {
        crafting.func_71112_a(this, ENERGY_LOW, energy & 0xffff);
        // The unsigned shift keeps the high bits of a negative value intact in the upper word.
        crafting.func_71112_a(this, ENERGY_HIGH, energy >>> 16);
        crafting.func_71112_a(this, STATUS, currentStatus.ordinal());
        crafting.func_71112_a(this, RUNNING, active ? 1 : 0);
    }

    private boolean fluidAmountsChanged() {
        for (int i = 0; i < fluids.length; i++) {
            if (fluids[i] != serverFluidAmount(i)) return true;
        }
        return false;
    }

    /**
     * Indices 0 and 1 pass true and indices 2 and 3 pass false, each with tank 0 or 1.
     */
    private int serverFluidAmount(int index) {
        return tile.fluidAmount(index < 2, index % 2);
    }

    private void sendProgress(ICrafting crafting) {
        sendInt(crafting, PROGRESS_LOW, tile.progress());
        sendInt(crafting, DURATION_LOW, tile.duration());
        for (int i = 0; i < fluids.length; i++) {
            crafting.func_71112_a(this, FLUID_START + i, serverFluidAmount(i));
        }
    }

    private void sendInt(ICrafting crafting, int lowId, int value) {
        crafting.func_71112_a(this, lowId, value & 0xffff);
        crafting.func_71112_a(this, lowId + 1, value >>> 16);
    }

    @Override
    public void func_75137_b(int id, int value) {
        // Each word replaces only its own half, so the low and high updates can arrive in either
        // order.
        if (id == ENERGY_LOW) energyRf = (energyRf & 0xffff0000) | (value & 0xffff);
        else if (id == ENERGY_HIGH) energyRf = (energyRf & 0xffff) | ((value & 0xffff) << 16);
        else if (id == STATUS && value >= 0 && value < OreProcessingHubTile.Status.values().length) {
            status = OreProcessingHubTile.Status.values()[value];
        } else if (id == RUNNING) running = value != 0;
        else if (id == PROGRESS_LOW) progress = updateWord(progress, value, false);
        else if (id == PROGRESS_HIGH) progress = updateWord(progress, value, true);
        else if (id == DURATION_LOW) duration = updateWord(duration, value, false);
        else if (id == DURATION_HIGH) duration = updateWord(duration, value, true);
        else if (id >= FLUID_START && id < FLUID_START + fluids.length) {
            // Each fluid arrives as one word, so the client sees only its low 16 bits.
            fluids[id - FLUID_START] = value & 0xffff;
        }
    }

    private static int updateWord(int current, int value, boolean high) {
        return high ? (current & 0x0000ffff) | ((value & 0xffff) << 16)
                : (current & 0xffff0000) | (value & 0xffff);
    }

    /**
     * Null for an index outside the input slots.
     */
    String selectedItemId(int selection) {
        if (selection < 0 || selection >= OreProcessingHubTile.INPUT_COUNT) return null;
        return OreProcessingHubTile.itemId(func_75139_a(selection).func_75211_c());
    }

    void acceptRuleRequest(EntityPlayerMP player, OreProcessingNetwork.Request request) {
        OreProcessingNetwork.Snapshot snapshot = ruleRequest(player, request);
        if (snapshot != null) OreProcessingNetwork.sendSnapshot(player, snapshot);
    }

    void acceptLinkedRequest(EntityPlayerMP player, OreProcessingNetwork.LinkedRequest request) {
        NBTTagCompound snapshot = linkedRequest(player, request);
        if (snapshot != null) {
            OreProcessingNetwork.sendLinkedSnapshot(player,
                    new OreProcessingNetwork.LinkedSnapshot(field_75152_c, snapshot));
        }
    }

    /**
     * Null unless the request is valid, names this window, arrives on the server and the player
     * may use the hub.
     */
    NBTTagCompound linkedRequest(EntityPlayer player, OreProcessingNetwork.LinkedRequest request) {
        if (!request.valid || request.window != field_75152_c
                || player.field_70170_p.field_72995_K || !func_75145_c(player)) return null;
        return tile.linkedRequest(player, request);
    }

    OreProcessingNetwork.Snapshot ruleRequest(EntityPlayer player, OreProcessingNetwork.Request request) {
        // The item id in the request must also still match the selected slot, so a stale request
        // changes nothing.
        if (!request.valid || request.window != field_75152_c || !func_75145_c(player)
                || player.field_70170_p.field_72995_K) return null;
        String currentId = selectedItemId(request.selection);
        if (currentId == null || !currentId.equals(request.itemId)) return null;
        boolean changed;
        // 0 reads, 1 updates and 2 resets the rule of the selected item
        switch (request.action) {
            case OreProcessingNetwork.VIEW:
                changed = true;
                break;
            case OreProcessingNetwork.SET: {
                OreProcessingSmeltSettings.Mode[] modes = OreProcessingSmeltSettings.Mode.values();
                // An out-of-range mode counts as no change, not as a rejected request.
                changed = request.mode >= 0 && request.mode < modes.length
                        && tile.configureRule(currentId, modes[request.mode], request.limit);
                break;
            }
            case OreProcessingNetwork.RESET:
                changed = tile.resetRule(currentId);
                break;
            default:
                return null;
        }
        // Any handled request becomes the one func_75142_b watches.
        watchedSlot = request.selection;
        watchedToken = request.token;
        watchedId = currentId;
        watchedRule = tile.rule(currentId);
        // The last flag is true when SET or RESET changed nothing, and VIEW always counts as
        // changed.
        return new OreProcessingNetwork.Snapshot(watchedToken, field_75152_c, watchedSlot, currentId, watchedRule,
                true, !changed);
    }

    int energyRf() { return energyRf; }
    OreProcessingHubTile.Status status() { return status; }
    boolean running() { return running; }
    int progress() { return progress; }
    int duration() { return duration; }
    int fluidAmount(int index) { return fluids[index]; }
}
