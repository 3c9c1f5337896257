/*
 * The first test uses the test world. It gives a player's sphere stored energy, claims a Dyson hub
 * and puts the output port east of it. The port is first drained through its Forge ENERGY
 * capability. A laser input port is then placed beyond it, and one tick moves the rest. The second
 * test calls BigNumberEnergyTransfer.push directly with a watched Source, fake Flux and Forge
 * sinks and a refund collector. It checks which target is served, how a limit is capped to int for
 * Forge, and what is refunded.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.LaserEnergyInputPortBlockEntity;
import com.tortevio.dysoncubeprojectaddon.util.BigNumberEnergyTransfer;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.IBigNumberEnergyStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/** The energy output port beside a Dyson hub: pulled from by neighbours, and pushing to those that only receive. */
class EnergyOutputPortTest {
    private static BigNumber sphereEnergy(ServerPlayer owner) {
        // Energy is keyed by the owner's UUID string, the same key TestWorld.sphere was given.
        return DysonSphereProgressSavedData.get(TestWorld.world()).getStoredEnergy(owner.m_20148_().toString());
    }

    @Test
    void portIsPulledFromAndPushesTheHubsEnergyToAReceiveOnlyNeighbour() {
        ServerPlayer owner = TestWorld.player("port");
        owner.m_6034_(15000, 64, 0);
        // 5,000,000,000 is more than an int can hold.
        TestWorld.sphere(owner.m_20148_().toString(), BigNumber.valueOf(5_000_000_000L));
        BlockPos hub = new BlockPos(15000, 64, 0);
        TestWorld.place(hub, TestWorld.block("dyson_hub"));
        TestWorld.use(owner, hub);
        BlockEntity port = TestWorld.place(hub.m_121945_(Direction.EAST), TestWorld.block("big_number_energy_output_port"));

        // A cable on the free side pulls Forge energy out of it.
        IEnergyStorage pulled = port.getCapability(ForgeCapabilities.ENERGY, Direction.EAST).orElse(null);
        // The full 1000 asked for is drawn.
        assertEquals(1000, pulled.extractEnergy(1000, false));
        // The same 1000 comes straight off the owner's sphere energy.
        assertEquals(BigNumber.valueOf(4_999_999_000L), sphereEnergy(owner));

        // A laser input port on that side only receives: the port's tick hands it the whole balance.
        LaserEnergyInputPortBlockEntity laser = (LaserEnergyInputPortBlockEntity)
                TestWorld.place(hub.m_121945_(Direction.EAST).m_121945_(Direction.EAST), TestWorld.block("laser_energy_input_port"));
        TestWorld.tick(1);
        // 4,999,999,000 is more than Integer.MAX_VALUE, yet it all moves within one tick.
        assertEquals(BigNumber.valueOf(4_999_999_000L), laser.getStoredEnergy());
        assertEquals(BigNumber.valueOf(0L), sphereEnergy(owner));
    }

    /** A source holding an amount, whose extraction can be watched. */
    private static final class Source implements IBigNumberEnergyStorage {
        /**
         * The field is changed in place by subtract, and tests read it directly to see what was
         * taken.
         */
        BigNumber stored;

        Source(long amount) {
            stored = BigNumber.valueOf(amount);
        }

        /**
         * The source accepts no energy.
         */
        @Override public BigNumber receiveEnergy(BigNumber maxReceive, boolean simulate) { return new BigNumber(0L); }

        @Override
        public BigNumber extractEnergy(BigNumber maxExtract, boolean simulate) {
            // The source takes the smaller of the request and the balance. Copies are returned and
            // subtracted, so later in-place changes to stored do not alter the returned value.
            BigNumber taken = maxExtract.compareTo(stored) < 0 ? maxExtract.deepCopy() : stored.deepCopy();
            // A simulated call leaves the balance untouched.
            if (!simulate) stored.subtract(taken.deepCopy());
            return taken;
        }

        @Override public BigNumber getEnergyStored() { return stored.deepCopy(); }
        @Override public boolean canReceive() { return false; }
        @Override public boolean canExtract() { return true; }
    }

    /** A Forge consumer that promises everything when asked but takes at most {@code limit} for real. */
    private static IEnergyStorage forgeSink(int limit, int[] received) {
        return new IEnergyStorage() {
            @Override public int receiveEnergy(int max, boolean simulate) {
                // A simulated call reports the whole offer, while a real one takes at most limit.
                // The gap between the two is what the push must refund.
                int taken = simulate ? max : Math.min(max, limit);
                // Only real transfers are counted in received.
                if (!simulate) received[0] += taken;
                return taken;
            }
            @Override public int extractEnergy(int max, boolean simulate) { return 0; }
            @Override public int getEnergyStored() { return received[0]; }
            @Override public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
            @Override public boolean canExtract() { return false; }
            @Override public boolean canReceive() { return true; }
        };
    }

    @Test
    void pushTakesTheFirstTargetThatReceivesAndRefundsWhatWasNotAccepted() {
        List<BigNumber> refunds = new ArrayList<>();
        int[] forge = {0};

        // A Flux target comes before Forge, and takes at most the tick limit.
        long[] flux = {0L};
        IFNEnergyStorage fluxSink = new IFNEnergyStorage() {
            // The Flux sink accepts the whole offer, both simulated and real.
            @Override public long receiveEnergyL(long max, boolean simulate) { if (!simulate) flux[0] += max; return max; }
            @Override public long extractEnergyL(long max, boolean simulate) { return 0L; }
            @Override public long getEnergyStoredL() { return flux[0]; }
            @Override public long getMaxEnergyStoredL() { return Long.MAX_VALUE; }
            @Override public boolean canReceive() { return true; }
            @Override public boolean canExtract() { return false; }
        };
        Source source = new Source(10_000L);
        // The limit of 3000 caps the transfer. The Flux sink takes it all, the Forge sink gets
        // nothing, and the source drops from 10,000 to 7,000.
        assertEquals(BigNumber.valueOf(3_000L),
                BigNumberEnergyTransfer.push(source, null, fluxSink, forgeSink(Integer.MAX_VALUE, forge), 3_000L, refunds::add));
        assertEquals(3_000L, flux[0]);
        assertEquals(0, forge[0]);
        assertEquals(BigNumber.valueOf(7_000L), source.stored);

        // Forge counts in int: a limit past Integer.MAX_VALUE is capped; what the sink refused is refunded.
        Source large = new Source(5_000_000_000L);
        // Long.MAX_VALUE is capped to Integer.MAX_VALUE (2,147,483,647) for Forge. The sink takes
        // 500, so 2,147,483,147 is refunded.
        assertEquals(BigNumber.valueOf(500L),
                BigNumberEnergyTransfer.push(large, null, null, forgeSink(500, forge), Long.MAX_VALUE, refunds::add));
        assertEquals(List.of(BigNumber.valueOf(Integer.MAX_VALUE - 500L)), refunds);
        // The refund goes to the callback, not back into the source: 5,000,000,000 - 2,147,483,647
        // = 2,852,516,353 remains.
        assertEquals(BigNumber.valueOf(5_000_000_000L - Integer.MAX_VALUE), large.stored);

        // A non-positive limit turns the Flux and Forge paths off.
        assertEquals(BigNumber.valueOf(0L),
                BigNumberEnergyTransfer.push(new Source(10L), null, fluxSink, null, 0L, refunds::add));
    }
}
