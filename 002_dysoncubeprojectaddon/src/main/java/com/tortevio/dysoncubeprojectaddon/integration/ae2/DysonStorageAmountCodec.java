/*
 * Decodes stored Dyson cell amounts into `DysonStorageAmount`, accepting only tags that can be
 * read without loss. `read` routes a tag by marker key: "coefficient" marks the modern layered
 * form, and the compact-version key marks the compact integer form. Any other tag is taken as the
 * four-layer absolute form. Every check rejects unknown keys, non-integer or negative numbers,
 * non-canonical digit indices and inconsistent counts by throwing `IllegalArgumentException`.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import com.tortevio.dysoncubeprojectaddon.overhaul.FluxMath8;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class DysonStorageAmountCodec {
    private static final String COMPACT_VERSION = "compactAbsoluteIntegerVersion";
    private static final String[] LAYERS = {"m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2"};
    private static final String[] COUNTS = {"mCount", "kCount", "digitsCount", "maxCounterCount", "maxPlus1Count", "maxPlus2Count"};
    /**
     * "digits" appears in both the modern and the compact sets, so the marker keys checked in
     * `read`, not the field names, decide the format.
     */
    private static final Set<String> MODERN_FIELDS = Set.of("coefficient", "m", "K", "digits", "maxCounter", "maxPlus1", "maxPlus2",
            "mCount", "kCount", "digitsCount", "maxCounterCount", "maxPlus1Count", "maxPlus2Count", "energy_level", "overflow");
    private static final Set<String> ABSOLUTE_FIELDS = Set.of("layer0", "layer1", "layer2", "layer3");
    private static final Set<String> COMPACT_FIELDS = Set.of(COMPACT_VERSION, "highestPosition", "digits");
    private static final Set<String> LEGACY_OVERFLOW_FIELDS = Set.of("coefficient", "m", "K", "digits", "maxCounter",
            "mCount", "kCount", "digitsCount", "maxCounterCount");

    private DysonStorageAmountCodec() {}

    static DysonStorageAmount read(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) throw invalid("missing amount");
        if (tag.m_128441_("coefficient")) return DysonStorageAmount.layered(readLayered(tag));
        if (tag.m_128441_(COMPACT_VERSION)) validateCompact(tag);
        else validateAbsolute(tag);
        // The compact and the absolute forms both pass to `FluxMath8.fromCompactTag`, but only
        // after validation.
        return DysonStorageAmount.legacy(FluxMath8.fromCompactTag(tag));
    }

    public static BigNumber readLayered(CompoundTag tag) {
        validateModern(tag);
        return BigNumber.fromTag(tag);
    }

    private static void validateModern(CompoundTag tag) {
        requireKnownFields(tag, MODERN_FIELDS);
        BigDecimal coefficient = coefficient(tag);
        boolean hasNonZeroLayer = validateLayers(tag, LAYERS.length);
        if (tag.m_128441_("energy_level")) {
            // A tag may carry only one of the two exponent extensions. `energy_level` is checked
            // as the absolute four-layer form, and `overflow` as the legacy form.
            if (tag.m_128441_("overflow")) throw invalid("conflicting energy level formats");
            hasNonZeroLayer |= validateAbsolute(compound(tag, "energy_level"));
        } else if (tag.m_128441_("overflow")) {
            hasNonZeroLayer |= validateLegacyOverflow(compound(tag, "overflow"));
        }
        // A zero coefficient makes the value zero, so any non-zero layer data would be dropped;
        // for example, coefficient "0" with m {"0":5} is rejected.
        if (coefficient.signum() == 0 && hasNonZeroLayer) throw invalid("zero coefficient discards exponent data");
    }

    private static BigDecimal coefficient(CompoundTag tag) {
        if (!tag.m_128425_("coefficient", Tag.TAG_STRING)) throw invalid("coefficient is not a string");
        // A malformed string makes the `BigDecimal` constructor throw `NumberFormatException`,
        // which is also an `IllegalArgumentException`.
        BigDecimal value = new BigDecimal(tag.m_128461_("coefficient"));
        // Accepts exactly zero or a value in [0.1, 10): "9.99" passes, while "0.05", "10" and "-1"
        // are rejected.
        if (value.signum() < 0 || value.signum() != 0
                && (value.compareTo(new BigDecimal("0.1")) < 0 || value.compareTo(BigDecimal.TEN) >= 0)) {
            throw invalid("coefficient is outside the Flux persisted range");
        }
        return value;
    }

    /** 校验分层数字并返回是否存在非零分层。 */
    private static boolean validateLayers(CompoundTag tag, int layerCount) {
        boolean hasNonZeroLayer = false;
        for (int layer = 0; layer < layerCount; layer++) {
            // A missing layer counts as 0 non-zero digits, so a count field of 0 is valid with no
            // layer present.
            int count = tag.m_128441_(LAYERS[layer]) ? validateDigits(compound(tag, LAYERS[layer])) : 0;
            // A stored count must equal the number of non-zero digits: m {"0":3,"1":0} gives 1, so
            // an `mCount` of 2 is rejected.
            if (tag.m_128441_(COUNTS[layer]) && integer(tag, COUNTS[layer]) != count) {
                throw invalid("inconsistent layer count: " + COUNTS[layer]);
            }
            hasNonZeroLayer |= count != 0;
        }
        return hasNonZeroLayer;
    }

    /** 校验绝对整数分层并返回是否存在非零分层。 */
    private static boolean validateAbsolute(CompoundTag value) {
        requireKnownFields(value, ABSOLUTE_FIELDS);
        boolean hasNonZeroLayer = false;
        // Set iteration order does not matter because the results are only OR-ed together.
        for (String layer : ABSOLUTE_FIELDS) {
            if (!value.m_128441_(layer)) continue;
            hasNonZeroLayer |= validateDigits(compound(value, layer)) != 0;
        }
        return hasNonZeroLayer;
    }

    /**
     * 只接受四层旧版溢出格式；{@code 系数} 必须写作 0 或 1，
     * 且零系数不能带有非零分层。
     */
    private static boolean validateLegacyOverflow(CompoundTag tag) {
        requireKnownFields(tag, LEGACY_OVERFLOW_FIELDS);
        // Checks only the first four layers (m, K, digits, maxCounter), the ones the legacy field
        // set allows.
        boolean hasNonZeroLayer = validateLayers(tag, 4);
        if (!tag.m_128441_("coefficient")) return hasNonZeroLayer;
        BigDecimal coefficient = coefficient(tag);
        // The range check runs first, so "0.5" passes it and is then rejected here. "1.0" is
        // rejected too, even though it equals 1.
        if (!tag.m_128461_("coefficient").equals("0") && !tag.m_128461_("coefficient").equals("1")) {
            throw invalid("ambiguous legacy overflow coefficient");
        }
        if (coefficient.signum() == 0 && hasNonZeroLayer) throw invalid("zero legacy overflow coefficient with digits");
        // A coefficient of 1 with no digits still counts as non-zero data, so the parent tag's
        // zero-coefficient check rejects it.
        return hasNonZeroLayer || coefficient.signum() != 0;
    }

    private static void validateCompact(CompoundTag tag) {
        requireKnownFields(tag, COMPACT_FIELDS);
        if (integer(tag, COMPACT_VERSION) != 1L) throw invalid("unknown compact absolute-integer version");
        long highestPosition = integer(tag, "highestPosition");
        // Position -1 means no digits. The payload must be (highestPosition + 1) * 8 bytes, so
        // position 2 needs 24.
        if (highestPosition < -1L || highestPosition >= 262144) throw invalid("invalid compact absolute-integer position");
        if (!tag.m_128425_("digits", Tag.TAG_BYTE_ARRAY) || tag.m_128463_("digits").length != (highestPosition + 1L) * 8L) {
            throw invalid("invalid compact absolute-integer payload");
        }
    }

    private static int validateDigits(CompoundTag digits) {
        int nonZeroDigits = 0;
        for (String digit : digits.m_128431_()) {
            // A non-numeric key makes `parseInt` throw `NumberFormatException` directly, without
            // the decode prefix.
            int index = Integer.parseInt(digit);
            // Requiring the key to round-trip through `Integer.toString` rejects aliases such as
            // "01", "+1" or "-0", which would otherwise parse to the same index as another key.
            if (index < 0 || index >= 65536 || !digit.equals(Integer.toString(index))) {
                throw invalid("invalid or aliased digit index: " + digit);
            }
            long value = integer(digits, digit);
            if (value < 0L) throw invalid("negative digit: " + digit);
            if (value != 0L) nonZeroDigits++;
        }
        return nonZeroDigits;
    }

    private static long integer(CompoundTag tag, String key) {
        Tag value = tag.m_128423_(key);
        // tag ids 1..4 are byte, short, int and long
        if (!(value instanceof NumericTag number) || value.m_7060_() < Tag.TAG_BYTE || value.m_7060_() > Tag.TAG_LONG) {
            throw invalid("field is not an exact integer: " + key);
        }
        return number.m_7046_();
    }

    private static CompoundTag compound(CompoundTag tag, String key) {
        if (tag.m_128423_(key) instanceof CompoundTag value) return value;
        throw invalid("field is not a compound: " + key);
    }

    private static void requireKnownFields(CompoundTag tag, Set<String> allowed) {
        // Any key outside the format's set rejects the whole tag, rather than being dropped
        // silently.
        for (String key : tag.m_128431_()) if (!allowed.contains(key)) throw invalid("unknown field: " + key);
    }

    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException("Cannot decode Dyson cell amount losslessly: " + reason);
    }
}
