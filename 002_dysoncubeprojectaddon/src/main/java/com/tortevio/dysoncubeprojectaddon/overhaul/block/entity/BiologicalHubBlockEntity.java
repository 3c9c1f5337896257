/*
 * Base block entity for the biological hubs. It holds an owner, a local energy pool, three
 * unbounded upgrade levels, a loot output inventory and export settings, and subclasses persist
 * these through saveBase and loadBase. Energy comes in through three receive-only adapters that
 * all add to the same energy field. consumeEnergy spends the local pool first, then a bound joint
 * controller, or an adjacent mining hub when no controller position is bound. isActiveHub claims a
 * per-owner, per-type slot in HubOwnershipSavedData, and that claim gates operation, upgrades and
 * output access; subclasses drive all of this from tick.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.integration.ftbteams.FTBTeamsHubAccess;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalLootInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.overhaul.biology.BiologicalUpgradeMath;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingMath;
import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyBuffer;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.math.BigInteger;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

public abstract class BiologicalHubBlockEntity extends MiningGridBlockEntity {
    /**
     * Key for claims in HubOwnershipSavedData, so hubs of different types do not compete for one
     * slot; isActiveHub also compares it against the hub found at a recorded position.
     */
    private final String ownershipType;
    private final BiologicalLootInventory output = new BiologicalLootInventory();
    private final OreProcessingExportSettings ae2ExportSettings = new OreProcessingExportSettings();
    /**
     * The inner adapters below are views over this instance's output and energy fields, so every
     * capability shares one state.
     */
    private final IItemHandler outputHandler = new OutputHandler();
    private final IBigNumberEnergyStorage bigEnergyStorage = new BigEnergyStorage();
    private final IFNEnergyStorage fluxEnergyStorage = new FluxEnergyStorage();
    private final IEnergyStorage forgeEnergyStorage = new ForgeEnergyStorage();
    private UUID ownerUuid;
    /**
     * Once releaseOwnership sets this, setOwner returns early, so no method here resets it; canUse
     * and isActiveHub then stay false for this instance. It is not written by saveBase.
     */
    private boolean ownershipReleased;
    /**
     * Mutated in place by the receive adapters, but replaced with a new copy when consumeEnergy
     * debits it.
     */
    private BigNumber energy = new BigNumber(0);
    private BigInteger parallelUpgradeLevel = BigInteger.ZERO;
    private BigInteger outputUpgradeLevel = BigInteger.ZERO;
    private BigInteger energyUpgradeLevel = BigInteger.ZERO;
    private long cycle;
    private boolean running = true;
    private boolean ascensionEnabled;
    /**
     * Not saved, and reset to false by loadBase, so importLegacyProgress merges at most once per
     * loaded instance.
     */
    private boolean legacyProgressImported;
    /**
     * Random only for a fresh entity; loadBase restores the saved value, so the identity stays
     * stable across saves and survives portableData.
     */
    private UUID machineIdentity = UUID.randomUUID();
    /**
     * While set, the adjacent mining hub fallback is disabled, even if the controller at this
     * position cannot be resolved.
     */
    private BlockPos jointController;

    protected BiologicalHubBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                       String ownershipType) {
        super(type, pos, state);
        this.ownershipType = ownershipType;
    }

    public abstract void tick();

    protected void advanceCycle() {
        cycle++;
    }

    /**
     * All-or-nothing debit. It first checks the combined total from getAvailableEnergy, splits the
     * request into a local share given by BigNumberEnergyBuffer.quoteDebit and a remainder, and
     * charges the remainder to the controller or the mining hub. Any external failure returns
     * false before the local pool is touched.
     */
    protected boolean consumeEnergy(BigNumber amount) {
        // A null, zero or negative amount counts as paid without touching any source, so zero-cost
        // callers always succeed.
        if (amount == null || amount.signum() <= 0) return true;
        if (getAvailableEnergy().compareTo(amount) < 0) return false;
        BigNumber remaining = amount.deepCopy();
        BigNumber local = BigNumberEnergyBuffer.quoteDebit(energy, remaining);
        // A copy of local is subtracted so that local itself stays intact for the final debit
        // below.
        remaining.subtract(local.deepCopy());
        BiologicalJointControllerBlockEntity controller = jointController();
        if (!remaining.isEmpty() && controller != null) {
            if (!controller.consumeEnergy(remaining)) return false;
            remaining = new BigNumber(0);
        }
        // The mining hub fallback applies only when no controller position is stored, which
        // mirrors the source choice in getAvailableEnergy.
        if (!remaining.isEmpty() && jointController == null) {
            CosmicMiningHubBlockEntity source = adjacentMiningHub();
            if (source == null || !source.consumeOreProcessingEnergy(remaining)) return false;
        }
        // The local pool is debited last, so it is unchanged when the controller or hub refuses.
        if (!local.isEmpty()) energy = energy.deepCopy().subtract(local);
        m_6596_();
        return true;
    }

    /**
     * Sums the local pool with at most one external source, chosen by the same rules as
     * consumeEnergy so the pre-check there matches what can be drawn.
     */
    public BigNumber getAvailableEnergy() {
        BigNumber result = energy.deepCopy();
        BiologicalJointControllerBlockEntity controller = jointController();
        if (controller != null) {
            result.add(controller.getAvailableEnergy());
        } else if (jointController == null) {
            CosmicMiningHubBlockEntity source = adjacentMiningHub();
            if (source != null) result.add(source.getAvailableOreProcessingEnergy());
        }
        return result;
    }

    /**
     * Scans the six neighbours in Direction.values() order and returns the first loaded
     * CosmicMiningHubBlockEntity whose owner FTBTeamsHubAccess lets this owner access and which is
     * itself an active hub. Returns null when there is none.
     */
    protected CosmicMiningHubBlockEntity adjacentMiningHub() {
        if (f_58857_ == null) return null;
        for (Direction side : Direction.values()) {
            BlockPos pos = f_58858_.m_121945_(side);
            if (f_58857_.m_46805_(pos)
                    && f_58857_.m_7702_(pos) instanceof CosmicMiningHubBlockEntity hub
                    && FTBTeamsHubAccess.canAccess(ownerUuid, hub.ownerUuid())
                    && hub.isActiveHub()) {
                return hub;
            }
        }
        return null;
    }

    /**
     * Upgrade levels are stored as decimal strings because BigInteger has no fixed width; the
     * controller position is stored as a packed long. ownershipReleased and legacyProgressImported
     * are not written.
     */
    protected void saveBase(CompoundTag tag) {
        tag.m_128362_("biologicalMachineIdentity", machineIdentity);
        if (jointController != null) tag.m_128356_("biologicalJointController", jointController.m_121878_());
        if (ownerUuid != null) tag.m_128362_("ownerUuid", ownerUuid);
        tag.m_128365_("energy", energy.toTag());
        tag.m_128359_("parallelUpgradeLevelBig", parallelUpgradeLevel.toString());
        tag.m_128359_("outputUpgradeLevelBig", outputUpgradeLevel.toString());
        tag.m_128359_("energyUpgradeLevelBig", energyUpgradeLevel.toString());
        tag.m_128356_("cycle", cycle);
        tag.m_128379_("running", running);
        tag.m_128379_("biologicalAscensionEnabled", ascensionEnabled);
        tag.m_128365_("output", output.save());
        tag.m_128365_("ae2ExportSettings", ae2ExportSettings.save());
    }

    /**
     * Every missing or malformed key falls back rather than failing: a new random identity, a null
     * controller and owner, zero energy, zero levels and cycle, and running defaulting to true.
     */
    protected void loadBase(CompoundTag tag) {
        machineIdentity = tag.m_128403_("biologicalMachineIdentity")
                ? tag.m_128342_("biologicalMachineIdentity") : UUID.randomUUID();
        jointController = tag.m_128425_("biologicalJointController", Tag.TAG_LONG)
                ? BlockPos.m_122022_(tag.m_128454_("biologicalJointController")) : null;
        ownerUuid = tag.m_128403_("ownerUuid") ? tag.m_128342_("ownerUuid") : null;
        legacyProgressImported = false;
        energy = readEnergy(tag, "energy", new BigNumber(0));
        parallelUpgradeLevel = readBigInteger(tag, "parallelUpgradeLevelBig");
        outputUpgradeLevel = readBigInteger(tag, "outputUpgradeLevelBig");
        energyUpgradeLevel = readBigInteger(tag, "energyUpgradeLevelBig");
        cycle = tag.m_128425_("cycle", Tag.TAG_LONG) ? tag.m_128454_("cycle") : 0L;
        // True unless a byte tag is present and false, so older data without the key loads as
        // running.
        running = !tag.m_128425_("running", Tag.TAG_BYTE) || tag.m_128471_("running");
        ascensionEnabled = tag.m_128471_("biologicalAscensionEnabled");
        if (tag.m_128425_("output", Tag.TAG_COMPOUND)) output.load(tag.m_128469_("output"));
        // Corrupt export settings are cleared instead of aborting the rest of the load.
        if (tag.m_128425_("ae2ExportSettings", Tag.TAG_COMPOUND)) {
            try {
                ae2ExportSettings.load(tag.m_128469_("ae2ExportSettings"));
            } catch (RuntimeException ignored) {
                ae2ExportSettings.clear();
            }
        }
    }

    /**
     * Non-numeric text raises NumberFormatException, which is caught, and negatives are clamped:
     * "-5" gives 0, "abc" gives 0, "12" gives 12.
     */
    private static BigInteger readBigInteger(CompoundTag tag, String key) {
        try {
            return tag.m_128425_(key, Tag.TAG_STRING)
                    ? new BigInteger(tag.m_128461_(key)).max(BigInteger.ZERO) : BigInteger.ZERO;
        } catch (RuntimeException ignored) {
            return BigInteger.ZERO;
        }
    }

    /**
     * Ignored for a null owner, a removed entity or a released hub. Assigning the same owner
     * changes nothing; a new owner is stored and isActiveHub runs at once so the ownership slot is
     * claimed immediately.
     */
    public void setOwner(UUID owner) {
        if (owner == null || m_58901_() || ownershipReleased) return;
        if (owner.equals(ownerUuid)) {
            ownershipReleased = false;
            return;
        }
        ownerUuid = owner;
        ownershipReleased = false;
        m_6596_();
        isActiveHub();
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public UUID machineIdentity() {
        return machineIdentity;
    }

    public BlockPos jointControllerPosition() {
        return jointController;
    }

    /**
     * True when unbound, or when asked about the controller this hub is already bound to, so
     * rebinding to the same controller is allowed.
     */
    public boolean isAvailableForJointBinding(BlockPos controller) {
        return jointController == null || controller != null && controller.equals(jointController);
    }

    /**
     * Passing null unbinds, which re-enables the adjacent mining hub energy fallback.
     */
    public void bindJointController(BlockPos pos) {
        jointController = pos == null ? null : pos.m_7949_();
        m_6596_();
    }

    /**
     * The team lookup is passed lazily, so FTBTeamsHubAccess is only consulted when the two owners
     * differ; both owners must be non-null.
     */
    public boolean canCoordinateWith(BiologicalHubBlockEntity other) {
        return other != null && f_58857_ != null && f_58857_ == other.f_58857_
                && !m_58901_() && !other.m_58901_()
                && sameOwnerOrTeam(ownerUuid, other.ownerUuid, () -> sameTeam(ownerUuid, other.ownerUuid));
    }

    /**
     * Resolves only when the position is loaded and the controller there confirms it operates this
     * hub; otherwise it returns null while the stored position stays unchanged.
     */
    public BiologicalJointControllerBlockEntity jointController() {
        if (jointController == null || f_58857_ == null || !f_58857_.m_46805_(jointController)) return null;
        return f_58857_.m_7702_(jointController) instanceof BiologicalJointControllerBlockEntity controller
                && controller.operates(this) ? controller : null;
    }

    /**
     * A hub with a stored controller position cannot operate while that controller does not
     * resolve.
     */
    public boolean canOperate() {
        return isActiveHub() && (jointController == null || jointController() != null);
    }

    /**
     * Strips keys tied to a position or grid so the tag can be reapplied at another place; the
     * joint assembly keys are kept only when this is the controller itself.
     */
    public CompoundTag portableData() {
        CompoundTag tag = m_187480_();
        tag.m_128473_("biologicalJointController");
        if (!(this instanceof BiologicalJointControllerBlockEntity)) {
            tag.m_128473_("jointAssembled");
            tag.m_128473_("jointCaptureIdentity");
            tag.m_128473_("jointProcessorIdentity");
        }
        tag.m_128473_("dysonMiningGrid");
        tag.m_128473_("ae2GridNode");
        return tag;
    }

    /**
     * energyPerInput uses 1 as the base amount and energyPerFullBatch uses the parallel capacity.
     * upgradeAffordable applies the same canOperate and energy-versus-cost test that
     * purchaseUpgrade relies on.
     */
    protected ClientboundOpenBiologicalHubPacket withMetrics(ClientboundOpenBiologicalHubPacket packet,
                                                             int intervalTicks) {
        boolean ascension = ascensionEnabled();
        packet.parallelLevel = parallelUpgradeLevel().toString();
        packet.outputLevel = outputUpgradeLevel().toString();
        packet.energyLevel = energyUpgradeLevel().toString();
        packet.parallelCapacity = NumberUtils.getCompactBigNumber(
                BiologicalUpgradeMath.parallel(parallelUpgradeLevel(), ascension));
        packet.outputMultiplier = NumberUtils.getCompactBigNumber(
                BiologicalUpgradeMath.output(outputUpgradeLevel(), ascension));
        packet.energyPerInput = NumberUtils.getCompactBigNumber(
                BiologicalUpgradeMath.energy(BigNumber.valueOf(1), energyUpgradeLevel(), ascension));
        packet.energyPerFullBatch = NumberUtils.getCompactBigNumber(BiologicalUpgradeMath.energy(
                BiologicalUpgradeMath.parallel(parallelUpgradeLevel(), ascension),
                energyUpgradeLevel(), ascension));
        packet.upgradeCost = NumberUtils.getCompactBigNumber(nextUpgradeCost());
        packet.upgradeAffordable = canOperate()
                && getAvailableEnergy().compareTo(nextUpgradeCost()) >= 0;
        packet.intervalTicks = intervalTicks;
        packet.jointBound = jointController != null;
        return packet;
    }

    /**
     * Null when there is no level, no server or no owner; otherwise it returns whatever the player
     * list lookup gives for the owner's UUID.
     */
    protected ServerPlayer ownerPlayer() {
        return f_58857_ == null || f_58857_.m_7654_() == null || ownerUuid == null ? null
                : f_58857_.m_7654_().m_6846_().m_11259_(ownerUuid);
    }

    /**
     * Passes only while the level flag f_46443_ is false, then delegates to the UUID overload with
     * an FTB Teams check.
     */
    public boolean canUse(Player player) {
        return player != null && f_58857_ != null && !f_58857_.f_46443_
                && canUse(player.m_20148_(),
                () -> FTBTeamsHubAccess.canAccess(player.m_20148_(), ownerUuid));
    }

    /**
     * The owner match short-circuits, so teamAccess runs only for other players; a released or
     * removed hub, or a missing owner, denies everyone.
     */
    boolean canUse(UUID playerUuid, BooleanSupplier teamAccess) {
        return !ownershipReleased && !m_58901_() && ownerUuid != null && playerUuid != null
                && (ownerUuid.equals(playerUuid) || teamAccess.getAsBoolean());
    }

    /**
     * Has side effects: each call tries to claim the owner's slot for this type, so the many
     * checks that call it also keep the claim current. If another position holds the slot, it
     * releases that record only when the predicate proves the holder missing, then claims again.
     */
    public boolean isActiveHub() {
        if (ownershipReleased || m_58901_() || f_58857_ == null || f_58857_.f_46443_
                || ownerUuid == null) return false;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        if (ownership == null) return false;
        if (ownership.claim(ownershipType, ownerUuid, f_58857_.m_46472_(), f_58858_)) return true;
        // The recorded hub counts as missing when its block is gone or it belongs to another type or owner.
        boolean released = ownership.releaseIfKnownMissing(ownershipType, ownerUuid, active -> {
            // An absent server or level, or an unloaded chunk, counts as not provably missing, so
            // the current holder keeps the slot.
            if (f_58857_.m_7654_() == null) return false;
            ServerLevel activeLevel = f_58857_.m_7654_().m_129880_(active.m_122640_());
            // A shift by 4 turns block coordinates into chunk coordinates: x 37 gives 2, and x -1
            // gives -1 because the shift rounds toward negative infinity.
            if (activeLevel == null || !activeLevel.m_7232_(
                    active.m_122646_().m_123341_() >> 4, active.m_122646_().m_123343_() >> 4)) return false;
            if (!activeLevel.m_8055_(active.m_122646_()).m_60713_(m_58900_().m_60734_())) return true;
            BlockEntity blockEntity = activeLevel.m_7702_(active.m_122646_());
            // A matching block with no hub entity, or with a removed one, is not treated as
            // missing.
            return blockEntity instanceof BiologicalHubBlockEntity activeHub
                    && !activeHub.m_58901_() && activeHub.ownerUuid() != null
                    && (!ownershipType.equals(activeHub.ownershipType)
                    || !ownerUuid.equals(activeHub.ownerUuid()));
        });
        return released && ownership.claim(ownershipType, ownerUuid,
                f_58857_.m_46472_(), f_58858_);
    }

    /**
     * The flag is set before the early return, so even without an owner or server data this
     * instance becomes permanently inactive.
     */
    public void releaseOwnership() {
        ownershipReleased = true;
        if (f_58857_ == null || f_58857_.f_46443_ || ownerUuid == null) return;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        if (ownership != null) {
            ownership.release(ownershipType, ownerUuid, f_58857_.m_46472_(), f_58858_);
        }
    }

    public BiologicalLootInventory getOutputInventory() {
        return output;
    }

    /**
     * Requires use rights, an active hub, the same level and a distance within 64.0 from the
     * player to this hub.
     */
    public void takeOutput(ServerPlayer player) {
        if (canUse(player) && isActiveHub() && player.m_9236_() == f_58857_
                && !(player.m_20183_().m_123331_(f_58858_) > 64.0)) transferOutputTo(player);
    }

    /**
     * Both the controller and this hub must grant use, and this hub must be the controller's
     * capture or processor; the distance is measured to the controller rather than to this hub.
     */
    void takeOutputFromController(ServerPlayer player, BiologicalJointControllerBlockEntity controller) {
        if (controller == null || !controller.canUse(player) || !canUse(player)
                || !isActiveHub() || !controller.canCoordinateWith(this)
                || player.m_9236_() != f_58857_
                || player.m_20183_().m_123331_(controller.m_58899_()) > 64.0
                || controller.capture() != this && controller.processor() != this) return;
        transferOutputTo(player);
    }

    /**
     * The finally block marks the entity changed even when the transfer throws partway.
     */
    private void transferOutputTo(ServerPlayer player) {
        try {
            output.transferFirstInsertable(player.m_150109_()::m_36054_);
        } finally {
            m_6596_();
        }
    }

    /**
     * Requires the same level, a distance of 1 between positions, both entities still present at
     * their own positions, both hubs active, and the same owner or team.
     */
    protected boolean canShareInventoryWith(BiologicalHubBlockEntity other) {
        return other != null && f_58857_ != null && f_58857_ == other.f_58857_
                && f_58858_.m_123333_(other.f_58858_) == 1
                && f_58857_.m_46805_(other.f_58858_)
                && f_58857_.m_7702_(f_58858_) == this
                && f_58857_.m_7702_(other.f_58858_) == other
                && isActiveHub() && other.isActiveHub() && sameOwnerOrTeam(ownerUuid, other.ownerUuid,
                () -> sameTeam(ownerUuid, other.ownerUuid));
    }

    /**
     * Either UUID being null returns false before teamAccess is evaluated.
     */
    static boolean sameOwnerOrTeam(UUID first, UUID second, BooleanSupplier teamAccess) {
        return first != null && second != null && (first.equals(second) || teamAccess.getAsBoolean());
    }

    protected static boolean sameTeam(UUID first, UUID second) {
        return FTBTeamsHubAccess.canAccess(first, second);
    }

    /**
     * On a missing or unreadable tag the caller's fallback instance itself is returned, not a
     * copy.
     */
    protected static BigNumber readEnergy(CompoundTag tag, String key, BigNumber fallback) {
        if (!tag.m_128425_(key, Tag.TAG_COMPOUND)) return fallback;
        try {
            return BigNumber.fromTag(tag.m_128469_(key)).deepCopy();
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    public IItemHandler getOutputHandler() {
        return outputHandler;
    }

    public OreProcessingExportSettings getAE2ExportSettings() {
        return ae2ExportSettings;
    }

    public BigInteger parallelUpgradeLevel() {
        return parallelUpgradeLevel;
    }

    public BigInteger outputUpgradeLevel() {
        return outputUpgradeLevel;
    }

    public BigInteger energyUpgradeLevel() {
        return energyUpgradeLevel;
    }

    public long cycle() {
        return cycle;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean ascensionUnlocked() {
        if (f_58857_ == null || f_58857_.f_46443_ || ownerUuid == null) return false;
        BiologicalProgressSavedData progress = BiologicalProgressSavedData.get(f_58857_);
        return progress != null && progress.isUnlocked(ownerUuid);
    }

    /**
     * Both the stored flag and the owner's unlock are needed, so losing the unlock disables
     * ascension without clearing the stored flag.
     */
    public boolean ascensionEnabled() {
        return ascensionEnabled && ascensionUnlocked();
    }

    public void toggleRunning() {
        running = !running;
        m_6596_();
    }

    /**
     * Enabling is refused when the owner has not unlocked ascension, so the stored flag stays
     * false.
     */
    public void setAscensionEnabled(boolean enabled) {
        ascensionEnabled = enabled && ascensionUnlocked();
        m_6596_();
    }

    /**
     * Null or negative inputs become zero, keeping every level non-negative.
     */
    public void setUpgradeLevels(BigInteger parallel, BigInteger output,
                                 BigInteger energy) {
        parallelUpgradeLevel = nonNegative(parallel);
        outputUpgradeLevel = nonNegative(output);
        energyUpgradeLevel = nonNegative(energy);
        m_6596_();
    }

    /**
     * The cost depends only on the total of all three levels: parallel 2, output 1 and energy 0
     * pass 3 to replacementQiPointCost.
     */
    public BigNumber nextUpgradeCost() {
        return OreProcessingMath.replacementQiPointCost(parallelUpgradeLevel.add(outputUpgradeLevel)
                .add(energyUpgradeLevel));
    }

    /**
     * The name is validated before any energy is spent, so an unknown upgrade costs nothing and
     * the default branch cannot be reached.
     */
    public boolean purchaseUpgrade(String upgrade) {
        if (!"parallel".equals(upgrade) && !"output".equals(upgrade) && !"energy".equals(upgrade)) {
            return false;
        }
        if (!canOperate() || !consumeEnergy(nextUpgradeCost())) return false;
        switch (upgrade) {
            case "parallel" -> parallelUpgradeLevel = parallelUpgradeLevel.add(BigInteger.ONE);
            case "output" -> outputUpgradeLevel = outputUpgradeLevel.add(BigInteger.ONE);
            case "energy" -> energyUpgradeLevel = energyUpgradeLevel.add(BigInteger.ONE);
            default -> throw new IllegalArgumentException(upgrade);
        }
        m_6596_();
        return true;
    }

    /**
     * When the progress data is unavailable the flag stays false, so a later call retries the
     * merge.
     */
    protected void importLegacyProgress(BigNumber captured, BigNumber processed) {
        if (legacyProgressImported || ownerUuid == null || f_58857_ == null
                || f_58857_.f_46443_) return;
        BiologicalProgressSavedData progress = BiologicalProgressSavedData.get(f_58857_);
        if (progress != null) {
            progress.mergeLegacyProgress(ownerUuid, captured, processed);
            legacyProgressImported = true;
        }
    }

    protected void recordCapture(BigNumber amount) {
        BiologicalProgressSavedData progress = BiologicalProgressSavedData.get(f_58857_);
        if (progress != null) progress.recordCapture(ownerUuid, amount);
    }

    protected void recordProcessing(BigNumber amount) {
        BiologicalProgressSavedData progress = BiologicalProgressSavedData.get(f_58857_);
        if (progress != null) progress.recordProcessing(ownerUuid, amount);
    }

    private static BigInteger nonNegative(BigInteger value) {
        return value == null ? BigInteger.ZERO : value.max(BigInteger.ZERO);
    }

    /**
     * Extract-only view. Inserts are refused by returning the stack unchanged, and while the hub
     * is inactive the slots read as empty although getSlots still reports the full count.
     */
    private final class OutputHandler implements IItemHandler {

        @Override
        public int getSlots() {
            return output.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return isActiveHub() ? output.getStackInSlot(slot) : ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!isActiveHub()) return ItemStack.f_41583_;
            if (!isActiveHub()) return ItemStack.f_41583_;
            ItemStack stack = output.extract(slot, amount, simulate);
            // Only a real, non-empty extraction marks the entity changed.
            if (!simulate && !stack.m_41619_()) m_6596_();
            return stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }

    /**
     * Accepts any positive amount in full with no cap, adding it to the pool in place; extraction
     * is disabled.
     */
    private final class BigEnergyStorage implements IBigNumberEnergyStorage {

        @Override
        public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) {
            if (maxReceive == null || maxReceive.signum() <= 0) return new BigNumber(0);
            if (!simulate) {
                energy.add(maxReceive.deepCopy());
                m_6596_();
            }
            return maxReceive.deepCopy();
        }

        @Override
        public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
            return new BigNumber(0);
        }

        @Override
        public BigNumber getEnergyStored() {
            return energy.deepCopy();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * Reports Long.MAX_VALUE as capacity and accepts every positive amount in full, so Flux
     * senders never see this storage as full.
     */
    private final class FluxEnergyStorage implements IFNEnergyStorage {

        @Override
        public long receiveEnergyL(long maxReceive, boolean simulate) {
            if (maxReceive <= 0L) return 0L;
            if (!simulate) {
                energy.addEnergy(maxReceive);
                m_6596_();
            }
            return maxReceive;
        }

        @Override
        public long extractEnergyL(long maxExtract, boolean simulate) {
            return 0L;
        }

        @Override
        public long getEnergyStoredL() {
            return energy.getEnergyStoredLong();
        }

        @Override
        public long getMaxEnergyStoredL() {
            return Long.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * Reported storage is clamped to the int range, so 5,000,000,000 stored reads as 2,147,483,647
     * while the real pool keeps the full value.
     */
    private final class ForgeEnergyStorage implements IEnergyStorage {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0) return 0;
            if (!simulate) {
                energy.addEnergy(maxReceive);
                m_6596_();
            }
            return maxReceive;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, energy.getEnergyStoredLong());
        }

        @Override
        public int getMaxEnergyStored() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    public IBigNumberEnergyStorage getBigEnergyStorage() {
        return bigEnergyStorage;
    }

    public IFNEnergyStorage getFluxEnergyStorage() {
        return fluxEnergyStorage;
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return forgeEnergyStorage;
    }
}
