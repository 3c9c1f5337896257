/*
 * Holds the addon's per-sphere data for a server world, keyed by sphere id, and persists it as
 * NBT. get returns the single instance kept in the world's storage. Creating a sphere or changing
 * its materials marks the data dirty so it gets saved. importInto copies each stored sphere into
 * the core mod's progress data, but only where the core sphere has no addon extension yet.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

import sonar.fluxnetworks.api.energy.BigNumber;

/** Server-side storage for addon sphere data. */
public final class DysonAddonProgressSavedData extends WorldSavedData {
    public static final String ID = "dysoncubeproject_addon_progress";

    private final Map<String, DysonAddonSphereData> spheres = new HashMap<String, DysonAddonSphereData>();

    public DysonAddonProgressSavedData(String id) { super(id); }

    /**
     * Client worlds are rejected. Existing data is looked up in the world's storage; otherwise a
     * new instance is registered under ID, so later calls share it.
     */
    public static DysonAddonProgressSavedData get(World world) {
        if (world == null || world.field_72995_K)
            throw new IllegalArgumentException("Addon sphere data requires a server world");
        WorldSavedData loaded = world.field_72988_C.func_75742_a(DysonAddonProgressSavedData.class, ID);
        if (loaded != null) return (DysonAddonProgressSavedData) loaded;
        DysonAddonProgressSavedData created = new DysonAddonProgressSavedData(ID);
        world.field_72988_C.func_75745_a(ID, created);
        return created;
    }

    public DysonAddonSphereData getSphere(String id) { return spheres.get(normalizeId(id)); }

    public DysonAddonSphereData getOrCreateSphere(String id) {
        String key = normalizeId(id);
        DysonAddonSphereData sphere = spheres.get(key);
        // A new sphere marks the data dirty even though it is still empty, so it is saved.
        if (sphere == null) { sphere = new DysonAddonSphereData(); spheres.put(key, sphere); func_76185_a(); }
        return sphere;
    }

    /** Marks this data dirty when the materials changed. */
    public boolean addStructureMaterials(String id, BigNumber beams, BigNumber solarPanels) {
        boolean changed = getOrCreateSphere(id).addStructureMaterials(beams, solarPanels);
        if (changed) func_76185_a();
        return changed;
    }

    /** Copies addon stock into every core sphere that has no addon extension yet. */
    public void importInto(DysonSphereProgressSavedData progress) {
        // Each sphere that is copied marks the core progress dirty so the copy is persisted.
        spheres.forEach((id, stock) -> {
            DysonSphereStructure sphere = progress.getOrCreateSphere(id);
            if (!sphere.hasExtension("dysoncubeproject_addon")) {
                stock.saveInto(sphere); progress.markProgressDirty();
            }
        });
    }

    /**
     * A null id maps to the empty-string key, so lookups and creation with null share one entry.
     */
    private static String normalizeId(String id) { return id == null ? "" : id; }

    @Override public void func_76184_a(NBTTagCompound root) {
        // Clearing first lets a reload replace the current contents instead of merging with them.
        spheres.clear();
        NBTTagCompound saved = root.func_74775_l("spheres");
        for (Object key : saved.func_150296_c()) {
            String id = (String) key;
            // Entries that are not compounds are skipped.
            if (!saved.func_150297_b(id, 10)) continue;
            DysonAddonSphereData sphere = new DysonAddonSphereData();
            sphere.readFromNBT(saved.func_74775_l(id));
            spheres.put(id, sphere);
        }
    }

    @Override public void func_76187_b(NBTTagCompound root) {
        // Each sphere is written as its own sub-compound under its id, matching what the read
        // method expects.
        NBTTagCompound saved = new NBTTagCompound();
        for (Map.Entry<String, DysonAddonSphereData> entry : spheres.entrySet())
            saved.func_74782_a(entry.getKey(), entry.getValue().writeToNBT());
        root.func_74782_a("spheres", saved);
    }
}
