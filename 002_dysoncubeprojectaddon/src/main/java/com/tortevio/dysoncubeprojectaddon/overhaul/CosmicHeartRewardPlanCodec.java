package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

/**
 * Transport encoding for resolved sparse carrier reward vectors.
 *
 * <p>Values use {@link CosmicHeartRewardCount} decimal encoding, and the wildcard token stands for
 * the exact batch count. The complete vector length is enforced when parsing.</p>
 */
public final class CosmicHeartRewardPlanCodec {
    /** Stands for the full exact batch count; every other entry must then be zero. */
    public static final String EXACT_BATCH_TOKEN = "*";

    private CosmicHeartRewardPlanCodec() {
    }

    /**
     * Decode a semicolon-separated carrier reward vector.
     *
     * @return {@code null} for malformed input, an oversized/undersized vector, more than one
     *         exact-batch token, an exact-batch token without a non-zero batch count, or a
     *         non-zero entry beside the exact-batch token
     */
    public static AbsoluteInteger[] parse(String serialized, int size, AbsoluteInteger exactBatchCount) {
        if (serialized == null || size <= 0) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so "5;" yields two parts rather than one, and
        // a trailing separator cannot hide a wrong entry count from the length check.
        String[] parts = serialized.split(";", -1);
        if (parts.length != size) {
            return null;
        }
        AbsoluteInteger[] result = new AbsoluteInteger[size];
        int exactIndex = -1;
        try {
            for (int i = 0; i < size; i++) {
                if (EXACT_BATCH_TOKEN.equals(parts[i])) {
                    // A second token, or a missing or zero batch count, rejects the whole vector.
                    if (exactIndex >= 0 || exactBatchCount == null || exactBatchCount.isZero()) {
                        return null;
                    }
                    exactIndex = i;
                    result[i] = exactBatchCount.copy();
                } else {
                    result[i] = CosmicHeartRewardCount.parseAbsoluteInteger(parts[i]);
                }
            }
        } catch (IllegalArgumentException exception) {
            // Any IllegalArgumentException during parsing, including NumberFormatException,
            // becomes the null result.
            return null;
        }
        // This check runs after the whole vector is parsed because a non-zero entry may come
        // before the token.
        if (exactIndex >= 0) {
            for (int i = 0; i < result.length; i++) {
                if (i != exactIndex && !result[i].isZero()) {
                    return null;
                }
            }
        }
        return result;
    }
}
