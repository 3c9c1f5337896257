/*
 * Multiplies a positive mass by ten to a given power without ever returning more than a cap,
 * comparing digit counts first so very large powers never build a huge number.
 */
package com.tortevio.dysoncubeprojectaddon.item;

import java.math.BigDecimal;
import java.math.BigInteger;

final class CompressionMath {

    private CompressionMath() {
    }

    static BigDecimal scaleMassCapped(BigDecimal mass, BigInteger magnitude, BigDecimal cap) {
        if (mass.signum() <= 0 || cap.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        if (mass.compareTo(cap) >= 0) {
            return cap;
        }
        if (magnitude.signum() <= 0) {
            return mass;
        }

        // Precision minus scale is the count of integer digits (1.5 gives 1, 250 gives 3), and any
        // result with more integer digits than the cap must exceed it.
        long massExponent = (long) mass.precision() - mass.scale();
        long capExponent = (long) cap.precision() - cap.scale();
        if (magnitude.compareTo(BigInteger.valueOf(capExponent - massExponent)) > 0) {
            return cap;
        }

        // Lowering the scale multiplies by ten to the magnitude: 1.5 (unscaled 15, scale 1) with
        // magnitude 3 becomes 15 at scale -2, which is 1500.
        long scale = (long) mass.scale() - magnitude.longValueExact();
        if (scale < Integer.MIN_VALUE) {
            return cap;
        }
        return new BigDecimal(mass.unscaledValue(), (int) scale).min(cap);
    }
}
