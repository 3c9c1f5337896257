/*
 * Keeps per-player captured and processed totals in one saved-data object stored on the overworld,
 * so every dimension reads and writes the same counts. get resolves that object; the record and
 * merge methods change counters and mark the data dirty, and save and load convert the map to and
 * from a players tag keyed by UUID text. isUnlocked compares both totals against the threshold in
 * BiologicalUpgradeMath.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld-owned, per-player capture and processing history for the biological upgrade unlock. */
public final class BiologicalProgressSavedData extends SavedData {
    private static final String ID = "dyson_biological_progress";
    private static final String PLAYERS = "players";

    /**
     * An owner is added on its first recorded change or merge and is never removed.
     */
    private final Map<UUID, Progress> players = new HashMap<>();

    public static BiologicalProgressSavedData get(Level level) {
        // Returns null when any step of the lookup yields null; otherwise the overworld's storage
        // loads the data with load or creates it with the no-argument constructor.
        if (level == null || level.m_7654_() == null) return null;
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(
                BiologicalProgressSavedData::load,
                BiologicalProgressSavedData::new,
                ID);
    }

    public BigNumber captured(UUID owner) {
        Progress progress = players.get(owner);
        // Unknown owners read as zero; known owners get deepCopy of the stored counter.
        return progress == null ? new BigNumber(0L) : progress.captured.deepCopy();
    }

    public BigNumber processed(UUID owner) {
        Progress progress = players.get(owner);
        return progress == null ? new BigNumber(0L) : progress.processed.deepCopy();
    }

    public boolean isUnlocked(UUID owner) {
        // Needs both counters at 1,000,000 or more, so 1,000,000 captured with 999,999 processed
        // stays locked.
        return owner != null && BiologicalUpgradeMath.unlocked(captured(owner), processed(owner));
    }

    public void recordCapture(UUID owner, BigNumber amount) {
        record(owner, amount, true);
    }

    public void recordProcessing(UUID owner, BigNumber amount) {
        record(owner, amount, false);
    }

    public void mergeLegacyProgress(UUID owner, BigNumber captured, BigNumber processed) {
        // Each counter only rises: a legacy value replaces the stored one when strictly larger,
        // and null or negative values are ignored. Example: with 500 stored, a legacy 300 keeps
        // 500 and a legacy 800 sets 800.
        if (owner == null) return;
        // The entry is created even when neither value wins, but the data is marked dirty only on
        // a change.
        Progress progress = players.computeIfAbsent(owner, ignored -> new Progress());
        boolean changed = false;
        if (captured != null && captured.signum() >= 0 && captured.compareTo(progress.captured) > 0) {
            progress.captured = captured.deepCopy();
            changed = true;
        }
        if (processed != null && processed.signum() >= 0
                && processed.compareTo(progress.processed) > 0) {
            progress.processed = processed.deepCopy();
            changed = true;
        }
        if (changed) m_77762_();
    }

    private void record(UUID owner, BigNumber amount, boolean capture) {
        // Null owners, null amounts and amounts of zero or less are dropped with no change and no
        // dirty mark.
        if (owner == null || amount == null || amount.signum() <= 0) return;
        Progress progress = players.computeIfAbsent(owner, ignored -> new Progress());
        (capture ? progress.captured : progress.processed).add(amount.deepCopy());
        m_77762_();
    }

    public static BiologicalProgressSavedData load(CompoundTag tag) {
        BiologicalProgressSavedData data = new BiologicalProgressSavedData();
        CompoundTag savedPlayers = tag.m_128469_(PLAYERS);
        // Keys that are not valid UUID strings are skipped rather than failing the whole load.
        for (String encodedOwner : savedPlayers.m_128431_()) {
            UUID owner;
            try {
                owner = UUID.fromString(encodedOwner);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            CompoundTag savedProgress = savedPlayers.m_128469_(encodedOwner);
            data.players.put(owner, new Progress(
                    readCount(savedProgress, "captured"),
                    readCount(savedProgress, "processed")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag savedPlayers = new CompoundTag();
        players.forEach((owner, progress) -> {
            CompoundTag savedProgress = new CompoundTag();
            savedProgress.m_128365_("captured", progress.captured.toTag());
            savedProgress.m_128365_("processed", progress.processed.toTag());
            savedPlayers.m_128365_(owner.toString(), savedProgress);
        });
        tag.m_128365_(PLAYERS, savedPlayers);
        return tag;
    }

    /**
     * A count that fromTag rejects with a runtime exception, or that is negative, loads as zero,
     * so one damaged entry does not block the rest.
     */
    private static BigNumber readCount(CompoundTag tag, String key) {
        try {
            BigNumber count = BigNumber.fromTag(tag.m_128469_(key));
            return count.signum() < 0 ? new BigNumber(0L) : count;
        } catch (RuntimeException invalid) {
            return new BigNumber(0L);
        }
    }

    private static final class Progress {
        /**
         * Not final because mergeLegacyProgress replaces these counters outright while record adds
         * to them.
         */
        private BigNumber captured;
        private BigNumber processed;

        private Progress() {
            this(new BigNumber(0L), new BigNumber(0L));
        }

        private Progress(BigNumber captured, BigNumber processed) {
            this.captured = captured;
            this.processed = processed;
        }
    }
}
