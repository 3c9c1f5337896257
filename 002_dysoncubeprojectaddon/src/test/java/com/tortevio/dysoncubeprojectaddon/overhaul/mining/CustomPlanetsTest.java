package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarDefinitionRegistry;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Custom planets and stars listed in the common config, reloaded when the running host sees the file edited. */
class CustomPlanetsTest {
    private static final String GLACIER = "glacier|Glacier World|icy|ice_planet|100|200|500|dysoncubeproject_addon:textures/planet/glacier.png";
    private static final String BLUE = "blue|Blue Giant|7|16|20000|1000000|false|500|0|dysoncubeproject_addon:textures/star/blue.png";

    private static void writeDefinitions(String planets, String stars) throws Exception {
        Path config = FMLPaths.CONFIGDIR.get().resolve("dysoncubeproject_addon-common.toml");
        String text = Files.readString(config).replaceAll("customPlanets = \\[.*]", "customPlanets = [" + planets + "]")
                .replaceAll("customStars = \\[.*]", "customStars = [" + stars + "]");
        Files.writeString(config, text);
        // The host's config file watcher sees the edit on the next tick.
        TestWorld.tick(1);
    }

    @Test
    void anEditedPlanetComesUpOnAHubsNewTargetUntilAnotherEditDropsIt() throws Exception {
        ServerPlayer owner = TestWorld.player("planets");
        BlockPos pos = new BlockPos(18100, 64, 0);
        owner.m_6034_(18100.5, 64, 2.5);
        TestWorld.playAs(owner);
        // The client's language pack names the planet line and a built-in planet (the mod ships none).
        Language.m_128107_().put("gui.dysoncubeproject.cosmic_mining.planet", "Planet: %s");
        Language.m_128107_().put("gui.dysoncubeproject.planet.silicate", "Silicate");
        int builtIn = PlanetDefinitionRegistry.all().size();
        try {
            // The second planet and star lack fields: each is skipped, the others load.
            writeDefinitions("\"" + GLACIER + "\", \"broken|Broken\"", "\"" + BLUE + "\", \"dim|Dim\"");
            assertEquals(builtIn + 1, PlanetDefinitionRegistry.all().size());
            assertEquals("Glacier World", PlanetDefinitionRegistry.byId("glacier").displayName());
            assertEquals(PlanetType.ICE_PLANET, PlanetDefinitionRegistry.byId("glacier").baseType());
            assertEquals("Blue Giant", StarDefinitionRegistry.byId("blue").displayName());
            assertNull(StarDefinitionRegistry.byId("dim"));

            // New target rolls over the pool, the custom planet among the built-in ones; the hub shows it by its
            // configured name.
            CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.place(pos,
                    OverhaulContent.getCosmicMiningHubBlock());
            CompoundTag saved = hub.m_187480_();
            saved.m_128362_("ownerUuid", owner.m_20148_());
            hub.m_142466_(saved);
            TestWorld.use(owner, pos);
            for (int press = 0; press < 500
                    && (hub.planet() == null || !hub.planet().id().equals("glacier")); press++) {
                TestWorld.press("gui.dysoncubeproject.cosmic_mining.new_target");
            }
            TestWorld.use(owner, pos);
            assertTrue(TestWorld.draw().contains("Planet: Glacier World"));

            // Once the file no longer lists it, a reload drops it: the hub falls back to the silicate template.
            writeDefinitions("", "");
            assertEquals(builtIn, PlanetDefinitionRegistry.all().size());
            assertNull(StarDefinitionRegistry.byId("blue"));
            assertEquals(PlanetType.SILICATE.id(), hub.planet().id());
            TestWorld.use(owner, pos);
            assertTrue(TestWorld.draw().contains("Planet: Silicate"));
        } finally {
            writeDefinitions("", "");
        }
    }
}
