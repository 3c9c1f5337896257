/*
 * Carries a player's request from an ore processing hub screen to the server, covering smelting
 * rules, upgrades and allocation, product extraction and processing cells. On the server thread
 * the handler drops the packet if a string is null or longer than 256 characters. It also drops it
 * if the position is over 8 blocks away or unloaded, or if no hub the player can use stands there.
 * Each recognized action, refresh included, ends with a snapshot to the sender carrying the
 * request id and a bulk-change count. An unknown action returns without one.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;
import com.hrznstudio.titanium.network.Message;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public final class ServerboundOreProcessingHubPacket extends Message {
    private static final long serialVersionUID = 1L;
    public long blockPos;
    public String action;
    public int slot;
    /**
     * Passed to every applyUpgrade call together with the upgrade name.
     */
    public long revision;
    public long requestId;
    /**
     * Value and limit both start empty, so the three-argument constructor leaves no nulls in them.
     */
    public String value = "";
    public String limit = "";

    public ServerboundOreProcessingHubPacket() {
        // The no-argument form is a refresh of position zero with slot -1, with revision and
        // request id left at zero.
        this(0L, "refresh", -1);
    }

    public ServerboundOreProcessingHubPacket(long blockPos, String action, int slot) {
        this.blockPos = blockPos;
        this.action = action;
        this.slot = slot;
    }

    public ServerboundOreProcessingHubPacket(long blockPos, String action, int slot, String value, String limit) {
        this(blockPos, action, slot);
        this.value = value;
        this.limit = limit;
    }

    protected void handleMessage(NetworkEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || this.action == null || this.value == null || this.value.length() > 256 || this.limit == null || this.limit.length() > 256) return;
            BlockPos pos = BlockPos.m_122022_(this.blockPos);
            if (player.m_20183_().m_123331_(pos) > 64.0) return;
            if (!player.m_9236_().m_46805_(pos)) return;
            BlockEntity entity = player.m_9236_().m_7702_(pos);
            if (!(entity instanceof OreProcessingHubBlockEntity hub) || !hub.canUse(player)) return;
            // Stays -1 unless a tag or all-rules action returns how many rules it changed; the
            // value is sent in the snapshot.
            int bulkChanged = -1;
            switch (this.action) {
                case "set_smelt_rule" -> {
                    // A single rule needs a non-empty value without the # prefix. Empty or #
                    // values are ignored here and only reach configureSmelt through the two bulk
                    // cases below.
                    if (!this.value.isEmpty() && !this.value.startsWith("#")) hub.configureSmelt(player, this.value, this.slot, this.limit);
                }
                // Adds the # prefix when it is missing, so ores and #ores both reach
                // configureSmelt as #ores.
                case "set_tag_smelt_rules" -> bulkChanged = hub.configureSmelt(player, this.value.startsWith("#") ? this.value : "#" + this.value, this.slot, this.limit);
                // An empty value is what selects all rules.
                case "set_all_smelt_rules" -> bulkChanged = hub.configureSmelt(player, "", this.slot, this.limit);
                case "reset_smelt_count" -> hub.resetSmeltCount(player, this.value);
                // The upgrade_ prefix is stripped, so upgrade_energy_max and energy_max reach
                // applyUpgrade as the same energy_max. The allocate and buy aliases below collapse
                // the same way.
                case "upgrade_parallel", "upgrade_parallel_max", "upgrade_output", "upgrade_output_max", "upgrade_energy", "upgrade_energy_max" -> hub.applyUpgrade(player, this.action.substring("upgrade_".length()), this.revision);
                case "parallel", "parallel_max", "output", "output_max", "energy", "energy_max" -> hub.applyUpgrade(player, this.action, this.revision);
                case "allocate_evenly" -> hub.applyUpgrade(player, "even", this.revision);
                case "allocate_smart" -> hub.applyUpgrade(player, "smart", this.revision);
                case "even", "smart" -> hub.applyUpgrade(player, this.action, this.revision);
                case "buy_replacement_qi" -> hub.applyUpgrade(player, "buy", this.revision);
                case "buy" -> hub.applyUpgrade(player, "buy", this.revision);
                case "extract" -> hub.extractProduct(player, this.value);
                case "insert_processing_cell" -> hub.insertProcessingCell(player, this.slot);
                case "take_processing_cell" -> hub.takeProcessingCell(player);
                case "refresh" -> {
                }
                // An unrecognized action returns without sending a snapshot, unlike refresh.
                default -> {
                    return;
                }
            }
            hub.sendSnapshot(player, this.requestId, bulkChanged);
        });
    }
}
