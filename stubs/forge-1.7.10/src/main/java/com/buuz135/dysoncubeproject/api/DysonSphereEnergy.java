// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.api;

import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import net.minecraft.nbt.NBTTagCompound;

/** A sphere's RF account. The base mod generates it each tick, draws from it and saves it with the sphere. */
public interface DysonSphereEnergy {
    /** Takes up to {@code maximum} RF; returns what was taken. */
    int extract(int maximum);

    /** Credits one generation cycle; true when anything changed. */
    boolean generate(DysonSphereStructure sphere);

    NBTTagCompound save();

    int storedPower();

    /** RF drawn since the last {@link #generate}. */
    int consumedPower();
}
