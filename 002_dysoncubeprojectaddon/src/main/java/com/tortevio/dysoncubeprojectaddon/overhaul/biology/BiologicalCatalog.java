/*
 * Builds and caches a sorted list of registered entity types that have a spawn egg, skipping the
 * MISC category, and answers lookups by registry id or by a spawn-egg stack against that list.
 * targets() scans lazily under a class lock with double-checked reads of a volatile field, and
 * invalidate() resets the field so the next call scans again. The result is sorted by id and
 * copied into an unmodifiable list, so callers share one snapshot that is not changed in place.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * Immutable biological-target scan with a single invalidation point.
 */
public final class BiologicalCatalog {
    /**
     * Empty means "not scanned yet"; an empty scan result is stored as empty too, so targets()
     * scans again on each later call until a scan finds something.
     */
    private static volatile List<BiologicalTarget> cachedTargets = List.of();

    private BiologicalCatalog() {
    }

    public static List<BiologicalTarget> targets() {
        List<BiologicalTarget> snapshot = cachedTargets;
        if (!snapshot.isEmpty()) {
            return snapshot;
        }
        // The field is read again inside the lock so two threads that both saw an empty list run
        // only one scan.
        synchronized (BiologicalCatalog.class) {
            if (cachedTargets.isEmpty()) {
                cachedTargets = scan();
            }
            return cachedTargets;
        }
    }

    public static Optional<BiologicalTarget> find(ResourceLocation id) {
        if (id == null) {
            return Optional.empty();
        }
        // Linear search over the sorted snapshot; a null id and an unknown id both give empty.
        return targets().stream().filter(target -> target.id().equals(id)).findFirst();
    }

    public static Optional<BiologicalTarget> findByEgg(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof SpawnEggItem egg)) {
            return Optional.empty();
        }
        // The entity type comes from the egg and the stack's tag data, then goes through the
        // normal id lookup, so an egg whose type was left out of the scan yields empty.
        EntityType<?> type = egg.m_43228_(stack.m_41783_());
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        return find(id);
    }

    public static void invalidate() {
        cachedTargets = List.of();
    }

    private static List<BiologicalTarget> scan() {
        List<BiologicalTarget> result = new ArrayList<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry : BuiltInRegistries.f_256780_.m_6579_()) {
            EntityType<?> type = entry.getValue();
            if (type.m_20674_() == MobCategory.MISC) {
                continue;
            }
            SpawnEggItem egg = ForgeSpawnEggItem.fromEntityType(type);
            if (egg == null) {
                continue;
            }
            result.add(new BiologicalTarget(
                    BuiltInRegistries.f_256780_.m_7981_(type),
                    type,
                    egg,
                    type.m_20675_(),
                    type.m_20677_()));
        }
        // Sorting by id gives the same order on every scan regardless of registry iteration order.
        result.sort(Comparator.comparing(BiologicalTarget::id));
        return List.copyOf(result);
    }
}
