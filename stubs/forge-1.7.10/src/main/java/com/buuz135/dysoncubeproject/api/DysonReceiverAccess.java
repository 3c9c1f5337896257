// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.api;

import com.buuz135.dysoncubeproject.block.RayReceiverTile;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** Access to a ray receiver's sphere and RF buffer; equal for the same receiver. */
public final class DysonReceiverAccess {
    private final RayReceiverTile receiver;

    private DysonReceiverAccess(RayReceiverTile receiver) {
        this.receiver = receiver;
    }

    /** null unless the tile is a ray receiver in that world. */
    public static DysonReceiverAccess find(World world, TileEntity tile) {
        return world != null && tile instanceof RayReceiverTile r && r.func_145831_w() == world
                ? new DysonReceiverAccess(r) : null;
    }

    /** The receiver's sphere while its beam reaches it, else null. */
    public DysonSphereStructure getSunlitSphere() {
        return receiver.getSunlitSphere();
    }

    public int readBufferedRf() {
        return receiver.getBufferedRf();
    }

    /** Takes up to {@code maximum} RF from the buffer; returns what was (or would be) taken. */
    public int extractBufferedRf(int maximum, boolean simulate) {
        return receiver.extractBufferedRf(maximum, simulate);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DysonReceiverAccess a && a.receiver == receiver;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(receiver);
    }
}
