/*
 * Caches one value per key for a span measured on a clock the caller passes in, calling the loader
 * when an entry is missing or stale; keys are held weakly and every access is synchronized.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

final class TimedGridSnapshotCache<K, V> {
  private final long lifetime;
  private final Map<K, Entry<V>> values = new WeakHashMap<>();

  TimedGridSnapshotCache(long lifetime) {
    this.lifetime = Math.max(1, lifetime);
  }

  synchronized V get(K key, long now, Supplier<V> loader) {
    var cached = values.get(key);
    // An entry stamped after now counts as stale; with lifetime 1, a value stamped at 5 is reused
    // only when now is also 5.
    if (cached != null && now >= cached.createdAt() && now - cached.createdAt() < lifetime)
      return cached.value();
    var value = loader.get();
    values.put(key, new Entry<>(now, value));
    return value;
  }

  synchronized void invalidate(K key) {
    values.remove(key);
  }

  private record Entry<V>(long createdAt, V value) {}
}
