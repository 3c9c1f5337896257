/*
 * Drain-only fluid view of a mining hub's output. Reads and drains go to whichever hub findHub
 * returns at the moment of the call, while fill and isFluidValid refuse everything. When no hub is
 * found, every query answers as an empty handler: zero tanks, empty stacks and zero capacity.
 * Because findHub searches at most once per game tick, repeated calls within a tick reuse the
 * cached hub.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Lets neighbours drain the mined fluids of the hub its port cluster reaches. With no hub it shows
 * no tanks; it never accepts fluid.
 */
public final class MiningFluidOutputPortBlockEntity extends MiningOutputPortBlockEntity {
    /**
     * One handler per port, created once; it keeps no hub reference, so it cannot point at a stale
     * hub.
     */
    private final IFluidHandler outputHandler = new OutputHandler();

    public MiningFluidOutputPortBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getMiningFluidOutputPortBEType(), pos, state);
    }

    public IFluidHandler getOutputHandler() {
        return outputHandler;
    }

    /** Looks the hub up on every call, so a port follows its cluster as it changes. */
    private final class OutputHandler implements IFluidHandler {
        /**
         * findHub gives null on the client, when the cluster reaches no hub or two, or when the
         * cached hub is no longer at its position, so every caller here checks for null.
         */
        private IFluidHandler hub() {
            CosmicMiningHubBlockEntity hub = findHub();
            return hub == null ? null : hub.getOutputFluids();
        }

        @Override
        public int getTanks() {
            IFluidHandler hub = hub();
            // The hub can change between getTanks and a later tank query, since each call looks it
            // up again.
            return hub == null ? 0 : hub.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            IFluidHandler hub = hub();
            // The tank index goes straight to the hub's handler and follows the hub's own
            // numbering.
            return hub == null ? FluidStack.EMPTY : hub.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            IFluidHandler hub = hub();
            return hub == null ? 0 : hub.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Zero accepted for both simulate and execute, so neighbours cannot push fluid into
            // the hub through this port.
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            IFluidHandler hub = hub();
            // The drain acts directly on the hub's tanks; with FluidAction.SIMULATE they stay
            // unchanged.
            return hub == null ? FluidStack.EMPTY : hub.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            IFluidHandler hub = hub();
            return hub == null ? FluidStack.EMPTY : hub.drain(maxDrain, action);
        }
    }
}
