/*
 * Four Dyson capability flags for one crafting CPU, packed into bits for the network. flags()
 * packs them and fromFlags unpacks them, rejecting unknown bits. The constructor allows
 * batchAvailable only together with crafting, parallel and batchEnabled, so every decoded status
 * keeps that rule.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

/**
 * Dyson-owned crafting CPU capabilities for AE2 presentation.
 *
 * <p>Batching can only be available when the CPU has both unit types and
 * batching is enabled.</p>
 */
public record DysonCraftingCPUStatus(boolean crafting,
                                     boolean parallel,
                                     boolean batchEnabled,
                                     boolean batchAvailable) {
    /**
     * Default for CPUs without Dyson units; all four flags are false.
     */
    public static final DysonCraftingCPUStatus NONE = new DysonCraftingCPUStatus(false, false, false, false);

    private static final int CRAFTING = 1;
    private static final int PARALLEL = 1 << 1;
    private static final int BATCH_AVAILABLE = 1 << 2;
    private static final int BATCH_ENABLED = 1 << 3;
    /**
     * Mask of the four defined bits (1, 2, 4 and 8, combined as 15), used to reject anything else.
     */
    private static final int KNOWN = CRAFTING | PARALLEL | BATCH_AVAILABLE | BATCH_ENABLED;

    public DysonCraftingCPUStatus {
        // Example: fromFlags(4) gives only batchAvailable and throws; fromFlags(15) passes.
        if (batchAvailable && !(crafting && parallel && batchEnabled)) {
            throw new IllegalArgumentException("Dyson batching requires both unit types");
        }
    }

    /**
     * Example: crafting, parallel and batchEnabled give 1 | 2 | 8 = 11.
     */
    public int flags() {
        return (this.crafting ? CRAFTING : 0)
                | (this.parallel ? PARALLEL : 0)
                | (this.batchAvailable ? BATCH_AVAILABLE : 0)
                | (this.batchEnabled ? BATCH_ENABLED : 0);
    }

    public static DysonCraftingCPUStatus fromFlags(int flags) {
        // Example: flags 16 has a bit outside the mask and throws.
        if ((flags & ~KNOWN) != 0) {
            throw new IllegalArgumentException("Unknown Dyson CPU flags: " + flags);
        }
        // Constructor order puts batchEnabled before batchAvailable, while the bit values are the
        // other way round; each argument is mapped by name.
        return new DysonCraftingCPUStatus(
                (flags & CRAFTING) != 0,
                (flags & PARALLEL) != 0,
                (flags & BATCH_ENABLED) != 0,
                (flags & BATCH_AVAILABLE) != 0);
    }
}
