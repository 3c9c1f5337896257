/*
 * Each test sets up a sphere of 100 sails with nothing stored, puts a receiver above an
 * energy-taking block and ties it to a player's sphere. It then sets the world's day time, ticks,
 * and reads what reached the block below and what the sphere's saved data still holds. The third
 * test also runs the base mod's receiver and lowers the static Config.RAY_RECEIVER_EXTRACT_POWER,
 * putting it back in a finally block so later tests see the configured value. Each test uses its
 * own player name and x position, so the spheres and blocks of one test never meet another's.
 */
package com.tortevio.dysoncubeprojectaddon.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.block.networking.EnergyAcceptorBlock;
import com.tortevio.dysoncubeprojectaddon.Config;
import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.DCPFluxCapabilities;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;
import org.mob.dysoncubeproject.block.RayReceiverBlock;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.common.block.FluxPlugBlock;

/** Ray receivers draw their sphere's energy by day under open sky and push it into the block below. */
class RayReceiverTest {
    /**
     * Reads the block's stored energy as a long through the addon's BIG_NUMBER_ENERGY capability;
     * if the block lacks that capability the test fails with AssertionError instead of reading
     * zero.
     */
    private static long big(BlockEntity below) {
        return below.getCapability(DCPFluxCapabilities.BIG_NUMBER_ENERGY, null).orElseThrow(AssertionError::new)
                .getEnergyStored().getEnergyStoredLong();
    }

    @Test
    void receiverChargesFromItsSphereByDayAndPushesBigNumberEnergyBelow() {
        ServerPlayer owner = TestWorld.player("ray");
        // The sphere is keyed by the string of owner.m_20148_(), the same key the receiver should
        // draw from once this owner has used it.
        String sphere = owner.m_20148_().toString();
        TestWorld.sphere(sphere, 100, BigNumber.valueOf(0L));
        BlockPos pos = new BlockPos(18200, 64, 0);
        TestWorld.place(pos, DCPContent.Blocks.RAY_RECEIVER_CONTROLLER);
        // The port sits at pos.m_7495_(), the block the receiver pushes into and the one big
        // reads.
        BlockEntity port = TestWorld.place(pos.m_7495_(), TestWorld.block("laser_energy_input_port"));
        // The use comes before the day is set and the ticks run, so the receiver serves this
        // owner's sphere from the first charging tick.
        TestWorld.use(owner, pos);
        // Day time 1000 counts as day here; the night test uses 13000.
        TestWorld.world().setDayTime(1000L);

        // 100 sails make 1000 FE a tick; the receiver takes the sphere's whole balance and passes it down.
        TestWorld.tick(5);
        // Five ticks at 1000 FE make 5000: 4000 has reached the port, and the last tick's 1000 is
        // still in the sphere (next assertion).
        assertEquals(4000L, big(port));
        assertEquals(1000L, DysonSphereProgressSavedData.get(TestWorld.world()).getStoredEnergy(sphere).getEnergyStoredLong());
    }

    @Test
    void nightRainOrARoofStopTheChargeAndTheSphereKeepsItsEnergy() {
        ServerPlayer owner = TestWorld.player("ray_sky");
        String sphere = owner.m_20148_().toString();
        TestWorld.sphere(sphere, 100, BigNumber.valueOf(0L));
        BlockPos pos = new BlockPos(18210, 64, 0);
        TestWorld.place(pos, DCPContent.Blocks.RAY_RECEIVER_CONTROLLER);
        BlockEntity port = TestWorld.place(pos.m_7495_(), TestWorld.block("laser_energy_input_port"));
        TestWorld.use(owner, pos);
        try {
            // First two ticks at night time 13000.
            TestWorld.world().setDayTime(13000L);
            TestWorld.tick(2);
            TestWorld.world().setDayTime(1000L);
            // Then two ticks by day but in rain.
            TestWorld.world().setRaining(true);
            TestWorld.tick(2);
            TestWorld.world().setRaining(false);
            // Then two ticks by day under stone at y 69, five blocks above the receiver at y 64,
            // which blocks the open sky.
            TestWorld.place(new BlockPos(18210, 69, 0), Blocks.STONE);
            TestWorld.tick(2);
            // None of the three conditions let energy through, yet the sphere kept generating
            // during all six ticks.
            assertEquals(0L, big(port));

            // Under open sky again, the six ticks' generation arrives at once.
            TestWorld.world().m_7731_(new BlockPos(18210, 69, 0), Blocks.AIR.m_49966_(), 3);
            TestWorld.tick(1);
            // Six ticks at 1000 FE make 6000, all moved down in one tick, so the charge was held
            // in the sphere, not lost.
            assertEquals(6000L, big(port));
        } finally {
            // Rain is cleared even if an assertion fails, so later tests don't run in rain.
            TestWorld.world().setRaining(false);
        }
    }

    @Test
    void baseModReceiverPushesFluxAndTheOwnReceiverForgeEnergyCappedByTheExtractPower() {
        ServerPlayer owner = TestWorld.player("ray_flux");
        // A second player gives the addon's receiver its own sphere, separate from the one the
        // base receiver serves.
        ServerPlayer other = TestWorld.player("ray_forge");
        TestWorld.sphere(owner.m_20148_().toString(), 100, BigNumber.valueOf(0L));
        TestWorld.sphere(other.m_20148_().toString(), 100, BigNumber.valueOf(0L));
        // The base mod's receiver, saved serving the owner's sphere; the addon's mixin runs its tick.
        BlockPos base = new BlockPos(18220, 64, 0);
        org.mob.dysoncubeproject.block.entity.RayReceiverBlockEntity original =
                (org.mob.dysoncubeproject.block.entity.RayReceiverBlockEntity) TestWorld.place(base, RayReceiverBlock.RAY_RECEIVER);
        // The base receiver's tag is taken, given a "sphere" entry with the owner's key and read
        // back, so it serves that sphere without a player use.
        CompoundTag saved = original.m_187480_();
        saved.m_128359_("sphere", owner.m_20148_().toString());
        original.m_142466_(saved);
        BlockEntity plug = TestWorld.place(base.m_7495_(), FluxPlugBlock.FLUX_PLUG);
        BlockPos own = new BlockPos(18230, 64, 0);
        TestWorld.place(own, DCPContent.Blocks.RAY_RECEIVER_CONTROLLER);
        // An AE2 energy acceptor under the addon's receiver takes Forge energy.
        BlockEntity acceptor = TestWorld.place(own.m_7495_(), EnergyAcceptorBlock.ENERGY_ACCEPTOR);
        TestWorld.use(other, own);
        TestWorld.world().setDayTime(1000L);
        // The configured value is kept so the finally block can restore this static, which other
        // tests read.
        long extract = Config.RAY_RECEIVER_EXTRACT_POWER;
        Config.RAY_RECEIVER_EXTRACT_POWER = 300L;
        try {
            TestWorld.tick(5);
        } finally {
            Config.RAY_RECEIVER_EXTRACT_POWER = extract;
        }
        // Four ticks charged 1000 FE each; 300 a tick went down, the rest waits in the receiver.
        assertEquals(1200L, plug.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, null).orElseThrow(AssertionError::new)
                .getEnergyStoredL());
        // 4000 charged minus 1200 sent leaves 2800, seen the same through the BIG_NUMBER_ENERGY
        // capability and through the entity's own storage component.
        assertEquals(2800L, original.getCapability(DCPFluxCapabilities.BIG_NUMBER_ENERGY, null)
                .orElseThrow(AssertionError::new).getEnergyStored().getEnergyStoredLong());
        assertEquals(2800, original.getEnergyStorageComponent().getEnergyStored());
        // The addon's receiver obeys the same cap: 4 × 300 = 1200 FE reached the acceptor.
        assertEquals(1200, acceptor.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(AssertionError::new)
                .getEnergyStored());
    }
}
