// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.api;

import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.tileentity.TileEntity;

/** Posted on the FML bus before a ray receiver pushes RF into a neighbour; canceling skips that push. */
@Cancelable
public class DysonReceiverOutputEvent extends Event {
    public final TileEntity target;
    public final DysonSphereStructure sphere;

    public DysonReceiverOutputEvent(TileEntity target, DysonSphereStructure sphere) {
        this.target = target;
        this.sphere = sphere;
    }
}
