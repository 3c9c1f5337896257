/*
 * Plans, all or nothing, which sources cover each required amount. Positive requirements keep the
 * required map's iteration order. For each one, the sources listed under its key are drawn from
 * front to back, and each claim takes the smaller of what is still needed and what the source
 * offers. If any requirement stays uncovered, the method returns empty and drops the claims built
 * so far.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Claims all required inputs in caller priority order, or nothing if any cannot be covered. */
public final class BatchSourceAllocator {
    private BatchSourceAllocator() {
    }

    public static <K, S> Optional<Allocation<K, S>> allocate(
            Map<K, CraftingQuantity> required,
            Map<K, ? extends List<Source<K, S>>> sources
    ) {
        Objects.requireNonNull(required, "required");
        Objects.requireNonNull(sources, "sources");
        Map<K, CraftingQuantity> remaining = new LinkedHashMap<>();
        required.forEach((key, amount) -> {
            // Null keys, null amounts and negative amounts throw. Zero amounts are dropped, so a
            // map holding only zeros yields an allocation with no claims.
            if (key == null || amount == null || amount.signum() < 0) {
                throw new IllegalArgumentException("required amounts must be non-negative");
            }
            if (amount.signum() > 0) {
                remaining.put(key, amount);
            }
        });
        List<Claim<K, S>> claims = new ArrayList<>();
        for (var required_entry : remaining.entrySet()) {
            K key = required_entry.getKey();
            CraftingQuantity outstanding = required_entry.getValue();
            // A key with no entry in sources has no sources at all, so any positive requirement
            // for it fails the whole allocation.
            for (Source<K, S> source : sources.containsKey(key)
                    ? sources.get(key)
                    : List.<Source<K, S>>of()) {
                if (source == null || source.amount() == null || source.amount().signum() <= 0) {
                    continue;
                }
                // Example: needing 100 from sources of 60, 30 and 50 yields claims of 60, 30 and
                // 10, and the loop stops before any later source.
                CraftingQuantity claimed = outstanding.min(source.amount());
                if (claimed.isZero()) {
                    continue;
                }
                claims.add(new Claim<>(source, claimed));
                outstanding = outstanding.subtract(claimed);
                if (outstanding.isZero()) {
                    break;
                }
            }
            if (!outstanding.isZero()) {
                return Optional.empty();
            }
        }
        return Optional.of(new Allocation<>(claims));
    }

    public record Source<K, S>(K key, S token, CraftingQuantity amount) {
        public Source {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(amount, "amount");
        }
    }

    public record Claim<K, S>(Source<K, S> source, CraftingQuantity amount) {
        public Claim {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(amount, "amount");
        }
    }

    public record Allocation<K, S>(List<Claim<K, S>> claims) {
        public Allocation {
            claims = List.copyOf(claims);
        }
    }
}
