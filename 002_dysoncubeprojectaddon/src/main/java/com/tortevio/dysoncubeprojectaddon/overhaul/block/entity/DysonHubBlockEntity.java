package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.integration.ftbteams.FTBTeamsHubAccess;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundDysonSphereProgressPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenDysonHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.UniverseHierarchy;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.world.HubOwnershipSavedData;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/**
 * A player's Dyson hub: it shows the Dyson progress and hands out the energy of one sphere, by
 * default the owner's own, chosen with the energy source buttons. Only one hub per owner is active
 * (a HubOwnershipSavedData claim); an inactive hub gives no energy.
 */
public class DysonHubBlockEntity extends BlockEntity {
    private static final String OWNERSHIP_TYPE = "dyson_hub";
    /** Use reach, squared: 8 blocks. */
    private static final double MAX_USE_DISTANCE_SQ = 64.0;

    private final ExtractOnlyEnergy energy = new ExtractOnlyEnergy(this::extract, this::stored, this::isActiveHub);
    private UUID owner;
    private String source = "";

    public DysonHubBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getDysonHubBEType(), pos, state);
    }

    public UUID ownerUuid() {
        return owner;
    }

    /** The first user becomes the owner; the owner's own sphere is the starting source. */
    public void setOwner(UUID player) {
        owner = player;
        source = player.toString();
        m_6596_();
    }

    /** The owner or a teammate, on the server, within 8 blocks of an active hub. */
    public boolean canUse(Player player) {
        return player != null && f_58857_ != null && !f_58857_.f_46443_ && owner != null
                && player.m_9236_() == f_58857_
                && player.m_20183_().m_123331_(f_58858_) <= MAX_USE_DISTANCE_SQ
                && (owner.equals(player.m_20148_()) || FTBTeamsHubAccess.canAccess(player.m_20148_(), owner))
                && isActiveHub();
    }

    /** Claims the owner's single hub slot; a second hub of the same owner stays inactive. */
    public boolean isActiveHub() {
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_() || owner == null) return false;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        return ownership != null && ownership.claim(OWNERSHIP_TYPE, owner, f_58857_.m_46472_(), f_58858_);
    }

    /** Gives the claim up when the hub is broken, so another hub of the owner can take over. */
    public void releaseOwnership() {
        if (f_58857_ == null || f_58857_.f_46443_ || owner == null) return;
        HubOwnershipSavedData ownership = HubOwnershipSavedData.get(f_58857_);
        if (ownership != null) ownership.release(OWNERSHIP_TYPE, owner, f_58857_.m_46472_(), f_58858_);
    }

    /** The selected sphere, or the owner's own when the selected one no longer exists. */
    public String sourceId() {
        DysonSphereProgressSavedData data = progress();
        return data == null || data.getSphere(source) == null ? (owner == null ? "" : owner.toString()) : source;
    }

    /** Steps to the next sphere in id order, wrapping around. */
    public void cycleEnergySource() {
        DysonSphereProgressSavedData data = progress();
        if (data == null) return;
        List<String> ids = new ArrayList<>();
        for (String id : data.getSpheres().keySet()) {
            if (!id.isEmpty()) ids.add(id);
        }
        if (ids.isEmpty()) return;
        // getSpheres is sorted by id; an unknown current id gives -1 and so the first sphere.
        source = ids.get((ids.indexOf(sourceId()) + 1) % ids.size());
        m_6596_();
    }

    /** Selects a sphere by id; an unknown id (other than the owner's own) is ignored. */
    public void setEnergySource(String value) {
        DysonSphereProgressSavedData data = progress();
        if (value == null || data == null
                || data.getSphere(value) == null && (owner == null || !value.equals(owner.toString()))) return;
        source = value;
        m_6596_();
    }

    /**
     * Sends the hub screen with the server's current progress and the source sphere's energy,
     * after the same progress as the client's copy, which the screen rebuilds from.
     */
    public void openGui(ServerPlayer player) {
        DysonSphereProgressSavedData data = progress();
        if (data == null) return;
        DysonCubeProject.sendTo(new ClientboundDysonSphereProgressPacket(data.clientCopy(sourceId())), player);
        DysonCubeProject.sendTo(createPacket(data), player);
    }

    private ClientboundOpenDysonHubPacket createPacket(DysonSphereProgressSavedData data) {
        DysonSphereStructure sphere = data.getSphere(sourceId());
        BigNumber generated = sphere == null ? new BigNumber(0L) : sphere.getRawEnergy();
        BigNumber stored = sphere == null ? new BigNumber(0L) : sphere.getStoredEnergy();
        AbsoluteInteger wrapped = data.getTotalWrappedExact();
        CosmicHeart heart = data.getCosmicHeart();
        AbsoluteInteger layers = heart.getHierarchyEffectLayersExact();
        // Same order and forms as ClientDysonSphere.createHubPacket, for the source sphere only.
        ClientboundOpenDysonHubPacket packet = new ClientboundOpenDysonHubPacket(
                data.getCurrentStarData().serializeToString(),
                sphere == null ? 0.0 : sphere.getCachedTotalPowerFE(), data.getTotalWrapped(),
                wrapped.toCalculationString(), UniverseHierarchy.getUnlockedLevel(wrapped).name(),
                NumberUtils.getDisplayAbsoluteInteger(UniverseHierarchy.effectiveBatchSize(wrapped, layers)),
                NumberUtils.getDisplayAbsoluteInteger(UniverseHierarchy.nextBatchThreshold(wrapped)),
                UniverseHierarchy.isBatchSizeCapped(wrapped, layers), data.isUniverseAwakened(),
                data.getMaximumDarkMatterResonanceExact().toCalculationString(), heart.isActive(),
                heart.getProgress().doubleValue(), heart.isComplete(), heart.getBatchCountDisplay(),
                NumberUtils.getDisplayAbsoluteInteger(data.getQueuedCosmicHeartsExact()),
                heart.getBeamProgressDisplay(), heart.getSolarPanelProgressDisplay(),
                NumberUtils.getCompactBigNumber(generated), NumberUtils.getCompactBigNumber(stored),
                NumberUtils.getCompactBigNumberStorageCalculation(generated),
                NumberUtils.getCompactBigNumberStorageCalculation(stored));
        packet.blockPos = f_58858_.m_121878_();
        return packet;
    }

    private DysonSphereProgressSavedData progress() {
        return f_58857_ == null ? null : DysonSphereProgressSavedData.get(f_58857_);
    }

    /** Takes FE from the source sphere of an active hub; progress is marked dirty after a real take. */
    private BigNumber extract(BigNumber maximum, boolean simulate) {
        DysonSphereProgressSavedData data = progress();
        DysonSphereStructure sphere = data == null || !isActiveHub() ? null : data.getSphere(sourceId());
        if (sphere == null) return new BigNumber(0L);
        BigNumber taken = sphere.extractEnergy(maximum, simulate);
        if (!simulate && taken.signum() > 0) data.m_77762_();
        return taken;
    }

    private BigNumber stored() {
        DysonSphereProgressSavedData data = progress();
        DysonSphereStructure sphere = data == null || !isActiveHub() ? null : data.getSphere(sourceId());
        return sphere == null ? new BigNumber(0L) : sphere.getStoredEnergy();
    }

    public IBigNumberEnergyStorage getBigEnergyStorage() {
        return energy.big;
    }

    public IFNEnergyStorage getFluxEnergyStorage() {
        return energy.flux;
    }

    public IEnergyStorage getForgeEnergyStorage() {
        return energy.forge;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("owner", owner);
        tag.m_128359_("source", source);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
        source = tag.m_128461_("source");
    }
}
