/*
 * Turns a positive compression level into the bytes sent over the network, rejecting null, zero,
 * negative or oversized values.
 */
package com.tortevio.dysoncubeprojectaddon;

import java.math.BigInteger;

final class CompressionLevelEncoding {
    static final int MAX_NETWORK_BYTES = 4096;

    private CompressionLevelEncoding() {}

    static byte[] encode(BigInteger level) {
        if (level == null || level.signum() < 1) {
            throw new IllegalArgumentException("Compression level must be at least 1");
        }
        // Big-endian two's-complement with a sign bit, so 255 takes two bytes: 0x00, 0xFF.
        byte[] data = level.toByteArray();
        if (data.length > MAX_NETWORK_BYTES) {
            throw new IllegalArgumentException("Compression level is too large to synchronize");
        }
        return data;
    }
}
