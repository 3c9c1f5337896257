package com.tortevio.dysoncubeprojectaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.block.RayReceiverTile;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

/** A sphere generates into the addon's account; a ray receiver beside a Flux storage sends the surplus there. */
class DysonReceiverOutputTest {

    @Test
    void sphereGeneratesAndTheReceiverSendsWholeEuToFlux() {
        WorldServer world = TestWorld.world();
        EntityPlayerMP owner = TestWorld.player("receiver-owner");
        DysonSphereStructure sphere = DysonSphereProgressSavedData.get(world)
                .getOrCreateSphere(owner.func_110124_au().toString());
        // Built before the addon saw the sphere: the generation hook takes these over as the star's structure.
        sphere.setStructureProjection(125, 1000);
        TestWorld.place(owner, -7000, 64, -7000, DysonCubeProject.RAY_RECEIVER_CONTROLLER);
        TestWorld.place(owner, -7001, 64, -7000, GameRegistry.findBlock(DysonAddon.ID, "laser_energy_input_port"));
        RayReceiverTile receiver = (RayReceiverTile) world.func_147438_o(-7000, 64, -7000);
        IBigNumberEnergyStorage port = (IBigNumberEnergyStorage) world.func_147438_o(-7001, 64, -7000);
        try {
            TestWorld.tick(1);
            DysonSphereEnergyAccount account = assertInstanceOf(DysonSphereEnergyAccount.class, sphere.getEnergyAccount());
            // 1000 sails at 10 RF each.
            assertEquals(10_000, account.storedPower());
            // The receiver fills its own buffer first; what the sphere holds beyond it goes to Flux.
            TestWorld.tick(11);
            assertEquals(RayReceiverTile.CAPACITY, receiver.getBufferedRf());
            assertEquals(BigNumber.valueOf(10_000L / Config.rfPerEu), port.getEnergyStored());
            assertEquals(10_000, account.storedPower());
        } finally {
            world.func_147468_f(-7000, 64, -7000);
            world.func_147468_f(-7001, 64, -7000);
        }
    }
}
