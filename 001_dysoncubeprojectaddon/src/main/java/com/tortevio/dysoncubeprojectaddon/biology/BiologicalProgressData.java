/*
 * Keeps biology progress in saved data attached to the overworld: captured and processed totals
 * for each owner, plus claims that allow one hub of each type per owner. get loads or creates the
 * shared instance, record adds to the totals, and unlocked checks the ascension gate. claim and
 * release manage each claim's hub identity, dimension and position, and both maps are written to
 * and read from NBT.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;
import net.minecraftforge.common.DimensionManager;

import sonar.fluxnetworks.api.energy.BigNumber;

public final class BiologicalProgressData extends WorldSavedData {
    public static final String ID = "dyson_biological_progress";

    /**
     * Index 0 holds the captured total and index 1 the processed total.
     */
    private final Map<UUID, BigNumber[]> totals = new HashMap<>();
    /**
     * Keyed as hub type, a colon, then the owner UUID; each value holds the claiming hub's
     * identity, dimension and coordinates.
     */
    private final Map<String, NBTTagCompound> claims = new HashMap<>();

    public BiologicalProgressData() {
        super(ID);
    }

    public BiologicalProgressData(String name) {
        super(name);
    }

    public static BiologicalProgressData get(World world) {
        // No data on the client or without a world; every dimension shares the one instance stored
        // on dimension 0.
        if (world == null || world.field_72995_K)
            return null;
        MinecraftServer server = MinecraftServer.func_71276_C();
        World root = server == null ? null : server.func_71218_a(0);
        if (root == null)
            return null;
        BiologicalProgressData data = (BiologicalProgressData) root.field_72988_C.func_75742_a(
                BiologicalProgressData.class, ID);
        // First access registers a new instance, so later saves include it.
        if (data == null) {
            data = new BiologicalProgressData();
            root.field_72988_C.func_75745_a(ID, data);
        }
        return data;
    }

    public void record(UUID owner, boolean capture, BigNumber amount) {
        if (owner == null || amount == null || amount.signum() <= 0)
            return;
        BigNumber[] pair = totals.get(owner);
        if (pair == null) {
            pair = new BigNumber[] { new BigNumber(0L), new BigNumber(0L) };
            totals.put(owner, pair);
        }
        // A copy is added, so later changes to the caller's value do not reach the total.
        pair[capture ? 0 : 1].add(amount.deepCopy());
        func_76185_a();
    }

    public boolean unlocked(UUID owner) {
        BigNumber[] pair = totals.get(owner);
        return pair != null && BiologicalUpgradeMath.ascensionUnlocked(pair[0], pair[1]);
    }

    /**
     * Returns true if the tile already holds or now gains the claim. An existing claim blocks it
     * while that position is not loaded or the hub there still matches; otherwise the stale claim
     * is replaced.
     */
    boolean claim(BiologicalHubTile tile) {
        String key = tile.type() + ":" + tile.owner.toString();
        NBTTagCompound existing = claims.get(key);
        if (existing != null) {
            if (matches(existing, tile))
                return true;
            World claimWorld = DimensionManager.getWorld(existing.func_74762_e("dimension"));
            if (claimWorld == null || !claimWorld.func_72899_e(existing.func_74762_e("x"),
                    existing.func_74762_e("y"), existing.func_74762_e("z")))
                return false;
            BiologicalHubTile at = BiologicalModule.tileAt(claimWorld, existing.func_74762_e("x"),
                    existing.func_74762_e("y"), existing.func_74762_e("z"));
            if (at != null && matches(existing, at))
                return false;
        }
        NBTTagCompound claim = new NBTTagCompound();
        BiologicalHubTile.writeId(claim, "identity", tile.identity);
        claim.func_74768_a("dimension", tile.func_145831_w().field_73011_w.field_76574_g);
        claim.func_74768_a("x", tile.field_145851_c);
        claim.func_74768_a("y", tile.field_145848_d);
        claim.func_74768_a("z", tile.field_145849_e);
        claims.put(key, claim);
        func_76185_a();
        return true;
    }

    void release(BiologicalHubTile tile) {
        if (tile.owner == null)
            return;
        String key = tile.type() + ":" + tile.owner.toString();
        NBTTagCompound existing = claims.get(key);
        // Only the matching claimant can release, so a stale hub cannot clear a newer claim.
        if (existing != null && matches(existing, tile)) {
            claims.remove(key);
            func_76185_a();
        }
    }

    /**
     * A claim matches only when identity, dimension and all three coordinates agree.
     */
    private static boolean matches(NBTTagCompound claim, BiologicalHubTile tile) {
        return tile.identity.equals(BiologicalHubTile.readId(claim, "identity"))
                && tile.func_145831_w().field_73011_w.field_76574_g == claim.func_74762_e("dimension")
                && tile.field_145851_c == claim.func_74762_e("x")
                && tile.field_145848_d == claim.func_74762_e("y")
                && tile.field_145849_e == claim.func_74762_e("z");
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        // Both maps are cleared, so a load never merges with earlier state.
        totals.clear();
        claims.clear();
        NBTTagCompound savedClaims = tag.func_74775_l("claims");
        for (Object raw : savedClaims.func_150296_c()) {
            String key = (String) raw;
            claims.put(key, savedClaims.func_74775_l(key));
        }
        NBTTagCompound values = tag.func_74775_l("owners");
        for (Object raw : values.func_150296_c()) {
            String id = (String) raw;
            // An owner entry whose key is not a UUID or whose counts fail to read is skipped
            // without stopping the load.
            try {
                NBTTagCompound entry = values.func_74775_l(id);
                UUID owner = UUID.fromString(id);
                totals.put(owner, new BigNumber[] {
                        BigNumber.fromTag(entry.func_74775_l("captured")),
                        BigNumber.fromTag(entry.func_74775_l("processed"))
                });
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        NBTTagCompound values = new NBTTagCompound();
        for (Map.Entry<UUID, BigNumber[]> entry : totals.entrySet()) {
            NBTTagCompound counts = new NBTTagCompound();
            counts.func_74782_a("captured", entry.getValue()[0].toTag());
            counts.func_74782_a("processed", entry.getValue()[1].toTag());
            values.func_74782_a(entry.getKey().toString(), counts);
        }
        tag.func_74782_a("owners", values);
        NBTTagCompound savedClaims = new NBTTagCompound();
        for (Map.Entry<String, NBTTagCompound> entry : claims.entrySet())
            savedClaims.func_74782_a(entry.getKey(), entry.getValue());
        tag.func_74782_a("claims", savedClaims);
    }
}
