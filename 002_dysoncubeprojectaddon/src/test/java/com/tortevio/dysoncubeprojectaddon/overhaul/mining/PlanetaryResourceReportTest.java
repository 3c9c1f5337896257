/*
 * The console export command writes a JSON report of every planet type under the server's logs
 * folder and answers with the report's relative path. A misspelled subcommand only gets the
 * command parser's error text back, and the report folder keeps the same number of entries.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import org.junit.jupiter.api.Test;

/** {@code dysoncubeproject_addon export_planetary_resources}, run on the console. */
class PlanetaryResourceReportTest {
    @Test
    void exportWritesTheReportWithEveryPlanet() throws Exception {
        List<String> reply = TestWorld.host().command("dysoncubeproject_addon export_planetary_resources");
        assertEquals(1, reply.size(), reply.toString());
        // The reply's single line is a path relative to the server directory, so it is resolved
        // against that directory before reading.
        assertTrue(reply.get(0).startsWith(Path.of("logs", "dysoncubeproject_addon", "planetary-resources-").toString()));
        Path report = TestWorld.host().server.m_6237_().toPath().resolve(reply.get(0));

        JsonObject root = JsonParser.parseString(Files.readString(report)).getAsJsonObject();
        assertEquals(1, root.get("gasGiantLightningPerResourceUnit").getAsLong());
        JsonObject planets = root.getAsJsonObject("planets");
        // There is one entry per PlanetType, keyed by its id, and each entry's category is the
        // enum constant's name.
        assertEquals(PlanetType.values().length, planets.size());
        for (PlanetType type : PlanetType.values()) {
            assertEquals(type.category().name(), planets.getAsJsonObject(type.id()).get("category").getAsString());
        }
        JsonObject lava = planets.getAsJsonObject("lava_planet");
        assertTrue(lava.getAsJsonArray("fluidIds").toString().contains("minecraft:lava"), lava.toString());
        assertTrue(lava.getAsJsonArray("itemIds").toString().contains("minecraft:obsidian"), lava.toString());
    }

    @Test
    void aWrongCommandAnswersWithItsErrorTextAndWritesNothing() throws Exception {
        Path logs = TestWorld.host().server.m_6237_().toPath().resolve(Path.of("logs", "dysoncubeproject_addon"));
        long before = reports(logs);
        List<String> reply = TestWorld.host().command("dysoncubeproject_addon export_planetary_resource");
        // The literal "dysoncubeproject_addon" has 22 characters; with the following space,
        // position 23 is where the misspelled second literal begins.
        assertEquals(List.of("Incorrect literal at position 23: ...ect_addon <--[HERE]"), reply);
        assertEquals(before, reports(logs));
    }

    /**
     * Returns 0 when the folder does not exist yet, otherwise the number of its direct entries.
     */
    private static long reports(Path logs) throws Exception {
        if (!Files.isDirectory(logs)) return 0;
        try (Stream<Path> files = Files.list(logs)) {
            return files.count();
        }
    }
}
