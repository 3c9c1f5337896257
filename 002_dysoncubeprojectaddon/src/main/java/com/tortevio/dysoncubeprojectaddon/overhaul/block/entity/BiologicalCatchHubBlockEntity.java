/*
 * Runs a capture machine on the server that spends energy to put spawn eggs of one catalog target
 * into its output inventory, and lets processing hubs draw from that inventory. tick checks that
 * the hub can operate, then tickCapture advances a cycle counter and makes one capture attempt
 * every twentieth cycle, in this order: AE2 output hook, target lookup, running check, energy
 * payment, output. Processing hubs call canSupply and extractForProcessing to take items, and
 * protectedForAdjacentProcessors totals how much of a requested amount nearby processors hold
 * back. Target selection, GUI snapshot packets and tag save/load complete the class.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalCatalog;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalUpgradeMath;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BiologicalCatchHubBlockEntity extends BiologicalHubBlockEntity {
    /**
     * Static hooks shared by every catch hub; they stay a no-op and an always-false test until
     * setAE2OutputHandler replaces them.
     */
    private static Consumer<BiologicalCatchHubBlockEntity> ae2OutputHandler = hub -> {
    };
    private static Predicate<BiologicalCatchHubBlockEntity> ae2TargetConnected = hub -> false;
    /**
     * Empty means no explicit choice, so selectedTarget falls back to the first catalog target.
     */
    private String selectedTargetId = "";
    /**
     * Running total of batch sizes, not of eggs output; it grows in place with each successful
     * capture.
     */
    private BigNumber captured = new BigNumber(0L);
    private String status = "no_target";

    public BiologicalCatchHubBlockEntity(BlockPos pos, BlockState state) {
        this(OverhaulContent.getBiologicalCatchHubBEType(), pos, state);
    }

    BiologicalCatchHubBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, "biological_catch_hub");
    }

    @Override
    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        if (!canOperate()) {
            // A hub with no joint controller position reports inactive, while one that has a
            // position but still cannot operate reports an incomplete structure.
            status = jointControllerPosition() == null ? "inactive" : "structure_incomplete";
            return;
        }
        tickCapture(true);
    }

    void tickCapture(boolean active) {
        // Status is rewritten only when it is not already inactive, so repeated idle calls change
        // nothing.
        if (!active) {
            if (!"inactive".equals(status)) {
                status = "inactive";
                m_6596_();
            }
            return;
        }
        importLegacyProgress(captured, new BigNumber(0L));
        advanceCycle();
        // advanceCycle runs first, so the counter moves on every call but work happens only on
        // multiples of 20; cycles 1 to 19 return here and cycle 20 proceeds, which also limits the
        // AE2 hook to those cycles.
        if (cycle() % 20L != 0L) {
            return;
        }
        ae2OutputHandler.accept(this);
        BiologicalTarget target = selectedTarget();
        if (target == null) {
            status = "no_target";
            return;
        }
        // The target is checked before the running flag, so a hub with no target reports no_target
        // even when stopped.
        if (!isRunning()) {
            status = "stopped";
            return;
        }
        boolean ascension = ascensionEnabled();
        BigNumber batch = BiologicalUpgradeMath.parallel(parallelUpgradeLevel(), ascension);
        BigNumber cost = BiologicalUpgradeMath.energy(batch, energyUpgradeLevel(), ascension);
        // If the energy cannot be paid nothing is output and the captured total is unchanged.
        if (!consumeEnergy(cost)) {
            status = "no_energy";
            return;
        }
        // The egg count comes from outputAmount and may differ from the batch size that captured
        // and recordCapture receive.
        getOutputInventory().add(new ItemStack(target.spawnEgg()),
                BiologicalUpgradeMath.outputAmount(batch, outputUpgradeLevel(), ascension));
        // A copy is added so the in-place growth of captured never shares an object with the batch
        // later passed to recordCapture.
        captured.add(batch.deepCopy());
        recordCapture(batch);
        status = "running";
        m_6596_();
    }

    /**
     * Both hubs must operate; when neither has a joint controller, the shared-inventory check
     * decides, otherwise both must name the same controller position and that controller must
     * resolve. If only one hub has a controller, the result is false.
     */
    boolean canSupply(BiologicalProcessingHubBlockEntity processor) {
        if (!canOperate() || !processor.canOperate()) {
            return false;
        }
        if (jointControllerPosition() == null && processor.jointControllerPosition() == null) {
            return canShareInventoryWith(processor);
        }
        return jointControllerPosition() != null
                && jointControllerPosition().equals(processor.jointControllerPosition())
                && jointController() != null
                && canCoordinateWith(processor);
    }

    /**
     * With simulate true the inventory is left as is; a real extraction of more than zero that
     * then fails to be marked is undone by adding the items back before the original exception is
     * rethrown.
     */
    BigNumber extractForProcessing(BiologicalProcessingHubBlockEntity processor, ItemStack key,
                                   BigNumber requested, boolean simulate) {
        if (!canSupply(processor)) {
            return new BigNumber(0L);
        }
        BigNumber extracted = getOutputInventory().extractMatching(key, requested, simulate);
        if (!simulate && extracted.signum() > 0) {
            try {
                m_6596_();
            } catch (RuntimeException | Error exception) {
                try {
                    getOutputInventory().add(key, extracted.deepCopy());
                    m_6596_();
                } catch (RuntimeException | Error rollbackFailure) {
                    // Guards against adding an exception to itself as suppressed, which Throwable
                    // rejects.
                    if (rollbackFailure != exception) {
                        exception.addSuppressed(rollbackFailure);
                    }
                }
                throw exception;
            }
        }
        return extracted;
    }

    /**
     * Returns zero for a missing level, inactive hub, empty key or non-positive request. The
     * controller's own processor is asked first, then the six neighbours, and the result is capped
     * at requested: with 10 requested, 6 from the controlled processor and 7 from a neighbour, the
     * sum 13 is cut to 10.
     */
    public BigNumber protectedForAdjacentProcessors(ItemStack outputKey, BigNumber requested) {
        if (f_58857_ == null || !isActiveHub() || outputKey == null || outputKey.m_41619_()
                || requested == null || requested.signum() <= 0) {
            return new BigNumber(0L);
        }
        BigNumber protectedAmount = new BigNumber(0L);
        Set<BiologicalProcessingHubBlockEntity> checked = new HashSet<>();
        BiologicalJointControllerBlockEntity controller = jointController();
        if (controller != null && controller.operates(this)) {
            BiologicalProcessingHubBlockEntity controlled = controller.processor();
            if (controlled != null && controller.operates(controlled)) {
                checked.add(controlled);
                protectedAmount.add(controlled.protectedCaptureInput(this, outputKey, requested));
            }
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = f_58858_.m_121945_(direction);
            if (f_58857_.m_46805_(neighbourPos)
                    && f_58857_.m_7702_(neighbourPos) instanceof BiologicalProcessingHubBlockEntity processor
                    && checked.add(processor)) {
                protectedAmount.add(processor.protectedCaptureInput(this, outputKey, requested));
            }
        }
        return protectedAmount.compareTo(requested) > 0 ? requested.deepCopy() : protectedAmount;
    }

    public List<BiologicalTarget> targets() {
        return BiologicalCatalog.targets();
    }

    /**
     * Falls back to the first catalog target when no id is stored or the stored id is no longer
     * found; null only when the catalog is empty.
     */
    public BiologicalTarget selectedTarget() {
        if (!selectedTargetId.isEmpty()) {
            BiologicalTarget selected = BiologicalCatalog.find(ResourceLocation.m_135820_(selectedTargetId)).orElse(null);
            if (selected != null) {
                return selected;
            }
        }
        return BiologicalCatalog.targets().stream().findFirst().orElse(null);
    }

    public boolean selectTarget(ResourceLocation id) {
        // An unknown id is rejected and leaves the selection and status unchanged.
        if (BiologicalCatalog.find(id).isEmpty()) {
            return false;
        }
        selectedTargetId = id.toString();
        status = "target_selected";
        m_6596_();
        return true;
    }

    public boolean selectTargetFromEgg(ItemStack stack) {
        // The item must be a spawn egg and the catalog must map it to a target; otherwise nothing
        // is selected.
        return stack != null && stack.m_41720_() instanceof SpawnEggItem
                && BiologicalCatalog.findByEgg(stack)
                .map(target -> selectTarget(target.id()))
                .orElse(false);
    }

    public boolean selectNextTarget() {
        List<BiologicalTarget> targets = BiologicalCatalog.targets();
        if (targets.isEmpty()) {
            return false;
        }
        // If the stored id is empty or stale the index stays 0, so the second target is chosen;
        // with three targets, index 2 wraps to (2 + 1) % 3 = 0.
        int current = 0;
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).id().toString().equals(selectedTargetId)) {
                current = i;
                break;
            }
        }
        return selectTarget(targets.get((current + 1) % targets.size()).id());
    }

    public BigNumber captured() {
        // A copy, so callers cannot change the stored total.
        return captured.deepCopy();
    }

    public String status() {
        // A stopped hub always reports stopped, whatever status is stored.
        return isRunning() ? status : "stopped";
    }

    @Override
    public void toggleRunning() {
        super.toggleRunning();
        // After a toggle, a running hub reports no_target or target_selected and a stopped one
        // reports stopped.
        status = isRunning() ? selectedTarget() == null ? "no_target" : "target_selected" : "stopped";
    }

    public void openGui(Player player) {
        if (player instanceof ServerPlayer serverPlayer && canUse(player)) {
            sendSnapshot(serverPlayer);
        }
    }

    public void sendSnapshot(ServerPlayer player) {
        sendSnapshot(player, 0L);
    }

    public void sendSnapshot(ServerPlayer player, long requestId) {
        if (!canUse(player)) {
            return;
        }
        DysonCubeProject.sendTo(createSnapshot(requestId), player);
    }

    ClientboundOpenBiologicalHubPacket createSnapshot(long requestId) {
        StringBuilder targets = new StringBuilder();
        for (BiologicalTarget target : targets()) {
            // Ids are joined with ';' and kept within 29000 characters; the +1 counts a separator
            // even for the first id, and the first id that would pass the limit ends the loop,
            // dropping it and all later ids.
            if (targets.length() + target.id().toString().length() + 1 > 29000) {
                break;
            }
            if (targets.length() > 0) {
                targets.append(';');
            }
            targets.append(target.id());
        }
        return withMetrics(new ClientboundOpenBiologicalHubPacket(f_58858_.m_121878_(), false,
                selectedTarget() == null ? "" : selectedTarget().id().toString(), targets.toString(), status(),
                NumberUtils.getCompactBigNumber(getAvailableEnergy()), parallelUpgradeLevel().toString(),
                outputUpgradeLevel().toString(), energyUpgradeLevel().toString(),
                NumberUtils.getCompactBigNumber(getOutputInventory().total()), isRunning(),
                ascensionUnlocked(), ascensionEnabled(),
                getAE2ExportSettings().targetDimension(), getAE2ExportSettings().targetPosition(), isAE2Connected(),
                requestId), 20);
    }

    public static void setAE2OutputHandler(Consumer<BiologicalCatchHubBlockEntity> handler,
                                           Predicate<BiologicalCatchHubBlockEntity> connected) {
        // Passing null for either argument restores that hook's default.
        ae2OutputHandler = handler == null ? hub -> {
        } : handler;
        ae2TargetConnected = connected == null ? hub -> false : connected;
    }

    public boolean isAE2Connected() {
        return ae2TargetConnected.test(this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Selected id, captured total and status are stored next to the shared base data, and the
        // load method below reads back the same keys.
        saveBase(tag);
        tag.m_128359_("selectedTargetId", selectedTargetId);
        tag.m_128365_("captured", captured.toTag());
        tag.m_128359_("status", status);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        loadBase(tag);
        selectedTargetId = tag.m_128461_("selectedTargetId");
        // A missing captured entry loads as zero.
        captured = readEnergy(tag, "captured", new BigNumber(0L));
        status = tag.m_128461_("status");
        // An absent or empty status tag falls back to no_target.
        if (status.isEmpty()) {
            status = "no_target";
        }
    }
}
