/*
 * Keeps, per player and hub type, one claimed hub location in world saved data, so each player has
 * at most one claim per type. activate stores a claim only for a live tile with no existing claim
 * under its key, release removes a claim only when the given tile sits at the stored location, and
 * findLoaded turns a stored location back into a tile of the given world. All three share the
 * entries compound, which the two overrides copy in and out under "hubs".
 */
package com.tortevio.dysoncubeprojectaddon.world;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

public final class HubOwnershipSavedData extends WorldSavedData {

    private static final String ID = "dysoncubeproject_addon_hub_ownership";

    /**
     * Hub type strings become the first half of each entry key.
     */
    public static final String MINING = "cosmic_mining_hub";
    public static final String PROCESSING = "ore_processing_hub";

    /**
     * Maps each key to a compound with "dimension", "x", "y" and "z" integers.
     */
    private NBTTagCompound entries = new NBTTagCompound();

    public HubOwnershipSavedData(String id) {
        super(id);
    }

    /**
     * True only when every check holds, including that the world still returns this very tile at
     * its own position.
     */
    public static boolean isLive(TileEntity tile) {
        World world = tile.func_145831_w();
        return world != null
                && !world.field_72995_K
                && !tile.func_145837_r()
                && world.func_72899_e(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e)
                && world.func_147438_o(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e) == tile;
    }

    public static boolean activate(String hubType, UUID playerId, TileEntity tile) {
        if (playerId == null || !isLive(tile)) {
            return false;
        }
        World world = tile.func_145831_w();
        // The saved data is created and registered lazily on the first claim, so the other methods
        // must handle null.
        HubOwnershipSavedData data = getExisting(world);
        if (data == null) {
            data = new HubOwnershipSavedData(ID);
            world.field_72988_C.func_75745_a(ID, data);
        }

        // An existing claim for this owner and hub type only succeeds for the same location
        String key = key(hubType, playerId);
        if (data.entries.func_150297_b(key, 10)) {
            // Re-activating the hub already claimed returns true without writing anything.
            return matches(data.entries.func_74775_l(key), tile);
        }

        NBTTagCompound location = new NBTTagCompound();
        location.func_74768_a("dimension", world.field_73011_w.field_76574_g);
        location.func_74768_a("x", tile.field_145851_c);
        location.func_74768_a("y", tile.field_145848_d);
        location.func_74768_a("z", tile.field_145849_e);
        data.entries.func_74782_a(key, location);
        // Marks the data changed so the new claim is written out.
        data.func_76185_a();
        return true;
    }

    /**
     * A tile at a different position cannot release another tile's claim for the same player and
     * type.
     */
    public static void release(String hubType, UUID playerId, TileEntity tile) {
        World world = tile.func_145831_w();
        if (playerId == null || world == null || world.field_72995_K) {
            return;
        }
        HubOwnershipSavedData data = getExisting(world);
        String key = key(hubType, playerId);
        if (data != null
                && data.entries.func_150297_b(key, 10)
                && matches(data.entries.func_74775_l(key), tile)) {
            data.entries.func_82580_o(key);
            data.func_76185_a();
        }
    }

    public static TileEntity findLoaded(String hubType, UUID playerId, World world) {
        if (playerId == null || world == null || world.field_72995_K) {
            return null;
        }
        HubOwnershipSavedData data = getExisting(world);
        if (data == null || !data.entries.func_150297_b(key(hubType, playerId), 10)) {
            return null;
        }
        // The key is rebuilt here rather than reused, giving the same string as in the check
        // above.
        NBTTagCompound location = data.entries.func_74775_l(key(hubType, playerId));
        int x = location.func_74762_e("x");
        int y = location.func_74762_e("y");
        int z = location.func_74762_e("z");
        // A claim stored for another dimension returns null even if a tile exists at the same
        // coordinates.
        if (location.func_74762_e("dimension") != world.field_73011_w.field_76574_g
                || !world.func_72899_e(x, y, z)) {
            return null;
        }
        TileEntity tile = world.func_147438_o(x, y, z);
        // Returns whatever tile is at the position, without checking it is the hub type that made
        // the claim.
        return tile == null || tile.func_145837_r() ? null : tile;
    }

    private static HubOwnershipSavedData getExisting(World world) {
        return (HubOwnershipSavedData) world.field_72988_C.func_75742_a(HubOwnershipSavedData.class, ID);
    }

    private static boolean matches(NBTTagCompound location, TileEntity tile) {
        return location.func_74762_e("dimension") == tile.func_145831_w().field_73011_w.field_76574_g
                && location.func_74762_e("x") == tile.field_145851_c
                && location.func_74762_e("y") == tile.field_145848_d
                && location.func_74762_e("z") == tile.field_145849_e;
    }

    /**
     * For hub type MINING and a player id, this gives the MINING string, a colon, then the id's
     * string form.
     */
    private static String key(String hubType, UUID playerId) {
        return hubType + ":" + playerId;
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        // Copies the "hubs" compound, so later edits to entries do not change the loaded tag.
        entries = (NBTTagCompound) tag.func_74775_l("hubs").func_74737_b();
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        // Stores a copy, leaving entries separate from the written tag.
        tag.func_74782_a("hubs", entries.func_74737_b());
    }
}
