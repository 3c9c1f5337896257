package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetType;

import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;

/** Job 35: a cosmic mining hub and a biological hub export their output into an ME network's cells. */
class HubExportTest {

    @Test
    void aMiningHubThreeChunksFromADriveExportsWhatItMinesWhenItsRulesAreOn() {
        BlockPos pos = new BlockPos(16400, 64, 0);
        ServerPlayer owner = TestWorld.player("i16_miner");
        owner.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        TestWorld.playAs(owner);
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(16448, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));
        TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));
        TestWorld.use(owner, pos);
        CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.world().m_7702_(pos);
        hub.getBigEnergyStorage().receiveEnergy(BigNumber.valueOf(1_000_000_000_000L), false);
        // New targets, as the screen's button asks for them, until one is an iron planet (it yields stone here).
        for (int i = 0; i < 2000 && (hub.planet() == null || hub.planet().baseType() != PlanetType.IRON_PLANET); i++) {
            send(pos, "select_target", "", -1);
        }
        send(pos, "set_laser_power", "1000", -1);
        // The export screen's "all item rules" button, switched on, with no limit.
        send(pos, "ae2_all_item_rules", "", 1);
        send(pos, "toggle_running", "", -1);

        TestWorld.tick(30);
        // One roll at power 1000 (97% efficient) mines 970 stone; the hub keeps none of it.
        assertTrue(hub.getAbsoluteMiningInventory().itemEntries().isEmpty());
        assertEquals(BigInteger.valueOf(970), DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(0),
                AEItemKey.of(Items.f_41905_)));
    }

    @Test
    void aBiologicalHubBesideADriveExportsItsCatch() {
        ServerPlayer keeper = TestWorld.player("i16_keeper");
        TestWorld.playAs(keeper);
        BlockPos pos = new BlockPos(16900, 64, 0);
        BiologicalCatchHubBlockEntity hub = (BiologicalCatchHubBlockEntity) TestWorld.place(pos,
                TestWorld.block("biological_catch_hub"));
        TestWorld.use(keeper, pos);
        hub.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow(AssertionError::new)
                .receiveEnergy(250_000, false);
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(16901, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));

        // An egg each 20 cycles; each 20th cycle first exports what the hub holds.
        TestWorld.tick(45);
        assertEquals(BigNumber.valueOf(1L), hub.getOutputInventory().total());
        assertEquals(BigInteger.ONE, DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(0),
                AEItemKey.of(Items.COW_SPAWN_EGG)));
        assertTrue(hub.isAE2Connected());
    }

    private static void send(BlockPos hub, String action, String value, int slot) {
        DysonCubeProject.sendToServer(new ServerboundCosmicMiningHubPacket(hub.m_121878_(), action, value, slot, "", 1L));
    }
}
