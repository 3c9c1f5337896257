package com.tortevio.dysoncubeprojectaddon.overhaul;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.AbsoluteInteger;

/**
 * The text form of a Cosmic Heart reward count: plain decimal digits of an exact whole number, so
 * counts past a long travel in packets and plans without loss.
 */
public final class CosmicHeartRewardCount {
    private CosmicHeartRewardCount() {
    }

    /** Reads decimal digits; throws NumberFormatException (an IllegalArgumentException) for empty text, signs or anything but digits. */
    public static AbsoluteInteger parseAbsoluteInteger(String text) {
        return AbsoluteInteger.parse(text);
    }
}
