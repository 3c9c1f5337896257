/*
 * Menu for every hub type: it exposes the tile's input slots above the player inventory, turns
 * button clicks into tile.act calls, and pushes an NBT snapshot of hub state to the viewing
 * player. The snapshot is rebuilt after each action and on every fifth change-detection pass, and
 * is sent as a tile update packet only when it differs from the last one sent. For a joint
 * controller it nests snapshots of those capture and processing members the player is authorized
 * for.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;

import sonar.fluxnetworks.api.energy.BigNumber;

final class BiologicalContainer extends Container {

    /**
     * Action codes shared with BiologicalHubTile.act and its overrides; the menu forwards any code
     * from 0 to 39.
     */
    static final int TOGGLE = 0;
    static final int SELECT = 1;
    static final int TAKE = 2;
    static final int ASCENSION = 3;
    static final int PARALLEL = 4;
    static final int OUTPUT = 5;
    static final int ENERGY = 6;
    static final int LEAVE = 7;
    static final int FIND_CAPTURE = 8;
    static final int FIND_PROCESSOR = 9;
    static final int CLEAR_CAPTURE = 10;
    static final int CLEAR_PROCESSOR = 11;
    static final int DISASSEMBLE = 12;
    static final int MEMBER_CAPTURE = 16;
    static final int MEMBER_PROCESSOR = 32;

    final BiologicalHubTile tile;
    private final EntityPlayer player;
    /**
     * Count of leading slots backed by the tile; player slots start at this index.
     */
    private final int machineSlots;
    /**
     * Last snapshot sent, compared to skip unchanged updates; it is null until the first send, so
     * the first snapshot always goes out.
     */
    private NBTTagCompound lastView;
    private int ticks;

    BiologicalContainer(BiologicalHubTile tile, InventoryPlayer inventory) {
        this.tile = tile;
        this.player = inventory.field_70458_d;
        this.machineSlots = tile.inputSlotCount();

        // Machine slots form one row at y 83, 18 pixels apart; for example slot 2 sits at x 46.
        for (int i = 0; i < machineSlots; i++) {
            func_75146_a(new Slot(tile, i, 10 + 18 * i, 83));
        }

        // Main inventory slots 9 to 35 fill three rows from y 155 down to y 191, and hotbar slots
        // 0 to 8 are added last at y 213.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                func_75146_a(new Slot(inventory, x + y * 9 + 9, 10 + x * 18, 155 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            func_75146_a(new Slot(inventory, x, 10 + x * 18, 213));
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // The client only tests func_145837_r on the tile, while the server applies canUse, so
        // access is decided on the server.
        return player.field_70170_p.field_72995_K ? !tile.func_145837_r() : tile.canUse(player);
    }

    @Override
    public boolean func_75140_a(EntityPlayer player, int action) {
        if (player.field_70170_p.field_72995_K || !func_75145_c(player)) {
            return false;
        }
        if (action < 0 || action >= 40) {
            return false;
        }
        boolean handled = tile.act(player, action);
        // The view is sent even when act returns false, so a refused action still refreshes the
        // GUI.
        sendView();
        return handled;
    }

    @Override
    public ItemStack func_75144_a(int slot, int button, int mode, EntityPlayer player) {
        return func_75145_c(player) ? super.func_75144_a(slot, button, mode, player) : null;
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Returns null when access is lost, the index is out of range, or the tile has no input
        // slots.
        if (!func_75145_c(player) || index < 0 || index >= field_75151_b.size() || machineSlots == 0) {
            return null;
        }
        Slot slot = func_75139_a(index);
        ItemStack stack = slot.func_75211_c();
        if (stack == null) {
            return null;
        }

        ItemStack snapshot = stack.func_77946_l();
        boolean changed;
        // Items from machine slots go to the player slots; player items go to the machine only if
        // the tile accepts them for slot 0, which is the only acceptance rule consulted.
        if (index < machineSlots) {
            changed = func_75135_a(stack, machineSlots, field_75151_b.size(), true);
        } else {
            changed = tile.func_94041_b(0, stack) && func_75135_a(stack, 0, machineSlots, false);
        }
        // When the count did not change nothing moved, and null is returned instead of the
        // snapshot.
        if (!changed || stack.field_77994_a == snapshot.field_77994_a) {
            return null;
        }
        if (stack.field_77994_a <= 0) {
            slot.func_75215_d(null);
        } else {
            slot.func_75218_e();
        }
        slot.func_82870_a(player, stack);
        return snapshot;
    }

    @Override
    public void func_75142_b() {
        super.func_75142_b();
        // 每 5 tick 检查一次，快照有变化时才发送。
        if (++ticks % 5 == 1) {
            sendView();
        }
    }

    private void sendView() {
        // Only a server-side player who still has access receives updates.
        if (!(player instanceof EntityPlayerMP) || !func_75145_c(player)) {
            return;
        }
        NBTTagCompound snapshot = snapshot(tile);
        // Comparing whole compounds means any changed field, such as the status text, causes a
        // resend.
        if (!snapshot.equals(lastView)) {
            lastView = snapshot;
            ((EntityPlayerMP) player).field_71135_a.func_147359_a(
                    new S35PacketUpdateTileEntity(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e, 0, snapshot));
        }
    }

    /**
     * Also used recursively for joint controller members, whose snapshots carry their own target
     * and product data.
     */
    private NBTTagCompound snapshot(BiologicalHubTile hub) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("running", hub.running);
        tag.func_74757_a("active", hub.isActive());
        tag.func_74757_a("bound", hub.bound());
        tag.func_74757_a("ascension", hub.ascension());
        tag.func_74757_a("unlocked", hub.ascensionUnlocked());
        tag.func_74778_a("energy", display(hub.availableEnergy()));
        tag.func_74778_a("completed", display(hub.completed));
        tag.func_74778_a("status", hub.status);
        tag.func_74778_a("parallel", hub.parallelLevel.toString());
        tag.func_74778_a("output", hub.outputLevel.toString());
        tag.func_74778_a("discount", hub.energyLevel.toString());
        if (hub instanceof BiologicalCatchHubTile) {
            BiologicalTarget target = ((BiologicalCatchHubTile) hub).target();
            if (target != null) {
                tag.func_74782_a("target", target.egg().func_77955_b(new NBTTagCompound()));
            }
        }
        if (hub instanceof BiologicalProcessingHubTile) {
            BiologicalProcessingHubTile processor = (BiologicalProcessingHubTile) hub;
            ItemStack choice = processor.selectedOutput(processor.previewTarget());
            if (choice != null) {
                tag.func_74782_a("target", choice.func_77955_b(new NBTTagCompound()));
            }
        }
        if (hub instanceof BiologicalJointControllerTile) {
            BiologicalJointControllerTile joint = (BiologicalJointControllerTile) hub;
            BiologicalHubTile member = joint.capture();
            // Members the viewing player is not authorized for are left out of the snapshot.
            if (member != null && member.authorized(player)) {
                tag.func_74782_a("capture", snapshot(member));
            }
            member = joint.processor();
            if (member != null && member.authorized(player)) {
                tag.func_74782_a("processor", snapshot(member));
            }
        }
        // The first cache entry with its BigNumber count is shown; with an empty cache the first
        // non-null export stack and its stack size are used, and with neither, no product or count
        // keys are written.
        BiologicalLootCache.Entry first = hub.cache.get(0);
        if (first == null) {
            for (ItemStack stack : hub.export) {
                if (stack != null) {
                    tag.func_74782_a("product", stack.func_77955_b(new NBTTagCompound()));
                    tag.func_74778_a("count", Integer.toString(stack.field_77994_a));
                    break;
                }
            }
        } else {
            tag.func_74782_a("product", first.item.func_77955_b(new NBTTagCompound()));
            tag.func_74778_a("count", display(first.count));
        }
        return tag;
    }

    private static String display(BigNumber amount) {
        String formatted = amount.toDisplayString();
        // Strips a trailing " FE", so "12 FE" becomes "12"; other strings pass through unchanged.
        return formatted.endsWith(" FE") ? formatted.substring(0, formatted.length() - 3) : formatted;
    }
}
