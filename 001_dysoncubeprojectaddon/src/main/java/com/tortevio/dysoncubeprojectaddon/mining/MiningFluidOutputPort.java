/*
 * Every drain and tank query is forwarded to the hub that hub() returns, passing
 * ForgeDirection.DOWN whatever side was asked. When no hub is linked, the answers are null, an
 * empty tank array or false. fill and canFill refuse all fluid.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidHandler;

/** Exposes the linked hub's fluids for draining. The port never accepts fluid. */
public final class MiningFluidOutputPort extends MiningOutputPort implements IFluidHandler {

    @Override
    public int fill(ForgeDirection from, FluidStack resource, boolean doFill) {
        return 0;
    }

    @Override
    public FluidStack drain(ForgeDirection from, FluidStack resource, boolean doDrain) {
        CosmicMiningHubTile hub = hub();
        // The caller's side is ignored; the hub always sees DOWN.
        return hub == null ? null : hub.drain(ForgeDirection.DOWN, resource, doDrain);
    }

    @Override
    public FluidStack drain(ForgeDirection from, int maxDrain, boolean doDrain) {
        CosmicMiningHubTile hub = hub();
        return hub == null ? null : hub.drain(ForgeDirection.DOWN, maxDrain, doDrain);
    }

    @Override
    public boolean canFill(ForgeDirection from, Fluid fluid) {
        return false;
    }

    @Override
    public boolean canDrain(ForgeDirection from, Fluid fluid) {
        return hub() != null;
    }

    @Override
    public FluidTankInfo[] getTankInfo(ForgeDirection from) {
        CosmicMiningHubTile hub = hub();
        // An unlinked port returns an empty array rather than null.
        return hub == null ? new FluidTankInfo[0] : hub.getTankInfo(ForgeDirection.DOWN);
    }
}
