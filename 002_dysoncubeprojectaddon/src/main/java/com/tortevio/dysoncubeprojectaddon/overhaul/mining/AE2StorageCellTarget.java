package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

/**
 * One storage cell chosen as an export destination: the drive's dimension and packed position,
 * the cell slot, the cell item's id, and the batch identity stored on the cell stack (empty while
 * the cell has none). Targets are equal only when all five match, so a stale identity finds nothing.
 *
 * <p>The text form joins the fields with '|', since it travels inside ','-separated rules and
 * ';'-separated lists.</p>
 */
public record AE2StorageCellTarget(String dimension, long position, int slot, String itemId, String identity) {
    private static final String SEPARATOR = "|";

    public String encode() {
        return dimension + SEPARATOR + position + SEPARATOR + slot + SEPARATOR + itemId + SEPARATOR + identity;
    }

    /** Reads {@link #encode()}; null for null or malformed text. */
    public static AE2StorageCellTarget decode(String encoded) {
        if (encoded == null) return null;
        String[] parts = encoded.split("\\|", -1);
        if (parts.length != 5 || parts[0].isEmpty() || parts[3].isEmpty()) return null;
        try {
            int slot = Integer.parseInt(parts[2]);
            if (slot < 0) return null;
            return new AE2StorageCellTarget(parts[0], Long.parseLong(parts[1]), slot, parts[3], parts[4]);
        } catch (NumberFormatException malformed) {
            return null;
        }
    }
}
