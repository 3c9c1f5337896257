package com.tortevio.dysoncubeprojectaddon.overhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.integration.botania.ManaOutputBuffer;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AbsoluteMiningInventory;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetType;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import vazkii.botania.common.block.BotaniaBlocks;
import vazkii.botania.common.block.block_entity.mana.ManaPoolBlockEntity;

/** Botania mana made by a cosmic mining hub on a symbiotic planet, delivered to the pools beside it and its mana ports. */
class ManaOutputPortTest {
    /** A hub of a new player, powered by the player's sphere, mining a symbiotic planet at the laser power given. */
    private static CosmicMiningHubBlockEntity miningSymbiotic(String name, BlockPos pos, String laserPower) {
        ServerPlayer owner = TestWorld.player(name);
        TestWorld.sphere(owner.m_20148_().toString(), BigNumber.valueOf(1_000_000_000_000L));
        owner.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        TestWorld.playAs(owner);
        TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));
        TestWorld.use(owner, pos);
        CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.world().m_7702_(pos);
        // New targets, as the screen's button asks for them, until one is a symbiotic planet.
        for (int i = 0; i < 2000 && (hub.planet() == null || hub.planet().baseType() != PlanetType.SYMBIOTIC); i++) {
            send(pos, "select_target", "");
        }
        send(pos, "set_laser_power", laserPower);
        send(pos, "toggle_running", "");
        return hub;
    }

    private static void send(BlockPos hub, String action, String value) {
        DysonCubeProject.sendToServer(new ServerboundCosmicMiningHubPacket(hub.m_121878_(), action, value, -1, "", 1L));
    }

    private static BigNumber mined(CosmicMiningHubBlockEntity hub) {
        BigNumber total = new BigNumber(0L);
        for (AbsoluteMiningInventory.ExactEntry entry : hub.getAbsoluteMiningInventory().itemEntries()) total.add(entry.amount());
        return total;
    }

    @Test
    void aPoolBesideAManaPortFillsWhileTheHubMines() {
        BlockPos pos = new BlockPos(15100, 64, 0);
        CosmicMiningHubBlockEntity hub = miningSymbiotic("mana", pos, "1000");
        BlockPos port = pos.m_121945_(Direction.WEST);
        TestWorld.place(port, TestWorld.block("mana_output_port"));
        ManaPoolBlockEntity pool = (ManaPoolBlockEntity) TestWorld.place(port.m_121945_(Direction.WEST), BotaniaBlocks.manaPool);

        TestWorld.tick(25);
        // One roll at power 1000 (97% efficient) mines 970 units; each unit makes one mana.
        assertEquals(BigNumber.valueOf(970L), mined(hub));
        assertEquals(970, pool.getCurrentMana());
        send(pos, "toggle_running", "");
    }

    @Test
    void poolsTakeAtMostAMillionAPushAndWhatFullPoolsRefuseIsSavedWithTheHub() {
        BlockPos pos = new BlockPos(15200, 64, 0);
        CosmicMiningHubBlockEntity hub = miningSymbiotic("mana_full", pos, "10000000");
        ManaPoolBlockEntity besideHub = (ManaPoolBlockEntity) TestWorld.place(pos.m_121945_(Direction.NORTH),
                BotaniaBlocks.manaPool);
        BlockPos port = pos.m_121945_(Direction.WEST);
        TestWorld.place(port, TestWorld.block("mana_output_port"));
        ManaPoolBlockEntity besidePort = (ManaPoolBlockEntity) TestWorld.place(port.m_121945_(Direction.WEST),
                BotaniaBlocks.manaPool);

        // The roll of 9,300,000 units lands in a push: the hub's own pool takes that push's million.
        TestWorld.tick(20);
        send(pos, "toggle_running", "");
        TestWorld.tick(5);
        assertEquals(BigNumber.valueOf(9_300_000L), mined(hub));
        assertEquals(ManaPoolBlockEntity.MAX_MANA, besideHub.getCurrentMana());
        assertEquals(0, besidePort.getCurrentMana());
        TestWorld.tick(5);
        assertEquals(ManaPoolBlockEntity.MAX_MANA, besidePort.getCurrentMana());

        // Both pools are full: the rest stays with the hub, in its save.
        TestWorld.tick(10);
        ManaOutputBuffer saved = new ManaOutputBuffer();
        saved.read(hub.m_187480_(), "botaniaMana");
        assertEquals(BigNumber.valueOf(7_300_000L), saved.getStored());
    }
}
