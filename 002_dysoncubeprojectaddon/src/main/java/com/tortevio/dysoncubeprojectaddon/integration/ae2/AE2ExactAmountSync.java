package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.me.storage.DriveWatcher;
import appeng.menu.me.common.MEStorageMenu;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundAE2ExactAmountsPacket;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends an ME terminal's client the exact totals of the keys stored in Dyson cells, which AE2's
 * long amounts can't show. Each cell counts once however many mounts expose it; ordinary storage
 * holding the same keys is added, so a total covers all the network sees.
 */
public final class AE2ExactAmountSync {
    private AE2ExactAmountSync() {
    }

    /**
     * Sends the menu's amounts when they differ from the previous signature and returns the new
     * signature (the previous one on the client side, where nothing is sent).
     */
    public static String synchronize(MEStorageMenu menu, String previous) {
        if (!(menu.getPlayer() instanceof ServerPlayer player)) {
            return previous;
        }
        ListTag entries = new ListTag();
        collect(menu).forEach((key, amount) -> {
            CompoundTag entry = new CompoundTag();
            String exact = amount.display();
            entry.m_128365_("key", key.toTagGeneric());
            entry.m_128359_("compact", NumberUtils.getAeCompactAmount(exact));
            entry.m_128359_("exact", exact);
            entry.m_128359_("storage", NumberUtils.getCompactBigNumberStorageCalculation(amount.displayNumber()));
            entries.add(entry);
        });
        CompoundTag amounts = new CompoundTag();
        amounts.m_128365_("amounts", entries);
        String signature = amounts.toString();
        // An unchanged view sends nothing; the first call (null) always sends, even when empty.
        if (!signature.equals(previous)) {
            DysonCubeProject.sendTo(new ClientboundAE2ExactAmountsPacket(menu.f_38840_, amounts), player);
        }
        return signature;
    }

    private static Map<AEKey, DysonStorageAmount> collect(MEStorageMenu menu) {
        IGridNode node = menu.getNetworkNode();
        if (node == null || !node.isActive() || node.getGrid() == null
                || !(node.getGrid().getStorageService().getInventory() instanceof AE2ExactAmountStorageView view)) {
            return Map.of();
        }
        List<MEStorage> storages = view.dcpAddon$amountStorages();
        Map<AEKey, List<DysonStorageAmount>> exact = new LinkedHashMap<>();
        Set<DysonStorageCellInventory> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<MEStorage> ordinary = new ArrayList<>();
        for (MEStorage storage : storages) {
            Object inner = storage instanceof DriveWatcher watcher ? watcher.getCell() : storage;
            if (!(inner instanceof DysonStorageCellInventory cell)) {
                ordinary.add(storage);
                continue;
            }
            if (!seen.add(cell)) continue;
            for (DysonStorageCellInventory.ExactEntry entry : cell.exactEntries()) {
                AEKey key = DysonStorageKeyResolver.key(entry.id(), cell.kind());
                if (key != null && !entry.amount().isZero()) {
                    exact.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry.amount());
                }
            }
        }
        if (exact.isEmpty()) return Map.of();
        for (MEStorage storage : ordinary) {
            KeyCounter stacks = new KeyCounter();
            storage.getAvailableStacks(stacks);
            for (var stack : stacks) {
                List<DysonStorageAmount> parts = exact.get(stack.getKey());
                if (parts != null && stack.getLongValue() > 0) {
                    parts.add(DysonStorageAmount.finite(stack.getLongValue()));
                }
            }
        }
        Map<AEKey, DysonStorageAmount> totals = new LinkedHashMap<>();
        exact.forEach((key, parts) -> totals.put(key, DysonStorageAmount.sumForDisplay(parts)));
        return totals;
    }
}
