/*
 * Chooses where a finished batch output goes and orders candidate storage destinations. An amount
 * that fits a long goes to the network when the network reports capacity, and otherwise to the
 * first exact cell that accepts the whole amount. An amount too large for a long skips the network
 * and goes straight to the cell scan.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.planning;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;

/** Routes a batch output either to the network or to a cell that can accept the exact amount. */
public final class BatchOutputRouter {
    private BatchOutputRouter() {
    }

    /** Orders destinations by descending priority, preferred ones first among equal priorities. */
    public static <S> List<Destination<S>> ordered(List<Destination<S>> destinations) {
        Objects.requireNonNull(destinations, "destinations");
        // The sort is stable, so destinations equal in priority and preference keep their input
        // order. Sorting on !preferred puts preferred ones first because false sorts before true.
        // The returned list is unmodifiable.
        return destinations.stream()
                .sorted(Comparator.<Destination<S>>comparingInt(Destination::priority).reversed()
                        .thenComparing(destination -> !destination.preferred()))
                .toList();
    }

    /** Returns the amount as an exact long, or 0 when it does not fit one. */
    public static long ordinaryAmount(CraftingQuantity amount) {
        Objects.requireNonNull(amount, "amount");
        // For 64 this gives 64. For a quantity such as 1e100, which has no exact long form, it
        // gives 0, and select reads that as too large for the network.
        return amount.toFluxValue().getExactEnergyLong().orElse(0L);
    }

    public record Destination<S>(S storage, int priority, boolean preferred) {
        public Destination {
            Objects.requireNonNull(storage, "storage");
        }
    }

    public static Route select(
            CraftingQuantity amount,
            long networkCapacity,
            int exactCellCount,
            IntPredicate exactCellCanAccept
    ) {
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(exactCellCanAccept, "exactCellCanAccept");
        // Only positive amounts are routed, and a negative cell count is rejected rather than
        // treated as none.
        if (amount.signum() <= 0 || exactCellCount < 0) {
            throw new IllegalArgumentException("invalid output route request");
        }
        long exactAmount = ordinaryAmount(amount);
        if (exactAmount == 0L) {
            for (int index = 0; index < exactCellCount; index++) {
                if (exactCellCanAccept.test(index)) {
                    return new Route(Kind.EXACT_CELL, amount, index);
                }
            }
            return new Route(Kind.NONE, CraftingQuantity.zero(), -1);
        }
        // A negative capacity counts as zero. The network may take only part: an amount of 500
        // with capacity 200 gives a NETWORK route for 200, and the other 300 is not in this route.
        long capacity = Math.max(0L, networkCapacity);
        if (capacity > 0L) {
            return new Route(
                    Kind.NETWORK,
                    CraftingQuantity.of(Math.min(exactAmount, capacity)),
                    -1);
        }
        for (int index = 0; index < exactCellCount; index++) {
            if (exactCellCanAccept.test(index)) {
                return new Route(Kind.EXACT_CELL, amount, index);
            }
        }
        return new Route(Kind.NONE, CraftingQuantity.zero(), -1);
    }

    public enum Kind {
        NETWORK,
        EXACT_CELL,
        NONE
    }

    /**
     * exactCellIndex is -1 for NETWORK and NONE routes, and a NONE route carries a zero amount.
     */
    public record Route(Kind kind, CraftingQuantity amount, int exactCellIndex) {
        public Route {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(amount, "amount");
        }
    }
}
