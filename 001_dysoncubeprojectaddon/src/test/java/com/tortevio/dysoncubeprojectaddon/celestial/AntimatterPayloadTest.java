package com.tortevio.dysoncubeprojectaddon.celestial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.block.EMRailEjectorTile;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** While a sphere annihilates its antimatter star, ejectors launch massive items into it until the mass is spent. */
class AntimatterPayloadTest {

    @Test
    void ejectedMassFeedsTheAnnihilationUntilTheStarIsUsedUp() {
        WorldServer world = TestWorld.world();
        EntityPlayerMP owner = TestWorld.player("antimatter-owner");
        DysonSphereStructure sphere = DysonSphereProgressSavedData.get(world)
                .getOrCreateSphere(owner.func_110124_au().toString());
        // An antimatter star of 1e-31 solar masses (0.1989 kg), being annihilated.
        NBTTagCompound state = new NBTTagCompound();
        state.func_74778_a("currentStar",
                new StarData("ANTI_M_TYPE", "anti", 0.2D, 1e-31D, 3000D, 1e20D, false).serializeToString());
        state.func_74757_a("annihilation", true);
        CelestialLifecycle.persist(sphere, CelestialProgress.readFromNBT(state));
        ItemStack compressed = CompressedItem.withLevel(
                new ItemStack(GameRegistry.findItem(DysonAddon.ID, "compressed_iron_block")), BigInteger.TWO);
        compressed.field_77994_a = 2;
        TestWorld.place(owner, -7200, 64, -7200, DysonCubeProject.EM_RAILEJECTOR_CONTROLLER);
        EMRailEjectorTile ejector = (EMRailEjectorTile) world.func_147438_o(-7200, 64, -7200);
        ejector.func_70299_a(0, new ItemStack(Blocks.field_150339_S, 4));
        ejector.func_70299_a(1, compressed);
        try {
            // Four iron blocks of 0.015625 kg, each worth its mass times c^2.
            TestWorld.tick(1);
            CelestialProgress star = CelestialLifecycle.readSphere(sphere);
            assertTrue(star.isAnnihilation());
            assertEquals(BigNumber.valueOf(5_617_187_500_000_000L), star.getAnnihilationOutput());
            assertEquals(2, ejector.func_70301_a(1).field_77994_a);
            // A level-2 block weighs 1.5625 kg: it takes the rest of the star, which then moves on.
            TestWorld.tick(1);
            star = CelestialLifecycle.readSphere(sphere);
            assertEquals(BigInteger.ONE, star.getTotalWrapped());
            assertFalse(star.isAnnihilation());
            assertFalse(star.getCurrentStar().isAntimatter());
            // The sphere no longer annihilates, so the second block stays in the ejector.
            assertEquals(1, ejector.func_70301_a(1).field_77994_a);
        } finally {
            world.func_147468_f(-7200, 64, -7200);
        }
    }
}
