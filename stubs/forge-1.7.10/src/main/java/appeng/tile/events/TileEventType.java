// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.events;

/** When a {@link appeng.tile.TileEvent} handler runs. */
public enum TileEventType {
    TICK,
    WORLD_NBT_READ,
    WORLD_NBT_WRITE,
    NETWORK_READ,
    NETWORK_WRITE
}
