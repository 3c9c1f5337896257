package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.networking.GridHelper;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.api.networking.IGridNode;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The mod's machines join an ME network by cable, or wirelessly within 8 chunks, and none beyond. */
class GridLinkTest {

    @Test
    void machinesJoinByCableOrWirelesslyWithinEightChunksAndNotBeyond() {
        // A cosmic mining hub 3 chunks from a powered drive links to its grid without a cable.
        DriveBlockEntity far = AE2Net.drive(new BlockPos(16148, 64, 0));
        TestWorld.place(new BlockPos(16100, 64, 0), TestWorld.block("cosmic_mining_hub"));
        TestWorld.tick(11);
        IGridNode hub = node(new BlockPos(16100, 64, 0));
        assertSame(far.getMainNode().getGrid(), hub.getGrid());
        assertTrue(hub.getInWorldConnections().isEmpty());

        // A drive placed beside a biological hub connects to the hub's node as to a cable.
        TestWorld.place(new BlockPos(16200, 64, 0), TestWorld.block("biological_catch_hub"));
        TestWorld.tick(1);
        DriveBlockEntity wired = AE2Net.drive(new BlockPos(16201, 64, 0));
        TestWorld.tick(10);
        assertSame(wired.getMainNode().getGrid(), node(new BlockPos(16200, 64, 0)).getGrid());
        assertFalse(node(new BlockPos(16200, 64, 0)).getInWorldConnections().isEmpty());

        // An ore processing hub with the nearest powered drive 10 chunks away stays on its own.
        DriveBlockEntity beyond = AE2Net.drive(new BlockPos(16760, 64, 0));
        TestWorld.place(new BlockPos(16600, 64, 0), TestWorld.block("ore_processing_hub"));
        TestWorld.tick(21);
        IGridNode alone = node(new BlockPos(16600, 64, 0));
        assertNotSame(beyond.getMainNode().getGrid(), alone.getGrid());
        assertFalse(alone.getGrid().getEnergyService().isNetworkPowered());
    }

    @Test
    void aCableLinkReplacesTheWirelessOneAndMachinesLinkOnlyToNetworkNodes() {
        DriveBlockEntity far = AE2Net.drive(new BlockPos(16148, 64, 300));
        TestWorld.place(new BlockPos(16100, 64, 300), TestWorld.block("cosmic_mining_hub"));
        TestWorld.tick(11);
        IGridNode hub = node(new BlockPos(16100, 64, 300));

        // A second machine beside the linked hub links to the drive, never to the hub's own node.
        TestWorld.place(new BlockPos(16100, 64, 305), TestWorld.block("biological_catch_hub"));
        TestWorld.tick(11);
        IGridNode machine = node(new BlockPos(16100, 64, 305));
        assertEquals(1, machine.getConnections().size());
        assertSame(far.getMainNode().getNode(), machine.getConnections().get(0).getOtherSide(machine));

        // A powered drive placed beside the hub: the hub drops its wireless link for the cable.
        DriveBlockEntity beside = AE2Net.drive(new BlockPos(16099, 64, 300));
        TestWorld.tick(10);
        assertEquals(1, hub.getConnections().size());
        assertTrue(hub.getConnections().get(0).isInWorld());
        assertSame(beside.getMainNode().getGrid(), hub.getGrid());
        assertNotSame(far.getMainNode().getGrid(), hub.getGrid());
    }

    /** The node AE2 finds at the position (for a machine, through its in-world node host capability). */
    private static IGridNode node(BlockPos pos) {
        return GridHelper.getNodeHost(TestWorld.world(), pos).getGridNode(null);
    }
}
