// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile;

import appeng.tile.events.TileEventType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a tile method that AEBaseTile calls for an event: NETWORK_WRITE (ByteBuf) fills the description packet,
 * NETWORK_READ (ByteBuf, returns boolean "redraw") reads it, WORLD_NBT_* (NBTTagCompound) save and load, TICK () each tick.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TileEvent {
    TileEventType value();
}
