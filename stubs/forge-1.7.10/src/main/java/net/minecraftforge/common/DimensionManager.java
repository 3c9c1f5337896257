// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.WorldServer;

/** The server worlds by dimension id (a WorldServer adds itself when made). */
public class DimensionManager {
    private static final Map<Integer, WorldServer> WORLDS = new LinkedHashMap<>();

    public static WorldServer getWorld(int id) { return WORLDS.get(id); }

    /** Sets (or, with null, removes) the world of a dimension. */
    public static void setWorld(int id, WorldServer world) {
        if (world == null) WORLDS.remove(id);
        else WORLDS.put(id, world);
    }

    public static WorldServer[] getWorlds() { return WORLDS.values().toArray(new WorldServer[0]); }
}
