/*
 * Runs NumberUtils.getAeCompactAmount on exact decimal strings, then feeds its result to
 * AE2ExactAmountOverlay.labelLines to check where a terminal label breaks into lines.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import org.junit.jupiter.api.Test;

/** The compact form of AE2 amounts, and how a terminal slot lays it out (6 px a character, 32 px a line). */
class AE2ExactAmountOverlayTest {

    @Test
    void amountsBelowAThousandAreExactAndLargerOnesKeepThreeCutDigitsOverTheirExponent() {
        assertEquals("999", NumberUtils.getAeCompactAmount("999"));
        assertEquals("1E3", NumberUtils.getAeCompactAmount("1000"));
        assertEquals("9.99E5", NumberUtils.getAeCompactAmount("999999"));
        // The cut digits are 1.80, and the trailing zero is dropped, giving 1.8.
        assertEquals("1.8E19", NumberUtils.getAeCompactAmount("18000000000000000000"));
        // The digits are cut, not rounded: 1.2399 keeps 1.23 rather than rounding up to 1.24.
        assertEquals("1.23E40", NumberUtils.getAeCompactAmount("1.2399E40"));
        // Text that is no number comes back unchanged.
        assertEquals("?", NumberUtils.getAeCompactAmount("?"));

        assertEquals(List.of("999"), lines("999"));
        assertEquals(List.of("9.99", "E5"), lines("999999"));
        assertEquals(List.of("3", "E15"), lines("3000000000000000"));
        assertEquals(List.of("1.8", "E19"), lines("18000000000000000000"));
    }

    private static List<String> lines(String exact) {
        // The lambda stands in for the font's width measure, and 32 is the line width in pixels.
        return AE2ExactAmountOverlay.labelLines(NumberUtils.getAeCompactAmount(exact), text -> 6 * text.length(), 32);
    }
}
