package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.api.stacks.AEKey;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Exact amounts the server sent for each open ME terminal menu, by container id. */
public final class AE2ExactAmountClientCache {
    private static final Map<Integer, Map<AEKey, ExactAmount>> AMOUNTS = new ConcurrentHashMap<>();

    private AE2ExactAmountClientCache() {
    }

    /** The key's amount in that menu, or null when the server sent none. */
    public static ExactAmount get(int containerId, AEKey key) {
        Map<AEKey, ExactAmount> amounts = AMOUNTS.get(containerId);
        return amounts == null || key == null ? null : amounts.get(key);
    }

    public static void clear(int containerId) {
        AMOUNTS.remove(containerId);
    }

    /** Replaces the menu's amounts with those of a sync packet; unreadable keys are skipped. */
    public static void accept(int containerId, CompoundTag tag) {
        Map<AEKey, ExactAmount> amounts = new HashMap<>();
        ListTag entries = tag.m_128437_("amounts", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            AEKey key = AEKey.fromTagGeneric(entry.m_128469_("key"));
            if (key != null) {
                amounts.put(key, new ExactAmount(entry.m_128461_("compact"), entry.m_128461_("exact"),
                        entry.m_128461_("storage")));
            }
        }
        if (amounts.isEmpty()) {
            AMOUNTS.remove(containerId);
        } else {
            AMOUNTS.put(containerId, amounts);
        }
    }

    /** The slot label, the exact count and the stored value as the tooltip shows them. */
    public record ExactAmount(String compact, String exact, String storage) {
    }
}
