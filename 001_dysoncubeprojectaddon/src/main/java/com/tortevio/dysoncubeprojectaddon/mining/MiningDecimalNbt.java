/*
 * Stores non-negative BigDecimal values in NBT, written as a compound holding the unscaled value's
 * bytes and an int scale. decode also accepts a plain string tag. needsBinary reports when a value
 * has more than 60,000 digits or a scale magnitude above 1,024. On reading, supported rejects
 * negative values and values beyond the size caps, and decode returns null for malformed tags.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.NBTTagCompound;

final class MiningDecimalNbt {

    private static final int MAX_EXPANDED_DIGITS = 110_000;
    private static final int MAX_COEFFICIENT_BYTES = 46_000;

    private MiningDecimalNbt() {}

    static NBTTagCompound encode(BigDecimal value) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74773_a("unscaled", value.unscaledValue().toByteArray());
        tag.func_74768_a("scale", value.scale());
        return tag;
    }

    static boolean needsBinary(BigDecimal value) {
        // For example, 1E-2000 has scale 2000 and returns true.
        return value.precision() > 60_000 || Math.abs((long) value.scale()) > 1_024;
    }

    static BigDecimal decode(NBTTagCompound root, String key) {
        // A compound tag takes precedence over a string tag under the same key. The coefficient
        // must have 1 to 46,000 bytes and the scale must be an int tag.
        if (root.func_150297_b(key, 10)) {
            NBTTagCompound tag = root.func_74775_l(key);
            byte[] bytes = tag.func_74770_j("unscaled");
            if (bytes.length == 0 || bytes.length > MAX_COEFFICIENT_BYTES
                    || !tag.func_150297_b("scale", 3)) return null;
            return supported(new BigDecimal(
                    new BigInteger(bytes), tag.func_74762_e("scale")));
        }
        if (!root.func_150297_b(key, 8)) return null;
        try {
            return supported(new BigDecimal(root.func_74779_i(key)));
        } catch (NumberFormatException corrupt) {
            return null;
        }
    }

    static BigDecimal supported(BigDecimal value) {
        // Rejects values whose scale, precision or integer digit count exceeds 110,000. For
        // example, 1E+200000 has precision 1 but scale -200000, so it returns null.
        if (value.signum() < 0 || Math.abs((long) value.scale()) > MAX_EXPANDED_DIGITS
                || value.precision() > MAX_EXPANDED_DIGITS
                || (long) value.precision() - value.scale() > MAX_EXPANDED_DIGITS) return null;
        return value;
    }
}
