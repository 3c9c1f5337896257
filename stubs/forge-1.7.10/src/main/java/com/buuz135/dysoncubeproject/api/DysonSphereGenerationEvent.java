// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.api;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.World;

/** Posted on the FML bus once per generation cycle, before every sphere generates. */
public class DysonSphereGenerationEvent extends Event {
    public final World world;
    public final DysonSphereProgressSavedData progress;

    public DysonSphereGenerationEvent(World world, DysonSphereProgressSavedData progress) {
        this.world = world;
        this.progress = progress;
    }
}
