package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * How the mining ports show their exact ledger amounts to AE2, which counts in longs; and the
 * read-only ME storage a port's node (or the ore processing hub's) mounts over such a ledger, as
 * 001's MiningPortStorage did for storage buses. Nothing can be inserted; extraction takes whole
 * units from the ledger.
 */
final class MiningPortMEStorage implements MEStorage {
    /**
     * The most offered at once: larger balances show this cap, a quarter of Long.MAX_VALUE, so that
     * AE2 can add several such counts without overflowing (the value the 001 port storage used).
     */
    static final long LIMIT = Long.MAX_VALUE / 4L;

    /** The ledger shown now; null while there is none (a port reaching no hub). */
    private final Supplier<AbsoluteMiningInventory> ledger;
    /** Told after an extraction, so the owner saves and the grid remounts. */
    private final Runnable changed;
    private final DysonStorageCellInventory.Kind kind;
    private final Component description;

    private MiningPortMEStorage(Supplier<AbsoluteMiningInventory> ledger, Runnable changed,
            DysonStorageCellInventory.Kind kind, BlockEntity owner) {
        this.ledger = ledger;
        this.changed = changed;
        this.kind = kind;
        this.description = owner.m_58900_().m_60734_().m_49954_();
    }

    /**
     * The mined items (ITEM) or fluids (FLUID) of the hub the port's cluster reaches, looked up on
     * every call so the storage follows the cluster as it changes.
     */
    static MiningPortMEStorage minedOutput(BlockEntity port, Supplier<CosmicMiningHubBlockEntity> hub,
            DysonStorageCellInventory.Kind kind) {
        return new MiningPortMEStorage(() -> {
            CosmicMiningHubBlockEntity current = hub.get();
            return current == null ? null : current.getAbsoluteMiningInventory();
        }, () -> {
            CosmicMiningHubBlockEntity current = hub.get();
            if (current != null) current.markExternalOutputChanged();
        }, kind, port);
    }

    /** The ore processing hub's product ledger (001 let storage buses read it too). */
    static MiningPortMEStorage products(OreProcessingHubBlockEntity hub) {
        return new MiningPortMEStorage(hub::getProductInventory, hub::markExternalOutputChanged,
                DysonStorageCellInventory.Kind.ITEM, hub);
    }

    /** The whole part of the amount, capped at LIMIT; 0 for a missing or non-positive amount. */
    static long quote(BigNumber amount) {
        return amount == null ? 0L : amount.quoteChunk(LIMIT);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        AbsoluteMiningInventory inventory = ledger.get();
        if (inventory == null) return;
        boolean items = kind == DysonStorageCellInventory.Kind.ITEM;
        for (AbsoluteMiningInventory.ExactEntry entry : items ? inventory.itemEntries() : inventory.fluidEntries()) {
            AEKey key = DysonStorageKeyResolver.key(entry.id(), kind);
            long shown = quote(entry.amount());
            if (key != null && shown > 0L) out.add(key, shown);
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        ResourceLocation id = DysonStorageKeyResolver.id(what, kind);
        AbsoluteMiningInventory inventory = id == null || amount <= 0L ? null : ledger.get();
        if (inventory == null) return 0L;
        boolean simulate = mode == Actionable.SIMULATE;
        // Each extraction takes at most the cap used for display.
        long wanted = Math.min(amount, LIMIT);
        long taken = kind == DysonStorageCellInventory.Kind.ITEM
                ? inventory.extractItem(id, wanted, simulate)
                : inventory.extractFluid(id, wanted, simulate);
        if (taken > 0L && !simulate) changed.run();
        return taken;
    }

    @Override
    public Component getDescription() {
        return description;
    }
}
