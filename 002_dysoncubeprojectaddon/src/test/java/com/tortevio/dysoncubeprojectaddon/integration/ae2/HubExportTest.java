package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalCatchHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetType;

import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;

/** A cosmic mining hub and a biological hub export their output into an ME network's cells. */
class HubExportTest {
    private static final AEItemKey STONE = AEItemKey.of(Items.f_41905_);

    @Test
    void aMiningHubThreeChunksFromADriveExportsWhatItMinesWhenItsRulesAreOn() {
        BlockPos pos = new BlockPos(16400, 64, 0);
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(16448, 64, 0), AE2Net.stack("dyson_exact_storage_cell"));
        CosmicMiningHubBlockEntity hub = ironMiner("export_miner", pos);
        // The export screen's "all item rules" button, switched on, with no limit.
        send(pos, "ae2_all_item_rules", "", 1, "");
        send(pos, "toggle_running", "", -1, "");

        TestWorld.tick(30);
        // One roll at power 1000 (97% efficient) mines 970 stone; the hub keeps none of it.
        assertTrue(hub.getAbsoluteMiningInventory().itemEntries().isEmpty());
        assertEquals(BigInteger.valueOf(970), DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(0), STONE));
    }

    @Test
    void aRulesLimitCapsWhatLeavesAndItsBoundCellTakesItAlone() {
        BlockPos pos = new BlockPos(16400, 64, 400);
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(16401, 64, 400), AE2Net.stack("dyson_exact_storage_cell"),
                AE2Net.stack("dyson_exact_storage_cell"));
        CosmicMiningHubBlockEntity hub = ironMiner("export_miner_rules", pos);
        send(pos, "ae2_mined_item_rule", "minecraft:stone", 1, "100");
        // The screen lists the network's cells; the player binds stone to the drive's second one.
        String second = Arrays.stream(AE2ExportStorageTargets.options(hub).split(";"))
                .filter(target -> AE2StorageCellTarget.decode(target).slot() == 1).findFirst().orElseThrow();
        send(pos, "ae2_cell_mined_item", "minecraft:stone", -1, second);
        send(pos, "toggle_running", "", -1, "");

        TestWorld.tick(30);
        assertEquals(BigInteger.ZERO, DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(0), STONE));
        assertEquals(BigInteger.valueOf(100), DysonCellTest.amount(drive.getInternalInventory().getStackInSlot(1), STONE));
        assertEquals(BigNumber.valueOf(870L), hub.getAbsoluteMiningInventory().getItemAmount(new ResourceLocation("stone")));
    }

    @Test
    void aBiologicalHubBesideADriveExportsItsCatch() {
        ServerPlayer keeper = TestWorld.player("export_keeper");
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

    /**
     * A hub of a new player, claimed, running on the player's own sphere (so it draws on no other), aiming at an iron
     * planet (it yields stone here) at power 1000.
     */
    private static CosmicMiningHubBlockEntity ironMiner(String name, BlockPos pos) {
        ServerPlayer owner = TestWorld.player(name);
        TestWorld.sphere(owner.m_20148_().toString(), 0, BigNumber.valueOf(1_000_000_000_000L));
        owner.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        TestWorld.playAs(owner);
        TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));
        TestWorld.tick(1);
        TestWorld.use(owner, pos);
        CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.world().m_7702_(pos);
        // New targets, as the screen's button asks for them, until one is an iron planet.
        for (int i = 0; i < 2000 && (hub.planet() == null || hub.planet().baseType() != PlanetType.IRON_PLANET); i++) {
            send(pos, "select_target", "", -1, "");
        }
        send(pos, "set_laser_power", "1000", -1, "");
        return hub;
    }

    /** An action of the hub's screens: the value, the enabled flag in slot, the limit or cell in amount. */
    private static void send(BlockPos hub, String action, String value, int slot, String amount) {
        DysonCubeProject.sendToServer(new ServerboundCosmicMiningHubPacket(hub.m_121878_(), action, value, slot, amount, 1L));
    }
}
