/*
 * Exercises the Dyson hub block in the shared test world: claiming it, opening its container,
 * pressing buttons from its client screens and drawing energy from the owner's sphere. The static
 * helpers place a player at a block centre, fetch or create that player's sphere by UUID string,
 * and cast the tile at a position. The antimatter helper rewrites the sphere's celestial state so
 * that annihilation can be toggled. The screen tests follow a fixed order: TestWorld.use opens the
 * container on the server, then playAsClient and showScreen bring up the client screen, and only
 * after that do click calls reach the current screen. Each test uses its own coordinates and
 * player names, so the hubs and spheres made in one test do not meet another's.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialLifecycle;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialProgress;
import com.tortevio.dysoncubeprojectaddon.celestial.StarData;
import com.tortevio.dysoncubeprojectaddon.client.DysonSettingsScreen;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.util.ForgeDirection;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** The Dyson hub: its claim, its screens and its energy. */
class DysonHubTest {

    /**
     * TestWorld.host() is called before the registry lookup, so the block is searched for under
     * the addon's id and the name dyson_hub only after the host is set up.
     */
    static Block hubBlock() {
        TestWorld.host();
        return GameRegistry.findBlock(DysonAddon.ID, "dyson_hub");
    }

    /** A new player standing at the position. */
    static EntityPlayerMP playerAt(String name, int x, int y, int z) {
        EntityPlayerMP player = TestWorld.player(name);
        // Adding 0.5 to x and z puts the player on the centre column of the block, with the feet
        // at y.
        player.func_70107_b(x + 0.5, y, z + 0.5);
        return player;
    }

    static DysonSphereStructure sphereOf(EntityPlayerMP player) {
        // Spheres are keyed by the player's UUID string, so the first call for a new player
        // creates an empty sphere and later calls return that same one.
        return DysonSphereProgressSavedData.get(TestWorld.world()).getOrCreateSphere(player.func_110124_au().toString());
    }

    /** The player's sphere, wrapping an antimatter star so that its annihilation can be switched. */
    static DysonSphereStructure antimatterSphereOf(EntityPlayerMP player) {
        DysonSphereStructure sphere = sphereOf(player);
        // The progress is changed only through its NBT form: default state is written out,
        // currentStar is overwritten with the serialized test star, and the result is read back
        // and persisted on the sphere.
        NBTTagCompound state = new CelestialProgress().writeToNBT();
        state.func_74778_a("currentStar", new StarData("ANTI_TEST", "t", 1, 1, 1, 1, false).serializeToString());
        CelestialLifecycle.persist(sphere, CelestialProgress.readFromNBT(state));
        return sphere;
    }

    static DysonHubTile hubAt(int x, int y, int z) {
        // The cast throws ClassCastException if the tile at the position is not a hub.
        return (DysonHubTile) TestWorld.world().func_147438_o(x, y, z);
    }

    @Test
    void ownerDrivesTheHubFromItsScreens() {
        EntityPlayerMP owner = playerAt("hub-screens", 6000, 64, 6000);
        String own = owner.func_110124_au().toString();
        DysonSphereStructure sphere = antimatterSphereOf(owner);
        TestWorld.place(owner, 6000, 64, 6000, hubBlock());

        assertTrue(TestWorld.use(owner, 6000, 64, 6000));
        DysonHubContainer menu = assertInstanceOf(DysonHubContainer.class, owner.field_71070_bA);
        TestWorld.playAsClient(owner);
        assertInstanceOf(DysonHubScreen.class, TestWorld.showScreen(owner));

        TestWorld.click(DysonHubContainer.TOGGLE_ANNIHILATION);
        assertTrue(CelestialLifecycle.readSphere(sphere).isAnnihilation());
        assertTrue(menu.tile.view.func_74767_n("annihilation"));

        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(TestWorld.world());
        data.getOrCreateSphere("hub-screens-other");
        // The expected next source is found the way the hub is expected to cycle: all sphere ids
        // except the empty one, sorted, then the one after the owner's, wrapping with modulo. With
        // [a, own, z] that gives z; with [a, z, own] it gives (2 + 1) % 3 = 0, so a.
        List<String> ids = new ArrayList<>();
        data.forEachSphere((id, any) -> ids.add(id));
        ids.remove("");
        Collections.sort(ids);
        String next = ids.get((ids.indexOf(own) + 1) % ids.size());
        TestWorld.click(DysonHubContainer.NEXT_SOURCE);
        assertEquals(next, menu.tile.sourceId());
        assertEquals(next, menu.tile.view.func_74779_i("source"));

        // Settings tab: both toggles flip and are saved at once; pressed again they are back.
        Minecraft mc = Minecraft.func_71410_x();
        // Button 5 on the hub screen opens the settings tab, and on that screen buttons 0 and 1
        // flip the AE network and performance logging settings.
        TestWorld.click(5);
        assertInstanceOf(DysonSettingsScreen.class, mc.field_71462_r);
        boolean ae = DysonIntegrationSettings.isAeNetworkEnabled();
        boolean vmp = DysonIntegrationSettings.isPerformanceLoggingEnabled();
        TestWorld.click(0);
        TestWorld.click(1);
        // A fresh Configuration is loaded from config/dysoncubeproject_addon.cfg under the parent
        // of the world's save directory, so the checks read what was written to disk. Each get
        // defaults to the old value, so a missing key reads as unchanged and fails.
        Configuration saved = new Configuration(new File(TestWorld.world().func_72860_G().func_75765_b().getParentFile(),
                "config/dysoncubeproject_addon.cfg"));
        saved.load();
        assertEquals(!ae, saved.get("integration", "aeNetworkEnabled", ae).getBoolean(ae));
        assertEquals(!vmp, saved.get("integration", "vmpPerformanceLogging", vmp).getBoolean(vmp));
        assertEquals(!ae, DysonIntegrationSettings.isAeNetworkEnabled());
        // Pressing both toggles again puts the global settings back to their starting values for
        // later tests.
        TestWorld.click(0);
        TestWorld.click(1);
        assertEquals(ae, DysonIntegrationSettings.isAeNetworkEnabled());
        assertEquals(vmp, DysonIntegrationSettings.isPerformanceLoggingEnabled());
        // Button 2 leaves the settings tab and returns to the hub screen.
        TestWorld.click(2);
        assertInstanceOf(DysonHubScreen.class, mc.field_71462_r);
    }

    @Test
    void oneHubPerOwnerOpensOnlyForItsOwner() {
        EntityPlayerMP owner = playerAt("hub-claims", 6100, 64, 6100);
        EntityPlayerMP stranger = playerAt("hub-stranger", 6100, 64, 6100);
        TestWorld.place(owner, 6100, 64, 6100, hubBlock());
        TestWorld.place(owner, 6102, 64, 6100, hubBlock());

        // The owner already holds a claim through the hub at 6100, so using the second hub leaves
        // the player's inventory container as the open one, and that unclaimed hub refuses
        // extraction.
        TestWorld.use(owner, 6102, 64, 6100);
        assertSame(owner.field_71069_bz, owner.field_71070_bA);
        assertFalse(hubAt(6102, 64, 6100).canExtract());
        TestWorld.use(stranger, 6100, 64, 6100);
        assertSame(stranger.field_71069_bz, stranger.field_71070_bA);

        // Breaking the claimed hub frees the claim for the other one.
        TestWorld.world().func_147468_f(6100, 64, 6100);
        TestWorld.use(owner, 6102, 64, 6100);
        DysonHubContainer menu = assertInstanceOf(DysonHubContainer.class, owner.field_71070_bA);

        // With another sphere as source, annihilation of the owner's own star is refused, even when a client
        // sends the hidden button.
        DysonSphereStructure sphere = antimatterSphereOf(owner);
        DysonSphereProgressSavedData.get(TestWorld.world()).getOrCreateSphere("hub-claims-other");
        TestWorld.playAsClient(owner);
        // The button ids are sent straight through the client controller with the menu's window
        // id, without using the screen. NEXT_SOURCE runs first so that the source is no longer the
        // owner's own sphere when the toggle arrives.
        Minecraft.func_71410_x().field_71442_b.func_78756_a(menu.field_75152_c, DysonHubContainer.NEXT_SOURCE);
        Minecraft.func_71410_x().field_71442_b.func_78756_a(menu.field_75152_c, DysonHubContainer.TOGGLE_ANNIHILATION);
        assertFalse(CelestialLifecycle.readSphere(sphere).isAnnihilation());
    }

    @Test
    void hubGivesItsSphereEnergyToFluxAndRfConsumers() {
        EntityPlayerMP owner = playerAt("hub-energy", 6200, 64, 6200);
        DysonSphereStructure sphere = sphereOf(owner);
        // After the structure projection is set, one tick lets the sphere produce energy into its
        // account before the hub is read.
        sphere.setStructureProjection(10, 80);
        TestWorld.place(owner, 6200, 64, 6200, hubBlock());
        TestWorld.tick(1);
        DysonHubTile hub = hubAt(6200, 64, 6200);
        DysonSphereEnergyAccount account = (DysonSphereEnergyAccount) sphere.getEnergyAccount();
        long rf = account.totalStored().getEnergyStoredLong();
        int rate = Config.rfPerEu;
        // The test draws 13 Flux units plus 7 RF in total, so the account must hold more than 20
        // units' worth.
        assertTrue(rf > 20L * rate);

        // The hub reports the sphere's RF in Flux units, rounded down by integer division, where
        // one unit is Config.rfPerEu RF.
        assertEquals(rf / rate, hub.getEnergyStoredL());
        assertEquals(10L, hub.extractEnergyL(10L, false));
        assertEquals(BigNumber.valueOf(3L), hub.extractEnergy(BigNumber.valueOf(3L), false));
        assertEquals(7, hub.extractEnergy(ForgeDirection.UP, 7, false));
        // Drawing 10 + 3 units and then 7 raw RF through the CoFH side removes 13 * rate + 7 RF;
        // with a rate of 4 that is 59 RF.
        assertEquals(BigNumber.valueOf(rf - 13L * rate - 7L), account.totalStored());
        assertFalse(hub.canReceive());
        // The hub only gives energy out: canReceive is false and a real receive accepts nothing.
        assertEquals(0L, hub.receiveEnergyL(5L, false));
    }
}
