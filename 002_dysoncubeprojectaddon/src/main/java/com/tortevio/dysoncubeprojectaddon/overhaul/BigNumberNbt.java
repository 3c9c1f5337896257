/*
 * Turns stored NBT compounds back into BigNumber energy values along two paths. readStrict throws
 * on anything outside a closed schema, and it also checks that decoding and re-encoding give the
 * same value. read is lenient: it logs a warning and returns a copy of a fallback for missing,
 * mistyped, negative or malformed fields. The strict check walks the coefficient, six sparse digit
 * layers with optional count fields, and at most one of an absolute energy_level or a legacy
 * overflow block. The helpers return -1 for invalid input and otherwise a count of nonzero digits.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul;

import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

public final class BigNumberNbt {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Indexes line up with COUNT_KEYS, so "m" is checked against "mCount", "K" against "kCount",
     * and so on.
     */
    private static final String[] LAYER_KEYS = {
            "m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2"
    };
    private static final String[] COUNT_KEYS = {
            "mCount", "kCount", "digitsCount", "maxCounterCount",
            "maxPlus1Count", "maxPlus2Count"
    };
    private static final Set<String> ABSOLUTE_LAYER_KEYS = Set.of(
            "layer0", "layer1", "layer2", "layer3");
    /**
     * The legacy overflow block accepts only the first four layers and their counts, plus a
     * coefficient.
     */
    private static final Set<String> LEGACY_OVERFLOW_KEYS = Set.of(
            "coefficient", "m", "K", "digits", "maxCounter",
            "mCount", "kCount", "digitsCount", "maxCounterCount");
    private static final Set<String> STORED_VALUE_KEYS = Set.of(
            "coefficient", "m", "K", "digits", "maxCounter", "maxPlus1",
            "maxPlus2", "mCount", "kCount", "digitsCount", "maxCounterCount",
            "maxPlus1Count", "maxPlus2Count", "energy_level", "overflow");

    private BigNumberNbt() {}

    /** Validate the complete newer encoding for a whole stored value. */
    public static BigNumber readStrict(Tag raw) {
        // The raw tag must be a compound that passes the full strict schema before BigNumber
        // decodes it.
        if (!(raw instanceof CompoundTag encoded) || !hasValidStrictEncoding(encoded)) {
            throw new IllegalArgumentException("Incomplete stored energy value");
        }
        BigNumber value = BigNumber.fromTag(encoded);
        if (value == null || value.signum() < 0) {
            throw new IllegalArgumentException("Invalid stored energy value");
        }
        // Round-trip check: re-encoding and decoding again must compare equal, or saving this
        // value back would change it.
        BigNumber canonical = BigNumber.fromTag(value.toTag());
        if (canonical.compareTo(value) != 0) {
            throw new IllegalArgumentException("Stored energy was not preserved");
        }
        // A copy is returned, so the caller never shares the decoded instance.
        return value.deepCopy();
    }

    public static BigNumber read(CompoundTag parent, String key, BigNumber fallback) {
        // A null fallback yields a fresh zero; otherwise each early exit returns a copy, so
        // callers can mutate the result without touching the fallback.
        if (parent == null || fallback == null || !parent.contains(key, Tag.TAG_COMPOUND)) {
            return fallback == null ? new BigNumber(0L) : fallback.deepCopy();
        }
        try {
            CompoundTag encoded = parent.getCompound(key);
            if (!hasValidEncoding(encoded)) {
                LOGGER.warn("Ignoring incomplete BigNumber NBT field {}", key);
                return fallback.deepCopy();
            }
            BigNumber value = BigNumber.fromTag(encoded);
            if (value == null || value.signum() < 0) {
                LOGGER.warn("Ignoring invalid negative BigNumber NBT field {}", key);
                return fallback.deepCopy();
            }
            // fromTag gives a new, mutable value, so the caller can modify it.
            return value;
        } catch (RuntimeException exception) {
            // Any runtime failure while decoding falls back instead of propagating.
            LOGGER.warn("Ignoring malformed BigNumber NBT field {}", key, exception);
            return fallback.deepCopy();
        }
    }

    private static boolean hasValidStrictEncoding(CompoundTag encoded) {
        // Any key outside the known set fails the strict check.
        for (String key : encoded.getAllKeys()) {
            if (!STORED_VALUE_KEYS.contains(key)) return false;
        }
        if (!encoded.contains("coefficient", Tag.TAG_STRING)) return false;
        BigDecimal coefficient;
        try {
            coefficient = new BigDecimal(encoded.getString("coefficient"));
        } catch (NumberFormatException exception) {
            return false;
        }
        // The coefficient must be zero or fall in [0.1, 10). For example, "0.05" and "10" are
        // rejected, while "9.99" and "0" pass.
        if (coefficient.signum() < 0
                || (coefficient.signum() != 0
                        && (coefficient.compareTo(new BigDecimal("0.1")) < 0
                                || coefficient.compareTo(BigDecimal.TEN) >= 0))) {
            return false;
        }
        boolean hasExponent = false;
        for (int layerIndex = 0; layerIndex < LAYER_KEYS.length; layerIndex++) {
            String layerName = LAYER_KEYS[layerIndex];
            // An absent layer counts as zero nonzero digits; a present one must parse, and any
            // count key must match.
            int count = encoded.contains(layerName) ? validateSparseLayer(encoded.get(layerName)) : 0;
            if (count < 0 || !validCount(encoded, COUNT_KEYS[layerIndex], count)) return false;
            hasExponent |= count > 0;
        }
        if (encoded.contains("energy_level")) {
            // energy_level and overflow cannot both be present.
            if (encoded.contains("overflow") || !encoded.contains("energy_level", Tag.TAG_COMPOUND)) {
                return false;
            }
            int absoluteState = validateAbsoluteLayer(encoded.getCompound("energy_level"));
            if (absoluteState < 0) return false;
            hasExponent |= absoluteState > 0;
        } else if (encoded.contains("overflow")) {
            if (!encoded.contains("overflow", Tag.TAG_COMPOUND)) return false;
            int legacyState = validateLegacyOverflow(encoded.getCompound("overflow"));
            if (legacyState < 0) return false;
            hasExponent |= legacyState > 0;
        }
        // A zero coefficient is allowed only when no layer anywhere has a nonzero digit. For
        // example, coefficient "0" with m = {"3": 1} is rejected.
        return coefficient.signum() != 0 || !hasExponent;
    }

    /**
     * Returns -1 if the layer is invalid, otherwise the number of nonzero digits in it.
     */
    private static int validateSparseLayer(Tag rawLayer) {
        if (!(rawLayer instanceof CompoundTag layer)) return -1;
        int nonzeroCount = 0;
        for (String indexText : layer.getAllKeys()) {
            int index;
            try {
                index = Integer.parseInt(indexText);
            } catch (NumberFormatException exception) {
                return -1;
            }
            // Indexes must be 0 to 65535 written in canonical form. "007" and "+7" both parse to
            // 7, but they differ from "7", so they are rejected.
            if (index < 0 || index >= 0x10000 || !indexText.equals(Integer.toString(index))) return -1;
            Tag rawDigit = layer.get(indexText);
            // Digits must be non-negative integer tags from byte to long; float and double tags
            // fall outside that id range.
            if (!(rawDigit instanceof NumericTag digit)
                    || rawDigit.getId() < Tag.TAG_BYTE || rawDigit.getId() > Tag.TAG_LONG
                    || digit.getAsLong() < 0) return -1;
            if (digit.getAsLong() != 0) nonzeroCount++;
        }
        return nonzeroCount;
    }

    private static int validateAbsoluteLayer(CompoundTag encoded) {
        for (String layerName : encoded.getAllKeys()) {
            if (!ABSOLUTE_LAYER_KEYS.contains(layerName)) return -1;
        }
        int nonzeroCount = 0;
        // The summing order over the set does not matter; any invalid layer fails the whole block.
        for (String layerName : ABSOLUTE_LAYER_KEYS) {
            if (!encoded.contains(layerName)) continue;
            int count = validateSparseLayer(encoded.get(layerName));
            if (count < 0) return -1;
            nonzeroCount += count;
        }
        return nonzeroCount;
    }

    private static int validateLegacyOverflow(CompoundTag encoded) {
        for (String key : encoded.getAllKeys()) {
            if (!LEGACY_OVERFLOW_KEYS.contains(key)) return -1;
        }
        boolean hasDigits = false;
        // Only the first four layer names are checked here; maxPlus1 and maxPlus2 have already
        // failed the key check above.
        for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
            String layerName = LAYER_KEYS[layerIndex];
            int count = encoded.contains(layerName) ? validateSparseLayer(encoded.get(layerName)) : 0;
            if (count < 0 || !validCount(encoded, COUNT_KEYS[layerIndex], count)) return -1;
            hasDigits |= count > 0;
        }
        if (encoded.contains("coefficient")) {
            if (!encoded.contains("coefficient", Tag.TAG_STRING)) return -1;
            String coefficient = encoded.getString("coefficient");
            // The legacy coefficient must be exactly "0" or "1". "0" conflicts with nonzero
            // digits, and "1" marks the value as nonzero even with no digits.
            if (!coefficient.equals("0") && !coefficient.equals("1")) return -1;
            if (coefficient.equals("0") && hasDigits) return -1;
            if (coefficient.equals("1")) hasDigits = true;
        }
        // Returns 1 for a nonzero legacy value and 0 for zero.
        return hasDigits ? 1 : 0;
    }

    /**
     * A missing count is accepted. A present count must be an integer tag equal to the computed
     * count, so m = {"0": 5, "2": 0} with mCount 2 fails, since only one digit is nonzero.
     */
    private static boolean validCount(CompoundTag encoded, String key, int count) {
        Tag rawCount = encoded.get(key);
        return rawCount == null
                || rawCount instanceof NumericTag number
                        && rawCount.getId() >= Tag.TAG_BYTE
                        && rawCount.getId() <= Tag.TAG_LONG
                        && number.getAsLong() == count;
    }

    /**
     * A looser check than the strict one: digits must be long tags, indexes need not be canonical,
     * counts and unknown keys are not checked, and energy_level and overflow are only type-checked
     * and may both appear.
     */
    private static boolean hasValidEncoding(CompoundTag encoded) {
        if (!encoded.contains("coefficient", Tag.TAG_STRING)) return false;
        try {
            new BigDecimal(encoded.getString("coefficient"));
        } catch (NumberFormatException exception) {
            return false;
        }
        for (String layerName : LAYER_KEYS) {
            if (!encoded.contains(layerName)) continue;
            if (!encoded.contains(layerName, Tag.TAG_COMPOUND)) return false;
            CompoundTag layer = encoded.getCompound(layerName);
            for (String indexText : layer.getAllKeys()) {
                int index;
                try {
                    index = Integer.parseInt(indexText);
                } catch (NumberFormatException exception) {
                    return false;
                }
                if (index < 0 || index >= 0x10000
                        || !layer.contains(indexText, Tag.TAG_LONG)
                        || layer.getLong(indexText) < 0L) {
                    return false;
                }
            }
        }
        return (!encoded.contains("energy_level") || encoded.contains("energy_level", Tag.TAG_COMPOUND))
                && (!encoded.contains("overflow") || encoded.contains("overflow", Tag.TAG_COMPOUND));
    }
}
