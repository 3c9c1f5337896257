/*
 * dataRun starts the mod's data run in a separate JVM and returns its console output, and json
 * parses the files it writes. The first test checks a recipe, each block's pickaxe tag entry and
 * loot table, and an English name for each item. It then requires every generated file to match,
 * as parsed JSON, the resource of the same path on the test classpath. The second test points the
 * sources at a folder that doesn't exist and expects exit code 1 and no lang file. @TempDir gives
 * each test a fresh folder, so "generated" and "run" never carry over between tests.
 */
package com.tortevio.dysoncubeprojectaddon.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data run, started as the README says, writes the mod's generated data, and that data ships. */
class DataRunTest {
    @TempDir
    Path temp;

    @Test
    void theDataRunWritesRecipesLootTablesTheTagAndTheLangThatShip() throws Exception {
        Path out = temp.resolve("generated");
        // Exit code 0 is required; hand-written sources come from src/main/resources.
        dataRun(out, 0, "src/main/resources");

        JsonObject beam = json(out.resolve("data/dysoncubeproject_addon/recipes/beam.json"));
        assertEquals("minecraft:crafting_shaped", beam.get("type").getAsString());
        assertEquals(2, beam.getAsJsonObject("result").get("count").getAsInt());
        assertTrue(Files.exists(out.resolve("data/dysoncubeproject_addon/recipes/dyson_hub.json")));
        // The host is brought up in this JVM before the registries are walked; the data run had
        // its own process.
        TestWorld.host();
        List<String> mineable = new ArrayList<>();
        json(out.resolve("data/minecraft/tags/blocks/mineable/pickaxe.json")).getAsJsonArray("values")
                .forEach(value -> mineable.add(value.getAsString()));
        for (Block block : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // Only blocks in this mod's namespace are checked.
            if (!id.m_135827_().equals(DysonCubeProject.MODID)) continue;
            assertTrue(mineable.contains(id.toString()), id.toString());
            JsonObject loot = json(out.resolve("data/dysoncubeproject_addon/loot_tables/blocks/" + id.m_135815_() + ".json"));
            // The first entry of the first loot pool must name the block itself.
            assertEquals(id.toString(), loot.getAsJsonArray("pools").get(0).getAsJsonObject().getAsJsonArray("entries")
                    .get(0).getAsJsonObject().get("name").getAsString());
        }
        JsonObject lang = json(out.resolve("assets/dysoncubeproject_addon/lang/en_us.json"));
        for (Item item : ForgeRegistries.ITEMS) {
            String namespace = ForgeRegistries.ITEMS.getKey(item).m_135827_();
            // Items of the base mod's "dysoncubeproject" namespace need English names as well as
            // this mod's.
            if (namespace.equals(DysonCubeProject.MODID) || namespace.equals("dysoncubeproject")) {
                assertTrue(lang.has(item.m_5524_()), "no English name for " + item.m_5524_());
            }
        }
        assertEquals("Dyson Hub", lang.get("block.dysoncubeproject_addon.dyson_hub").getAsString());

        // What the run wrote is what the mod ships: the run's output is part of its resources.
        try (Stream<Path> files = Files.walk(out)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Backslashes become slashes so a Windows path matches a classpath resource name.
                String name = out.relativize(file).toString().replace('\\', '/');
                try (InputStream shipped = DysonCubeProject.class.getResourceAsStream("/" + name)) {
                    assertTrue(shipped != null, name + " does not ship: run the data run (see README)");
                    // Compared as parsed JSON, so formatting differences don't fail the match.
                    assertEquals(json(file), JsonParser.parseString(new String(shipped.readAllBytes())), name);
                }
            }
        }
    }

    @Test
    void aMissingLangSourceFailsTheRunRatherThanWritingAnEmptyLangFile() throws Exception {
        Path out = temp.resolve("generated");
        // A missing source folder must end the run with code 1 and print "Cannot read locale".
        assertTrue(dataRun(out, 1, temp.resolve("no_sources").toString()).contains("Cannot read locale"));
        // No lang file may be left behind by the failed run.
        assertFalse(Files.exists(out.resolve("assets/dysoncubeproject_addon/lang/en_us.json")));
    }

    /**
     * The README's data run (standin.Server ... --data) from the module folder, its hand-written sources read from
     * {@code sources}; returns what it printed.
     */
    private String dataRun(Path out, int exitCode, String sources) throws Exception {
        // Starts the JVM of java.home with this test's classpath, passing the source folder as the
        // dcp.datagen.source property, a run folder under temp and --data with the output folder.
        // The working folder is the basedir property, or "." if it is unset, and stderr is merged
        // into the output read below.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddcp.datagen.source=" + sources, "-cp", System.getProperty("java.class.path"), "standin.Server",
                DysonCubeProject.class.getName(), temp.resolve("run").toString(), "--data", out.toString())
                .directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process can't stall on a full output pipe.
        String console = new String(run.getInputStream().readAllBytes());
        // The console text is the failure message when the exit code differs.
        assertEquals(exitCode, run.waitFor(), console);
        return console;
    }

    private static JsonObject json(Path file) throws IOException {
        // Throws if the file's top level isn't a JSON object.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
