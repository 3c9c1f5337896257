/*
 * Exercises the energy output port, which takes energy from an adjacent hub's sphere and from a
 * ray receiver above it and pushes it into CoFH RF consumers, keeping whatever they do not take.
 * RfSink answers simulated offers in full but caps real receives at its limit, so the port must
 * book what the real call returns. Energy left over travels with the harvested item as big-integer
 * bytes under DysonOutput/pendingRf and is delivered once the item is placed again. The second
 * test sets Config.rfPerEu to 4 for its duration to check the split between whole Flux units and
 * leftover RF.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.block.RayReceiverTile;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cofh.api.energy.IEnergyReceiver;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraftforge.common.util.ForgeDirection;
import org.junit.jupiter.api.Test;

/** The energy output port between Dyson sources and energy consumers. */
class EnergyOutputPortTest {

    /** A CoFH consumer that, for real, takes at most {@code limit} RF a time, whatever it said when asked. */
    static final class RfSink extends TileEntity implements IEnergyReceiver {
        /**
         * With the default limit a sink takes every real offer in full; the first test lowers it
         * to 100.
         */
        int limit = Integer.MAX_VALUE;
        /**
         * Running total of the RF actually taken over all real calls; simulated calls do not add
         * to it.
         */
        long received;

        @Override public boolean canConnectEnergy(ForgeDirection side) { return true; }

        @Override public int receiveEnergy(ForgeDirection side, int maximum, boolean simulate) {
            // A simulated call always promises the whole maximum, while a real call returns at
            // most limit. A port that trusted the simulation would lose the difference.
            int taken = simulate ? maximum : Math.min(maximum, limit);
            if (!simulate) received += taken;
            return taken;
        }
    }

    static Block portBlock() {
        TestWorld.host();
        return GameRegistry.findBlock(DysonAddon.ID, EnergyOutputBlock.ID);
    }

    static RfSink sinkAt(int x, int y, int z) {
        RfSink sink = new RfSink();
        // Only the tile is set at the position, with no block behind it, which is enough for
        // neighbours to find it as a receiver.
        TestWorld.world().func_147455_a(x, y, z, sink);
        return sink;
    }

    static long stored(DysonSphereStructure sphere) {
        // Sums the whole energy account of the sphere as a long RF value.
        return ((DysonSphereEnergyAccount) sphere.getEnergyAccount()).totalStored().getEnergyStoredLong();
    }

    @Test
    void portPassesHubAndReceiverEnergyOnAndKeepsWhatWasRefused() {
        EntityPlayerMP hubOwner = DysonHubTest.playerAt("port-hub", 6400, 64, 6400);
        EntityPlayerMP receiverOwner = DysonHubTest.playerAt("port-receiver", 6400, 64, 6400);
        DysonSphereStructure hubSphere = DysonHubTest.sphereOf(hubOwner);
        DysonSphereStructure raySphere = DysonHubTest.sphereOf(receiverOwner);
        hubSphere.setStructureProjection(10, 80);
        raySphere.setStructureProjection(10, 40);
        // Receiver above the port, hub beside it, a consumer that takes 100 RF on the other side.
        TestWorld.place(receiverOwner, 6401, 65, 6400, DysonCubeProject.RAY_RECEIVER_CONTROLLER);
        TestWorld.place(hubOwner, 6400, 64, 6400, DysonHubTest.hubBlock());
        TestWorld.place(hubOwner, 6401, 64, 6400, portBlock());
        RfSink sink = sinkAt(6402, 64, 6400);
        sink.limit = 100;
        TestWorld.tick(1);
        // These amounts are taken after the first tick and before the port has moved anything.
        long hubRf = stored(hubSphere), rayRf = stored(raySphere);
        assertTrue(hubRf > 0 && rayRf > 0);

        // Next tick the receiver buffers its sphere's energy, and the port takes that and the hub's sphere's.
        TestWorld.tick(1);
        RayReceiverTile receiver = (RayReceiverTile) TestWorld.world().func_147438_o(6401, 65, 6400);
        // The receiver's buffer is emptied by the port on the same tick.
        assertEquals(0, receiver.getBufferedRf());
        assertEquals(hubRf, stored(hubSphere));
        assertEquals(100L, sink.received);

        // What the consumer refused stays in the port and leaves with its item.
        List<ItemStack> drops = TestWorld.harvest(hubOwner, 6401, 64, 6400);
        // Harvesting the port yields exactly one item, which carries the undelivered energy.
        assertEquals(1, drops.size());
        NBTTagCompound kept = drops.get(0).func_77978_p().func_74775_l("DysonOutput");
        // The pending amount is both spheres' energy from the first tick less the 100 RF the sink
        // took; for example hubRf 500 and rayRf 300 leave 700.
        long pending = hubRf + rayRf - 100L;
        // The pending value is kept as a BigInteger byte array, so it is compared after rebuilding
        // it from those bytes.
        assertEquals(BigInteger.valueOf(pending), new BigInteger(kept.func_74770_j("pendingRf")));
        TestWorld.place(hubOwner, 6410, 64, 6400, drops.get(0));
        // A new sink with no limit beside the re-placed port receives all of the pending energy
        // within one tick.
        RfSink next = sinkAt(6411, 64, 6400);
        TestWorld.tick(1);
        assertEquals(pending, next.received);
    }

    @Test
    void pendingEnergyLeavesInWholeFluxUnitsAndIsShownOnClick() {
        EntityPlayerMP owner = DysonHubTest.playerAt("port-units", 6420, 64, 6400);
        NBTTagCompound pending = new NBTTagCompound();
        // The item is built by hand with 11 RF pending, written as big-integer bytes in the same
        // tag layout that harvesting produces.
        pending.func_74773_a("pendingRf", BigInteger.valueOf(4L * 2 + 3).toByteArray());
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("DysonOutput", pending);
        ItemStack item = new ItemStack(portBlock());
        item.func_77982_d(tag);
        TestWorld.place(owner, 6420, 64, 6400, item);
        EnergyOutputPort port = (EnergyOutputPort) TestWorld.world().func_147438_o(6420, 64, 6400);
        int rate = Config.rfPerEu;
        // The conversion rate is global, so it is restored in finally even when an assertion
        // fails.
        Config.rfPerEu = 4;
        try {
            TestWorld.use(owner, 6420, 64, 6400);
            ChatComponentTranslation reading = (ChatComponentTranslation) owner.receivedChat.get(0);
            assertEquals("dysonaddon.energy_port.available", reading.func_150268_i());
            // The chat message shows the amount in whole Flux units: 11 RF at 4 RF per unit gives
            // 2.
            assertEquals("2", reading.func_150271_j()[0]);
            // 11 RF give two Flux units (8 RF); the 3 RF left still go to an RF consumer.
            assertEquals(2L, port.extractEnergyL(100L, false));
            // The 3 RF left are below one unit, so the port reports no stored units although RF
            // remains.
            assertEquals(0L, port.getEnergyStoredL());
            assertEquals(3, port.extractEnergy(ForgeDirection.UP, 100, false));
        } finally {
            Config.rfPerEu = rate;
        }
    }
}
