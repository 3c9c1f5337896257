/*
 * Checks that the fixed drops predicted for the zombie come from the built-in matrix unless a
 * data-pack matrix replaces it, and that a config file entry replaces both, each change showing
 * only after a server reload. Each test first calls start to record the pack folder, the config
 * path and the config's text. The after-each hook removes the written matrix, writes that text
 * back and reloads, so the next test sees the built-in drops again. The second test checks that an
 * invalid pack matrix marks the entity unsupported instead of falling back, and that a config with
 * an unaccepted format version keeps the models loaded before.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An entity's fixed loot comes from the built-in matrices, then a data pack, then the config file. */
class BiologicalLootMatricesTest {
    private static final ResourceLocation ZOMBIE = new ResourceLocation("minecraft", "zombie");
    private static final String MATRIX = "data/minecraft/dyson_biology/loot_matrices/zombie.json";

    /**
     * Set only by start, so it stays null when a test fails before start and the cleanup skips the
     * pack.
     */
    private Path pack;
    private Path config;
    private String configBefore;

    @AfterEach
    void removeThePackAndTheConfigEntries() throws IOException {
        if (pack != null && Files.exists(pack.resolve(MATRIX))) Files.delete(pack.resolve(MATRIX));
        // Writing back the saved text undoes any entities the test added to the config.
        if (configBefore != null) Files.writeString(config, configBefore);
        // Without this reload the restored files would not take effect before the next test.
        TestWorld.host().command("reload");
    }

    @Test
    void builtInThenDataPackThenConfigFileDecideTheDrops() throws IOException {
        start();
        assertEquals("minecraft:carrot x1, minecraft:iron_ingot x1, minecraft:potato x1, minecraft:rotten_flesh x1",
                drops(ZOMBIE));

        // A pack file at this path overrides the built-in zombie matrix, but only after the reload
        // below.
        write(pack.resolve(MATRIX), "{\"drops\": [{\"id\": \"minecraft:leather\", \"count\": 3}]}");
        assertEquals(List.of("Reloading!"), TestWorld.host().command("reload"));
        assertEquals("minecraft:leather x3", drops(ZOMBIE));

        // The pack file is still present here, so this shows the config entry outranks it.
        write(config, "{\"format_version\": 1, \"entities\": {\"minecraft:zombie\": {\"drops\": "
                + "[{\"id\": \"minecraft:bone\", \"count\": 2}]}}}");
        TestWorld.host().command("reload");
        assertEquals("minecraft:bone x2", drops(ZOMBIE));
    }

    @Test
    void aBrokenDataPackMatrixHidesTheBuiltInOneAndABrokenConfigKeepsTheLoadedModels() throws IOException {
        start();
        // An unregistered item id makes the whole pack matrix invalid, and the built-in matrix is
        // not used in its place.
        write(pack.resolve(MATRIX), "{\"drops\": [{\"id\": \"minecraft:no_such_item\"}]}");
        TestWorld.host().command("reload");
        BiologicalLootSimulator.Result broken = BiologicalLootMatrices.predict(ZOMBIE);
        assertFalse(broken.supported());
        assertEquals("fixed_matrix_invalid", broken.reason());

        write(pack.resolve(MATRIX), "{\"drops\": [{\"id\": \"minecraft:leather\", \"count\": 3}]}");
        TestWorld.host().command("reload");
        // A format version of 2 is not accepted, so this reload keeps the previously loaded
        // models. That is why leather x3 survives the pack file's deletion.
        write(config, "{\"format_version\": 2, \"entities\": {}}");
        Files.delete(pack.resolve(MATRIX));
        TestWorld.host().command("reload");
        assertEquals("minecraft:leather x3", drops(ZOMBIE));
    }

    private void start() throws IOException {
        pack = TestWorld.host().server.getWorldDirectory().toPath().resolve("datapacks/biology");
        config = FMLPaths.CONFIGDIR.get().resolve("dysoncubeproject-biological-loot.json");
        // Read before any write, so cleanup can restore the file exactly.
        configBefore = Files.readString(config);
    }

    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static String drops(ResourceLocation entity) {
        // Renders each drop as "registry id xN", with N the amount per input, joined with commas
        // in the matrix's order.
        return BiologicalLootMatrices.predict(entity).drops().stream()
                .map(drop -> BuiltInRegistries.f_257033_.m_7981_(drop.stack().m_41720_()) + " x"
                        + drop.amountPerInput().toString())
                .collect(Collectors.joining(", "));
    }
}
