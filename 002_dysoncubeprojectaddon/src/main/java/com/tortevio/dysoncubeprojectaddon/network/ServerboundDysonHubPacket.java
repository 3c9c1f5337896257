/*
 * Carries a Dyson Hub position, an action name and an optional value from client to server. On the
 * server, work is queued onto the main thread. The handler checks that the sender is a player
 * within reach, that the block there is a hub, and that the player may use it. It then applies one
 * of two actions and reopens the hub GUI.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.DysonHubBlockEntity;
import com.hrznstudio.titanium.network.Message;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server state change requested from the Dyson Hub GUI. */
public class ServerboundDysonHubPacket extends Message {
    /**
     * Squared distance, so the reach is 8 blocks; comparing squares avoids a square root.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQ = 64.0;

    public long blockPos;
    public String action;
    public String value;

    /**
     * Defaults to the cycle action with an empty value.
     */
    public ServerboundDysonHubPacket() {
        this(0L, "energy_source_next", "");
    }

    public ServerboundDysonHubPacket(long blockPos, String action, String value) {
        this.blockPos = blockPos;
        this.action = action;
        this.value = value;
    }

    @Override
    protected void handleMessage(NetworkEvent.Context context) {
        // enqueueWork runs the body on the server thread, where reading the level and changing
        // block entities is done.
        context.enqueueWork(() -> {
            Player sender = context.getSender();
            if (!(sender instanceof ServerPlayer player)) return;
            // The position travels as a packed long and is unpacked here.
            BlockPos pos = BlockPos.of(blockPos);
            // Rejects requests for hubs farther than 8 blocks from the player's block position.
            if (player.blockPosition().distSqr(pos) > MAX_INTERACTION_DISTANCE_SQ) return;
            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            if (!(blockEntity instanceof DysonHubBlockEntity hub)
                    || !hub.canUse(player)) return;

            // The cycle action ignores value; only the explicit energy_source action passes value
            // to the hub.
            if ("energy_source_next".equals(action)) {
                hub.cycleEnergySource();
            } else if ("energy_source".equals(action)) {
                hub.setEnergySource(value);
            } else {
                // An unknown action changes nothing and does not reopen the GUI.
                return;
            }
            // Reopened only after a change, so the player sees the updated state.
            hub.openGui(player);
        });
    }
}
