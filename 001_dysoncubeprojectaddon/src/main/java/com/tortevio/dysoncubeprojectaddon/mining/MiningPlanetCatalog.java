/*
 * Loads the mining planet table from a bundled text resource once, when the class initialises, and
 * serves lookups and random picks. Each line that is neither empty nor a "#" comment has eight
 * pipe-separated fields; load uses field 0 as the id, 1 as the category, 4 as the abundance in
 * basis points, 6 as the weighted output groups and 7 as the fluids, ignoring the rest. A
 * malformed line, a duplicate id or a missing "silicate" entry fails initialisation with
 * IllegalStateException. get maps three short ids to full ones and falls back to silicate.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class MiningPlanetCatalog {
    private static final String RESOURCE = "/assets/dysoncubeproject_addon/mining/planets.txt";
    private static final Map<String, Planet> PLANETS = load();
    /**
     * Keeps file order from the LinkedHashMap, so with an unchanged file the same random draw
     * picks the same planet.
     */
    private static final List<String> PLANET_IDS = new ArrayList<>(PLANETS.keySet());

    private MiningPlanetCatalog() {}

    static String select(Random random) {
        // Never empty, since load insists on silicate.
        return PLANET_IDS.get(random.nextInt(PLANET_IDS.size()));
    }

    static Planet get(String id) {
        // Short ids are rewritten to the catalog's full ids before lookup.
        if ("iron".equals(id)) id = "iron_planet";
        if ("lava".equals(id)) id = "lava_planet";
        if ("ocean".equals(id)) id = "ocean_planet";
        // Unknown ids, including null, resolve to the silicate planet.
        return PLANETS.getOrDefault(id, PLANETS.get("silicate"));
    }

    private static Map<String, Planet> load() {
        Map<String, Planet> planets = new LinkedHashMap<>();
        InputStream input = MiningPlanetCatalog.class.getResourceAsStream(RESOURCE);
        if (input == null) throw new IllegalStateException("Missing mining planet catalog");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Limit -1 keeps trailing empty fields, so a line ending in "|" still has eight
                // fields.
                String[] fields = line.split("\\|", -1);
                if (fields.length != 8 || planets.containsKey(fields[0]))
                    throw new IOException("Invalid planet: " + line);
                List<Group> groups = new ArrayList<>();
                for (String group : fields[6].split(",")) {
                    // Each group is written as weight*id; limit 2 leaves any further '*' in the
                    // id.
                    String[] parts = group.split("\\*", 2);
                    // A number that does not parse, including an empty groups field, throws
                    // NumberFormatException, which the catch below wraps, so every planet needs at
                    // least one group.
                    int weight = Integer.parseInt(parts[0]);
                    if (weight <= 0 || parts.length != 2)
                        throw new IOException("Invalid planet output: " + group);
                    groups.add(new Group(weight, parts[1]));
                }
                // An empty field means no fluids; splitting it would give one empty name.
                String[] fluids = fields[7].isEmpty() ? new String[0] : fields[7].split(",");
                planets.put(fields[0], new Planet(fields[1], Integer.parseInt(fields[4]), groups, fluids));
            }
        } catch (IOException | IllegalArgumentException invalid) {
            throw new IllegalStateException("Cannot read the mining planet catalog", invalid);
        }
        if (!planets.containsKey("silicate"))
            throw new IllegalStateException("Missing silicate mining planet");
        return Collections.unmodifiableMap(planets);
    }

    static final class Planet {
        final String category;
        final int abundanceBasisPoints;
        final List<Group> groups;
        final String[] fluids;

        Planet(String category, int abundanceBasisPoints, List<Group> groups, String[] fluids) {
            this.category = category;
            this.abundanceBasisPoints = abundanceBasisPoints;
            this.groups = Collections.unmodifiableList(groups);
            this.fluids = fluids;
        }

        String abundanceText() {
            // Basis points become a percentage with two decimals: 1250 gives 12.5, 100 gives 1 and
            // 5 gives 0.05.
            return BigDecimal.valueOf(abundanceBasisPoints, 2).stripTrailingZeros().toPlainString();
        }
    }

    static final class Group {
        final int weight;
        final String id;

        Group(int weight, String id) {
            this.weight = weight;
            this.id = id;
        }
    }
}
