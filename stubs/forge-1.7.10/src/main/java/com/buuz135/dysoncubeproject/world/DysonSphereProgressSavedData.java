// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.world;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import com.buuz135.dysoncubeproject.api.DysonSphereGenerationEvent;

import cpw.mods.fml.common.FMLCommonHandler;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

/**
 * All Dyson spheres by id (a player's sphere uses the player's UUID string) and which sphere each
 * player subscribes to. One instance per server, kept in the overworld's map storage.
 */
public class DysonSphereProgressSavedData extends WorldSavedData {
    public static final String NAME = "dysoncubeproject_progress";

    private final Map<String, DysonSphereStructure> spheres = new TreeMap<>();
    private final Map<String, String> subscriptions = new TreeMap<>();

    public DysonSphereProgressSavedData(String name) {
        super(name);
    }

    /** The server's instance, made on first use; client worlds have none. */
    public static DysonSphereProgressSavedData get(World world) {
        if (world == null || world.field_72995_K) throw new IllegalArgumentException("Dyson sphere progress needs a server world");
        DysonSphereProgressSavedData data =
                (DysonSphereProgressSavedData) world.field_72988_C.func_75742_a(DysonSphereProgressSavedData.class, NAME);
        if (data == null) {
            data = new DysonSphereProgressSavedData(NAME);
            world.field_72988_C.func_75745_a(NAME, data);
        }
        return data;
    }

    /** null when there is no such sphere. */
    public DysonSphereStructure getSphere(String id) {
        return spheres.get(id == null ? "" : id);
    }

    public DysonSphereStructure getOrCreateSphere(String id) {
        return spheres.computeIfAbsent(id == null ? "" : id, key -> {
            func_76185_a();
            return new DysonSphereStructure();
        });
    }

    /** Visits the spheres in id order; the action may add spheres. */
    public void forEachSphere(BiConsumer<String, DysonSphereStructure> action) {
        for (Map.Entry<String, DysonSphereStructure> entry : new ArrayList<>(spheres.entrySet()))
            action.accept(entry.getKey(), entry.getValue());
    }

    public void markProgressDirty() {
        func_76185_a();
    }

    /** The sphere the player feeds and draws from: the one subscribed to, else the player's own. */
    public String getSubscribedFor(String playerUuid) {
        return subscriptions.getOrDefault(playerUuid, playerUuid);
    }

    /** Subscribes the player to a sphere; null or the player's own id goes back to their own sphere. */
    public void subscribe(String playerUuid, String sphereId) {
        if (sphereId == null || sphereId.equals(playerUuid)) subscriptions.remove(playerUuid);
        else subscriptions.put(playerUuid, sphereId);
        func_76185_a();
    }

    /**
     * One generation cycle (the base mod runs it at the end of each server tick): posts
     * {@link DysonSphereGenerationEvent} on the FML bus, then lets every sphere's account generate.
     */
    public void generate(World world) {
        FMLCommonHandler.instance().bus().post(new DysonSphereGenerationEvent(world, this));
        boolean changed = false;
        for (DysonSphereStructure sphere : new ArrayList<>(spheres.values())) changed |= sphere.generate();
        if (changed) func_76185_a();
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        spheres.clear();
        subscriptions.clear();
        NBTTagCompound saved = tag.func_74775_l("spheres");
        for (Object key : saved.func_150296_c()) {
            DysonSphereStructure sphere = new DysonSphereStructure();
            sphere.readFromNBT(saved.func_74775_l((String) key));
            spheres.put((String) key, sphere);
        }
        NBTTagCompound subs = tag.func_74775_l("subscriptions");
        for (Object key : subs.func_150296_c()) subscriptions.put((String) key, subs.func_74779_i((String) key));
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        NBTTagCompound saved = new NBTTagCompound();
        spheres.forEach((id, sphere) -> saved.func_74782_a(id, sphere.writeToNBT()));
        tag.func_74782_a("spheres", saved);
        NBTTagCompound subs = new NBTTagCompound();
        subscriptions.forEach(subs::func_74778_a);
        tag.func_74782_a("subscriptions", subs);
    }
}
