package com.tortevio.dysoncubeprojectaddon;

/** Machine figures kept as plain static fields, the way the base mod keeps its own. */
public final class Config {
    /**
     * The most energy a ray receiver offers a flux or forge receiver in one push. A big-number
     * receiver is always offered the whole balance, so the default sets no lower limit either.
     */
    public static long RAY_RECEIVER_EXTRACT_POWER = Long.MAX_VALUE;

    private Config() {}
}
