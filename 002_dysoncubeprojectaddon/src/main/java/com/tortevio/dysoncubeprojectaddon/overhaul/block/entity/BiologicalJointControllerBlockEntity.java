/*
 * Links one capture hub and one processing hub to this controller and drives both from it. Players
 * bind members through discover, which narrows the loaded candidate positions by hub type and
 * eligibility, records the chosen member's position and machine identity, and gives the member
 * this controller's position, so the link is held on both sides. Clearing and disassembly undo
 * that binding on both sides. operates decides whether a member may run, and handleAction sends
 * client action strings to these steps or forwards member operations. sendSnapshot packs the
 * combined state for one player, and the save and load overrides carry the links across saves.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalJointStructure;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.BiologicalJointControllerBlock;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tick override is empty, so the controller's state changes only through player actions,
 * saving and loading.
 */
public final class BiologicalJointControllerBlockEntity extends BiologicalHubBlockEntity {
    /**
     * discover sets this and disassemble clears it; clearing one slot keeps it true only while the
     * other slot still has a position.
     */
    private boolean assembled;

    private BlockPos capturePosition;
    private BlockPos processorPosition;
    /**
     * operates and sendSnapshot require the machine at a stored position to report the matching
     * identity, so a different machine placed at that position does not count as bound.
     */
    private UUID captureIdentity;
    private UUID processorIdentity;

    public BiologicalJointControllerBlockEntity(BlockPos pos, BlockState state) {
        this(OverhaulContent.getBiologicalJointControllerBEType(), pos, state);
    }

    BiologicalJointControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, "biological_joint_controller");
    }

    /**
     * Falls back to NORTH when the block state lacks the FACING property.
     */
    public Direction facing() {
        return m_58900_().m_61138_(BiologicalJointControllerBlock.FACING)
                ? m_58900_().m_61143_(BiologicalJointControllerBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * Looks the hub up again from the stored position on every call. It returns null when there is
     * no level, no stored position, the position fails the level check, or the block entity there
     * is not a catch hub.
     */
    public BiologicalCatchHubBlockEntity capture() {
        return f_58857_ == null || capturePosition == null || !f_58857_.m_46805_(capturePosition)
                ? null : f_58857_.m_7702_(capturePosition) instanceof BiologicalCatchHubBlockEntity hub
                ? hub : null;
    }

    /**
     * Same lookup as capture, for the processing slot.
     */
    public BiologicalProcessingHubBlockEntity processor() {
        return f_58857_ == null || processorPosition == null || !f_58857_.m_46805_(processorPosition)
                ? null : f_58857_.m_7702_(processorPosition) instanceof BiologicalProcessingHubBlockEntity hub
                ? hub : null;
    }

    /**
     * Checks the six neighbours in Direction.values() order and returns the first active mining
     * hub whose owner matches this controller's owner or team; the team comparison is passed to
     * sameOwnerOrTeam as a supplier.
     */
    @Override
    protected CosmicMiningHubBlockEntity adjacentMiningHub() {
        if (f_58857_ == null) {
            return null;
        }
        for (Direction direction : Direction.values()) {
            BlockPos pos = f_58858_.m_121945_(direction);
            if (!f_58857_.m_46805_(pos)) {
                continue;
            }
            if (f_58857_.m_7702_(pos) instanceof CosmicMiningHubBlockEntity source && source.isActiveHub()
                    && sameOwnerOrTeam(ownerUuid(), source.ownerUuid(), () -> sameTeam(ownerUuid(), source.ownerUuid()))) {
                return source;
            }
        }
        return null;
    }

    /**
     * Returns false and changes nothing if the player cannot use this controller, the controller
     * is inactive, or the level is not a server level. The candidates are the loaded positions
     * from BiologicalJointStructure, kept only if they hold a hub of the requested kind that
     * passes eligibleMember. The position already held for that role is passed to nextCandidate
     * with them.
     */
    public boolean discover(ServerPlayer player, boolean captureRequested) {
        if (!canUse(player) || !isActiveHub() || !(f_58857_ instanceof ServerLevel serverLevel)) {
            return false;
        }
        BlockPos selectedPosition = BiologicalJointStructure.nextCandidate(
                BiologicalJointStructure.loadedPositions(serverLevel, f_58858_).stream()
                        .filter(pos -> captureRequested
                                ? serverLevel.m_7702_(pos) instanceof BiologicalCatchHubBlockEntity
                                : serverLevel.m_7702_(pos) instanceof BiologicalProcessingHubBlockEntity)
                        .filter(pos -> {
                            BlockEntity blockEntity = serverLevel.m_7702_(pos);
                            return blockEntity instanceof BiologicalHubBlockEntity candidate
                                    && eligibleMember(player, candidate);
                        })
                        .toList(),
                captureRequested ? capturePosition : processorPosition);
        if (selectedPosition == null) {
            return false;
        }
        // The block entity at the chosen position is fetched and checked again instead of trusting
        // the filtered list.
        BiologicalHubBlockEntity selected = serverLevel.m_7702_(selectedPosition)
                instanceof BiologicalHubBlockEntity member ? member : null;
        if (selected == null || !eligibleMember(player, selected)) {
            return false;
        }
        // The member now in this slot is released first; if the player may not use it, discovery
        // fails and the old link stays.
        if (selected instanceof BiologicalCatchHubBlockEntity capture) {
            if (!clearPreviousCapture(player, capture)) {
                return false;
            }
            capturePosition = selectedPosition.m_7949_();
            captureIdentity = capture.machineIdentity();
        } else if (selected instanceof BiologicalProcessingHubBlockEntity processor) {
            if (!clearPreviousProcessor(player, processor)) {
                return false;
            }
            processorPosition = selectedPosition.m_7949_();
            processorIdentity = processor.machineIdentity();
        }
        // The member stores this controller's position, and validBoundMember later checks that it
        // still matches.
        selected.bindJointController(f_58858_);
        assembled = true;
        m_6596_();
        return true;
    }

    /**
     * A member qualifies only if it is active, usable by the player, accepted by canCoordinateWith
     * and available for binding to this position.
     */
    private boolean eligibleMember(ServerPlayer player, BiologicalHubBlockEntity member) {
        return member.isActiveHub() && member.canUse(player)
                && canCoordinateWith(member)
                && member.isAvailableForJointBinding(f_58858_);
    }

    /**
     * Returns true when there is nothing to release: no current capture hub, the same hub chosen
     * again, or the old hub already pointing at a different controller. Otherwise it unbinds the
     * old hub only if the player may use it.
     */
    private boolean clearPreviousCapture(ServerPlayer player, BiologicalCatchHubBlockEntity next) {
        BiologicalCatchHubBlockEntity previous = capture();
        if (previous == null || previous == next || !f_58858_.equals(previous.jointControllerPosition())) {
            return true;
        }
        if (!previous.canUse(player)) {
            return false;
        }
        previous.bindJointController(null);
        return true;
    }

    /**
     * Same rules as clearPreviousCapture, for the processing slot.
     */
    private boolean clearPreviousProcessor(ServerPlayer player, BiologicalProcessingHubBlockEntity next) {
        BiologicalProcessingHubBlockEntity previous = processor();
        if (previous == null || previous == next || !f_58858_.equals(previous.jointControllerPosition())) {
            return true;
        }
        if (!previous.canUse(player)) {
            return false;
        }
        previous.bindJointController(null);
        return true;
    }

    /**
     * Members are compared by reference against the two resolved hubs. Example: the controller is
     * assembled and running, and a new catch hub with a different identity now sits at the capture
     * position. The capture hub then gets false, while a valid processor still gets true.
     */
    public boolean operates(BiologicalHubBlockEntity member) {
        if (!assembled || !isRunning() || !isActiveHub()) {
            return false;
        }
        BiologicalCatchHubBlockEntity capture = capture();
        BiologicalProcessingHubBlockEntity processor = processor();
        boolean captureOperates = capture != null
                && captureIdentity != null && captureIdentity.equals(capture.machineIdentity())
                && validBoundMember(capture);
        boolean processorOperates = processor != null
                && processorIdentity != null && processorIdentity.equals(processor.machineIdentity())
                && validBoundMember(processor);
        return member == capture && captureOperates || member == processor && processorOperates;
    }

    /**
     * Both sides must agree: the member names this controller's position. Coordination and owner
     * or team must also match.
     */
    private boolean validBoundMember(BiologicalHubBlockEntity member) {
        return member.isActiveHub() && f_58858_.equals(member.jointControllerPosition())
                && canCoordinateWith(member)
                && sameOwnerOrTeam(ownerUuid(), member.ownerUuid(), () -> sameTeam(ownerUuid(), member.ownerUuid()));
    }

    /**
     * Rights on every member bound here are checked before anything is unbound, so a player
     * lacking rights on either one leaves the assembly whole. Members bound to another controller
     * are left alone, but the local slots are cleared regardless.
     */
    public void disassemble(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        BiologicalCatchHubBlockEntity capture = capture();
        BiologicalProcessingHubBlockEntity processor = processor();
        if (capture != null && f_58858_.equals(capture.jointControllerPosition())
                && !capture.canUse(player)) {
            return;
        }
        if (processor != null && f_58858_.equals(processor.jointControllerPosition())
                && !processor.canUse(player)) {
            return;
        }
        if (capture != null && f_58858_.equals(capture.jointControllerPosition())) {
            capture.bindJointController(null);
        }
        if (processor != null && f_58858_.equals(processor.jointControllerPosition())) {
            processor.bindJointController(null);
        }
        assembled = false;
        capturePosition = null;
        processorPosition = null;
        captureIdentity = null;
        processorIdentity = null;
        m_6596_();
    }

    /**
     * Fixed action names are matched first, and any other string is read as prefix:operation. For
     * example, "processing:upgrade_speed" picks the processor and buys upgrade "speed". A string
     * with no colon, such as "next", makes indexOf return -1, so the operation is the whole string
     * and the capture hub is used.
     */
    public void handleAction(ServerPlayer player, String action, String targetId, int selectionIndex) {
        if (!canUse(player) || action == null) {
            return;
        }
        if ("discover_capture".equals(action)) {
            discover(player, true);
            return;
        }
        if ("discover_processing".equals(action)) {
            discover(player, false);
            return;
        }
        if ("clear_capture".equals(action)) {
            clearCapture(player);
            return;
        }
        if ("clear_processing".equals(action)) {
            clearProcessor(player);
            return;
        }
        if ("disassemble".equals(action)) {
            disassemble(player);
            return;
        }
        // Running is toggled only while the controller is active and at least one member resolves.
        if ("joint_toggle".equals(action)) {
            if (isActiveHub() && (capture() != null || processor() != null)) {
                toggleRunning();
            }
            return;
        }

        boolean processing = action.startsWith("processing:");
        String operation = action.substring(action.indexOf(':') + 1);
        BiologicalHubBlockEntity member = processing ? processor() : capture();
        // The member must be bound to this controller, not merely sitting at the stored position.
        if (member == null || !member.canUse(player) || !canCoordinateWith(member)
                || !f_58858_.equals(member.jointControllerPosition())) {
            return;
        }
        if ("take_output".equals(operation)) {
            member.takeOutputFromController(player, this);
            return;
        }
        if ("toggle".equals(operation)) {
            member.toggleRunning();
            return;
        }
        if ("ascension".equals(operation)) {
            member.setAscensionEnabled(!member.ascensionEnabled());
            return;
        }
        if (operation.startsWith("upgrade_")) {
            member.purchaseUpgrade(operation.substring("upgrade_".length()));
            return;
        }
        // "next" and "select" apply only to catch hubs and "select_output" only to processing
        // hubs; any other operation is ignored.
        if (member instanceof BiologicalCatchHubBlockEntity capture) {
            if ("next".equals(operation)) {
                capture.selectNextTarget();
            }
            if ("select".equals(operation)) {
                // If parsing yields null, the selection is skipped.
                ResourceLocation id = ResourceLocation.m_135820_(targetId);
                if (id != null) {
                    capture.selectTarget(id);
                }
            }
        } else if (member instanceof BiologicalProcessingHubBlockEntity processor
                && "select_output".equals(operation)) {
            ResourceLocation id = ResourceLocation.m_135820_(targetId);
            if (id != null) {
                processor.selectOutput(id, selectionIndex);
            }
        }
    }

    /**
     * The capture hub is unbound only while it points back here; a missing hub or one bound
     * elsewhere is left alone, and the slot is cleared either way. Example: clearing capture while
     * processorPosition is set leaves assembled true.
     */
    private void clearCapture(ServerPlayer player) {
        if (!canUse(player) || !isActiveHub()) {
            return;
        }
        BiologicalCatchHubBlockEntity member = capture();
        if (member != null && f_58858_.equals(member.jointControllerPosition())) {
            if (!member.canUse(player) || !canCoordinateWith(member)) {
                return;
            }
            member.bindJointController(null);
        }
        capturePosition = null;
        captureIdentity = null;
        assembled = processorPosition != null;
        m_6596_();
    }

    private void clearProcessor(ServerPlayer player) {
        if (!canUse(player) || !isActiveHub()) {
            return;
        }
        BiologicalProcessingHubBlockEntity member = processor();
        if (member != null && f_58858_.equals(member.jointControllerPosition())) {
            if (!member.canUse(player) || !canCoordinateWith(member)) {
                return;
            }
            member.bindJointController(null);
        }
        processorPosition = null;
        processorIdentity = null;
        assembled = capturePosition != null;
        m_6596_();
    }

    /**
     * A member's data is included only if it is active, compatible, usable by this player, bound
     * here and still the recorded machine. The packet starts from the capture hub's snapshot when
     * that is allowed and is empty otherwise. Its position and request id are then set to the
     * controller's.
     */
    public void sendSnapshot(ServerPlayer player, long requestId) {
        if (!canUse(player)) {
            return;
        }
        BiologicalCatchHubBlockEntity capture = capture();
        BiologicalProcessingHubBlockEntity processor = processor();
        boolean captureAllowed = capture != null && capture.isActiveHub()
                && canCoordinateWith(capture) && capture.canUse(player)
                && f_58858_.equals(capture.jointControllerPosition())
                && captureIdentity != null && captureIdentity.equals(capture.machineIdentity());
        boolean processorAllowed = processor != null && processor.isActiveHub()
                && canCoordinateWith(processor) && processor.canUse(player)
                && f_58858_.equals(processor.jointControllerPosition())
                && processorIdentity != null && processorIdentity.equals(processor.machineIdentity());

        // ownershipReady and assemblyReady both carry this one value.
        boolean membersCompatible = isActiveHub() && (captureAllowed || processorAllowed);
        ClientboundOpenBiologicalHubPacket packet = captureAllowed
                ? capture.createSnapshot(requestId) : new ClientboundOpenBiologicalHubPacket();
        packet.blockPos = f_58858_.m_121878_();
        packet.requestId = requestId;
        CompoundTag joint = new CompoundTag();
        joint.m_128379_("controller", true);
        joint.m_128379_("assembled", assembled);
        joint.m_128379_("running", isRunning());
        joint.m_128379_("controllerActive", isActiveHub());
        joint.m_128379_("ownershipReady", membersCompatible);
        joint.m_128379_("assemblyReady", membersCompatible);
        joint.m_128379_("linked", capture != null && f_58858_.equals(capture.jointControllerPosition())
                || processor != null && f_58858_.equals(processor.jointControllerPosition()));
        joint.m_128379_("captureAvailable", captureAllowed);
        joint.m_128379_("processingAvailable", processorAllowed);
        // A missing position is written as 0 with a has flag, so the client can tell it from a
        // real position that packs to 0.
        joint.m_128356_("capturePosition", capturePosition == null ? 0L : capturePosition.m_121878_());
        joint.m_128356_("processingPosition", processorPosition == null ? 0L : processorPosition.m_121878_());
        joint.m_128379_("hasCapturePosition", capturePosition != null);
        joint.m_128379_("hasProcessingPosition", processorPosition != null);
        // operates is reached only after the allowed check, which has already ensured the member
        // is non-null.
        joint.m_128379_("operational", captureAllowed && operates(capture)
                || processorAllowed && operates(processor));
        // Example: capture allowed and processor not gives matched 1.
        joint.m_128405_("matched", (captureAllowed ? 1 : 0) + (processorAllowed ? 1 : 0));
        joint.m_128359_("energy", NumberUtils.getCompactBigNumber(getAvailableEnergy()));
        if (captureAllowed) {
            joint.m_128365_("capture", capture.createSnapshot(requestId).toSnapshotTag());
        }
        if (processorAllowed) {
            joint.m_128365_("processing", processor.createSnapshot(requestId).toSnapshotTag());
        }
        packet.jointData = joint;
        DysonCubeProject.sendTo(packet, player);
    }

    @Override
    public void tick() {
    }

    /**
     * jointLinkVersion 1 lets load tell these saves from older ones without explicit positions.
     * Null positions and identities are left out, and load reads their absence as null.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        saveBase(tag);
        tag.m_128405_("jointLinkVersion", 1);
        tag.m_128379_("jointAssembled", assembled);
        if (capturePosition != null) tag.m_128356_("jointCapturePosition", capturePosition.m_121878_());
        if (processorPosition != null) tag.m_128356_("jointProcessorPosition", processorPosition.m_121878_());
        if (captureIdentity != null) tag.m_128362_("jointCaptureIdentity", captureIdentity);
        if (processorIdentity != null) tag.m_128362_("jointProcessorIdentity", processorIdentity);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        loadBase(tag);
        assembled = tag.m_128471_("jointAssembled");
        capturePosition = tag.m_128425_("jointCapturePosition", Tag.TAG_LONG)
                ? BlockPos.m_122022_(tag.m_128454_("jointCapturePosition")) : null;
        processorPosition = tag.m_128425_("jointProcessorPosition", Tag.TAG_LONG)
                ? BlockPos.m_122022_(tag.m_128454_("jointProcessorPosition")) : null;
        // Older saves without a link version: derive member positions from the controller's facing
        if (!tag.m_128425_("jointLinkVersion", Tag.TAG_INT) && assembled
                && capturePosition == null && processorPosition == null) {
            Direction facing = m_58900_().m_61138_(BiologicalJointControllerBlock.FACING)
                    ? m_58900_().m_61143_(BiologicalJointControllerBlock.FACING) : Direction.NORTH;
            // The capture position is the controller's neighbour in a direction taken from facing.
            // The processor position is that position's neighbour in a second direction taken from
            // facing.
            BlockPos legacyCapture = f_58858_.m_121945_(facing.m_122424_());
            if (capturePosition == null) {
                capturePosition = legacyCapture;
            }
            if (processorPosition == null) {
                processorPosition = legacyCapture.m_121945_(facing.m_122428_());
            }
        }
        // Older saves hold no identities, so operates stays false for members restored this way
        // until discover records them again.
        captureIdentity = tag.m_128403_("jointCaptureIdentity") ? tag.m_128342_("jointCaptureIdentity") : null;
        processorIdentity = tag.m_128403_("jointProcessorIdentity") ? tag.m_128342_("jointProcessorIdentity") : null;
    }
}
