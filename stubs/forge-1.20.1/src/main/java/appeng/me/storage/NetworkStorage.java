// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.network.chat.Component;

/**
 * The network inventory: the mounted storages by priority, highest first. Inserts go to storages preferring the
 * key first, then to the rest, highest priority first; extracts take from the lowest priority first. Each
 * storage sees the caller's mode, so SIMULATE changes nothing.
 */
public class NetworkStorage implements MEStorage {
    private final NavigableMap<Integer, List<MEStorage>> priorityInventory = new TreeMap<>(Comparator.reverseOrder());

    public void mount(MEStorage storage, int priority) {
        if (storage == null || storage == this) return;
        priorityInventory.computeIfAbsent(priority, ignored -> new ArrayList<>()).add(storage);
    }

    public void clearMounts() {
        priorityInventory.clear();
    }

    /** The mounted storages in priority order. */
    public List<MEStorage> getMounts() {
        List<MEStorage> all = new ArrayList<>();
        priorityInventory.values().forEach(all::addAll);
        return all;
    }

    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        for (MEStorage storage : getMounts()) {
            if (storage.isPreferredStorageFor(what, source)) return true;
        }
        return false;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (what == null || amount <= 0) return 0;
        long inserted = 0;
        List<MEStorage> mounts = getMounts();
        List<MEStorage> rest = new ArrayList<>();
        for (MEStorage storage : mounts) {
            if (!storage.isPreferredStorageFor(what, source)) {
                rest.add(storage);
                continue;
            }
            inserted += storage.insert(what, amount - inserted, mode, source);
            if (inserted >= amount) return inserted;
        }
        for (MEStorage storage : rest) {
            inserted += storage.insert(what, amount - inserted, mode, source);
            if (inserted >= amount) break;
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (what == null || amount <= 0) return 0;
        long extracted = 0;
        List<MEStorage> mounts = getMounts();
        for (int i = mounts.size() - 1; i >= 0 && extracted < amount; i--) {
            extracted += mounts.get(i).extract(what, amount - extracted, mode, source);
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (MEStorage storage : getMounts()) storage.getAvailableStacks(out);
    }

    @Override
    public Component getDescription() {
        return Component.m_237113_("ME Network Storage");
    }
}
