// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.api;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.World;

/** Posted on the FML bus once per EM rail ejector tick, before it launches; handlers may redirect the launch. */
public class DysonEjectorTickEvent extends Event {
    public final World world;
    /** The sphere the ejector is set to feed. */
    public final String sphereId;
    private String target;

    public DysonEjectorTickEvent(World world, String sphereId) {
        this.world = world;
        this.sphereId = sphereId;
        this.target = sphereId;
    }

    /** Launches this tick go to {@code id} instead (null is ignored). */
    public void redirectTo(String id) {
        if (id != null) target = id;
    }

    /** The sphere this tick's launches go to. */
    public String getTarget() {
        return target;
    }
}
