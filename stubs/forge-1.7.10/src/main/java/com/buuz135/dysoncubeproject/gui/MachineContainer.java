// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.gui;

import java.util.ArrayList;
import java.util.List;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/** The machines' progress view: registered builders describe a sphere as a tag the client screen shows. */
public final class MachineContainer {
    /** Builds a view of a sphere; the sphere is null when it does not exist yet. */
    @FunctionalInterface
    public interface ProgressView {
        NBTTagCompound describe(World world, String sphereId, DysonSphereStructure sphere);
    }

    private static final List<ProgressView> VIEWS = new ArrayList<>();

    private MachineContainer() {
    }

    public static void registerProgressView(ProgressView view) {
        VIEWS.add(view);
    }

    /**
     * Server side only: the keys of every registered view, in registration order (later views win on
     * a shared key), merged into one tag.
     */
    public static NBTTagCompound describeProgress(World world, String sphereId) {
        if (world == null || world.field_72995_K) throw new IllegalArgumentException("progress views are built on the server");
        DysonSphereStructure sphere = DysonSphereProgressSavedData.get(world).getSphere(sphereId);
        NBTTagCompound merged = new NBTTagCompound();
        for (ProgressView view : VIEWS) {
            NBTTagCompound part = view.describe(world, sphereId, sphere);
            if (part == null) continue;
            for (Object key : part.func_150296_c()) merged.func_74782_a((String) key, part.func_74781_a((String) key));
        }
        return merged;
    }
}
