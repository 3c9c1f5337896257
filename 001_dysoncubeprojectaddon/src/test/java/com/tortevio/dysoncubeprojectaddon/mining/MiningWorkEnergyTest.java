package com.tortevio.dysoncubeprojectaddon.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** A running hub pays each work tick's RF cost; what the sphere can't pay comes from stored EU. */
class MiningWorkEnergyTest {

    @Test
    void workTickChargesTheCostInWholeEuRoundedUp() {
        EntityPlayerMP player = TestWorld.player("mining-work-energy");
        player.func_70107_b(4000.5, 64, 4000.5);
        TestWorld.place(player, 4000, 64, 4000, GameRegistry.findBlock(DysonAddon.ID, "cosmic_mining_hub"));
        CosmicMiningHubTile hub = (CosmicMiningHubTile) TestWorld.world().func_147438_o(4000, 64, 4000);
        // The owner's own sphere, empty, is the hub's energy source, so the whole cost falls on EU.
        DysonSphereProgressSavedData.get(TestWorld.world()).getOrCreateSphere(player.func_110124_au().toString());
        hub.receiveEnergy(BigNumber.valueOf(40_000L), false);
        int rfPerEu = Config.rfPerEu;
        Config.rfPerEu = 3;
        try {
            assertTrue(hub.selectTarget(MiningStarTier.SINGLE_PLANET));
            hub.setRunning(true);
            hub.func_145845_h();
            // 10^5 RF at 3 RF per EU: ceil(33333.3) = 33334 EU.
            assertEquals(BigNumber.valueOf(40_000L - 33_334L), hub.getEnergyStored());
        } finally {
            Config.rfPerEu = rfPerEu;
        }
    }
}
