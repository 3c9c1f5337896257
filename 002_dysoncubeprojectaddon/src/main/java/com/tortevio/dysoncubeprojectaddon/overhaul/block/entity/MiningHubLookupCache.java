/*
 * Reuses one lookup result, including null, for a few game ticks while the owner stays the same.
 * Example: a lookup at tick 100 sets validThrough to 104, so ticks 100 to 104 reuse the value and
 * tick 105 looks it up again.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

final class MiningHubLookupCache<T> {
    private static final long CACHE_TICKS = 5L;

    private UUID owner;
    private T value;
    private long validThrough = Long.MIN_VALUE;

    T get(long gameTime, UUID owner, Function<UUID, T> lookup) {
        if (gameTime > validThrough || !Objects.equals(this.owner, owner)) {
            this.owner = owner;
            value = lookup.apply(owner);
            validThrough = gameTime + CACHE_TICKS - 1L;
        }
        return value;
    }

    void invalidate() {
        owner = null;
        value = null;
        validThrough = Long.MIN_VALUE;
    }
}
