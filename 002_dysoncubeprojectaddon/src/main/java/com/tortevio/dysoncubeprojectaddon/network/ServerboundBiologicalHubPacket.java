/*
 * Carries a player's button press from a biological hub screen to the server and applies it to the
 * block entity at the packed position. The handler runs on the server thread. It checks the
 * sender's range, the chunk and the string lengths. It then tries a joint controller, a catch hub
 * and a processing hub in that order, and acts on the first one the player may use. That block
 * entity then sends the player a snapshot carrying the request id. A position holding none of
 * these, or only ones the player can't use, gets no reply.
 */
package com.tortevio.dysoncubeprojectaddon.network;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalProcessingHubBlockEntity;
import com.hrznstudio.titanium.network.Message;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public final class ServerboundBiologicalHubPacket extends Message {
    private static final long serialVersionUID = 1L;
    /**
     * Block position packed into a long; the handler unpacks it with BlockPos.
     */
    public long blockPos;
    public String action;
    public String targetId;
    /**
     * Passed unchanged to sendSnapshot; it is zero unless a caller supplies one.
     */
    public long requestId;
    /**
     * Only the joint controller and the processing hub's select_output read this; it is -1 unless
     * the five-argument constructor sets it.
     */
    public int selectionIndex;

    /**
     * Defaults to a refresh of position zero with an empty target. On a catch or processing hub,
     * refresh matches no branch and only produces a snapshot.
     */
    public ServerboundBiologicalHubPacket() {
        this(0L, "refresh", "", 0L);
    }

    public ServerboundBiologicalHubPacket(long blockPos, String action, String targetId) {
        this(blockPos, action, targetId, 0L);
    }

    public ServerboundBiologicalHubPacket(long blockPos, String action, String targetId, long requestId) {
        this(blockPos, action, targetId, requestId, -1);
    }

    public ServerboundBiologicalHubPacket(long blockPos, String action, String targetId, long requestId, int selectionIndex) {
        this.blockPos = blockPos;
        this.action = action;
        this.targetId = targetId;
        this.requestId = requestId;
        this.selectionIndex = selectionIndex;
    }

    protected void handleMessage(NetworkEvent.Context context) {
        // enqueueWork moves the body onto the server thread, where reading and changing the level
        // is allowed.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                BlockPos pos = BlockPos.m_122022_(this.blockPos);
                // Rejects the packet before any block entity is looked up: a target more than 8
                // blocks away (64 is a squared distance), a position in an unloaded chunk, or a
                // null or over-long action or target id.
                if (!(player.m_20183_().m_123331_(pos) > 64.0) && player.m_9236_().m_46805_(pos) &&
                        this.action != null && this.action.length() <= 64 && this.targetId != null &&
                        this.targetId.length() <= 512) {
                    BlockEntity jointEntity = player.m_9236_().m_7702_(pos);
                    // A joint controller handles every action itself through handleAction, and the
                    // early return keeps the hub branches from also running on the same position.
                    if (jointEntity instanceof BiologicalJointControllerBlockEntity controller &&
                            controller.canUse(player)) {
                        controller.handleAction(player, this.action, this.targetId, this.selectionIndex);
                        controller.sendSnapshot(player, this.requestId);
                        return;
                    }

                    BlockEntity catchEntity = player.m_9236_().m_7702_(pos);
                    if (catchEntity instanceof BiologicalCatchHubBlockEntity hub && hub.canUse(player)) {
                        if ("select".equals(this.action)) {
                            // A target id that doesn't parse as a resource location yields null,
                            // so the selection is skipped.
                            ResourceLocation id = ResourceLocation.m_135820_(this.targetId);
                            if (id != null) hub.selectTarget(id);
                        } else if ("next".equals(this.action)) {
                            hub.selectNextTarget();
                        } else if ("toggle".equals(this.action)) {
                            hub.toggleRunning();
                        } else if ("ascension".equals(this.action)) {
                            hub.setAscensionEnabled(!hub.ascensionEnabled());
                        } else if (this.action != null && this.action.startsWith("upgrade_")) {
                            // The prefix is cut off and the rest names the upgrade, so
                            // upgrade_speed purchases speed.
                            hub.purchaseUpgrade(this.action.substring("upgrade_".length()));
                        } else if ("take_output".equals(this.action)) {
                            hub.takeOutput(player);
                        } else if ("leave_joint".equals(this.action)) {
                            if (canLeaveJoint(player, hub)) {
                                // Binding null detaches the hub from its joint controller; this
                                // happens only when canLeaveJoint approves.
                                hub.bindJointController(null);
                            }
                        }
                        // Sent after every action, including names that match no branch, such as
                        // refresh.
                        hub.sendSnapshot(player, this.requestId);
                    } else {
                        BlockEntity processingEntity = player.m_9236_().m_7702_(pos);
                        if (processingEntity instanceof BiologicalProcessingHubBlockEntity processingHub &&
                                processingHub.canUse(player)) {
                            if ("toggle".equals(this.action)) {
                                processingHub.toggleRunning();
                            } else if ("ascension".equals(this.action)) {
                                processingHub.setAscensionEnabled(!processingHub.ascensionEnabled());
                            } else if (this.action != null && this.action.startsWith("upgrade_")) {
                                processingHub.purchaseUpgrade(this.action.substring("upgrade_".length()));
                            } else if ("select_output".equals(this.action)) {
                                // An unparseable id skips the call; otherwise the id and
                                // selectionIndex both go to selectOutput.
                                ResourceLocation expectedTarget = ResourceLocation.m_135820_(this.targetId);
                                if (expectedTarget != null) {
                                    processingHub.selectOutput(expectedTarget, this.selectionIndex);
                                }
                            } else if ("take_output".equals(this.action)) {
                                processingHub.takeOutput(player);
                            } else if ("leave_joint".equals(this.action)) {
                                if (canLeaveJoint(player, processingHub)) {
                                    processingHub.bindJointController(null);
                                }
                            }
                            processingHub.sendSnapshot(player, this.requestId);
                        }

                    }
                }
            }
        });
    }

    /**
     * Decides whether a player may detach a hub from its joint controller. A hub with no
     * controller position, or one that is not active, can never leave, and neither can a hub whose
     * controller chunk is unloaded. If a joint controller stands at that position, three things
     * must hold: the player must be able to use it, it must be able to coordinate with the hub,
     * and the hub must be its capture or its processor. If anything else stands there, only the
     * hub's owner, matched by UUID, may leave.
     */
    private static boolean canLeaveJoint(ServerPlayer player, BiologicalHubBlockEntity hub) {
        BlockPos controllerPos = hub.jointControllerPosition();
        if (controllerPos == null || !hub.isActiveHub()) {
            return false;
        }
        if (!player.m_9236_().m_46805_(controllerPos)) {
            return false;
        }
        if (player.m_9236_().m_7702_(controllerPos) instanceof BiologicalJointControllerBlockEntity controller) {
            return controller.canUse(player) && controller.canCoordinateWith(hub)
                    && (controller.capture() == hub || controller.processor() == hub);
        }
        return player.m_20148_().equals(hub.ownerUuid());
    }
}
