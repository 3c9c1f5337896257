/*
 * Loads per-entity fixed drop lists from a JSON file, creating a default file on first use, and
 * writes the decoded results into a map supplied by the caller and keyed by entity id. apply reads
 * at most 4 MiB of text, requires format_version 1 and an entities object, then decodes each entry
 * through BiologicalLootMatrices. A bad entry is stored as a failure result and the loop
 * continues; a fault with the file as a whole is logged and returns false. The default file has an
 * empty entities object, and its _example block is never read.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

final class BiologicalLootConfig {
    static final String FILE_NAME = "dysoncubeproject-biological-loot.json";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 4 MiB is 4,194,304; the same limit is checked against the file size on disk and against the
     * characters actually read.
     */
    private static final int MAX_FILE_BYTES = 4 * 1_048_576;
    private static final String DEFAULT_CONFIG = """
            {
              "format_version": 1,
              "_说明": "按实体ID配置固定掉落候选。entities留空沿用数据包；修改后执行/reload。一个蛋只产出玩家选中的候选，不是随机抽取或全部产出。",
              "entities": {},
              "_example": {
                "minecraft:zombie": {
                  "drops": [
                    { "id": "minecraft:rotten_flesh", "count": 4 },
                    { "id": "minecraft:iron_ingot", "count": 1 }
                  ]
                }
              }
            }
            """;
    private final Path file;

    BiologicalLootConfig(Path file) {
        // The path is made absolute and normalized once so log messages and file operations all
        // use the same form.
        this.file = file.toAbsolutePath().normalize();
    }

    boolean apply(Map<ResourceLocation, BiologicalLootSimulator.Result> matrices) {
        try {
            ensureFile();
            if (Files.size(file) > MAX_FILE_BYTES) {
                throw new IllegalArgumentException("Config exceeds 4 MiB");
            }
            String contents;
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                StringBuilder buffer = new StringBuilder();
                char[] chunk = new char[8192];
                int characters;
                while ((characters = reader.read(chunk)) != -1) {
                    // Rejects a read that would take the buffer past the limit, which also catches
                    // a file that grew after the size check.
                    if (buffer.length() > MAX_FILE_BYTES - characters) {
                        throw new IllegalArgumentException("Config exceeds read budget");
                    }
                    buffer.append(chunk, 0, characters);
                }
                contents = buffer.toString();
            }
            JsonElement encoded = JsonParser.parseString(contents);
            if (!encoded.isJsonObject()) {
                throw new IllegalArgumentException("Config must be an object");
            }
            JsonObject root = encoded.getAsJsonObject();
            JsonElement version = root.get("format_version");
            // Any number exactly equal to 1 passes, so 1 and 1.0 are accepted and 2 is rejected;
            // 1.5 makes intValueExact throw ArithmeticException, which the outer catch turns into
            // a false return.
            if (version == null
                    || !version.isJsonPrimitive()
                    || !version.getAsJsonPrimitive().isNumber()
                    || version.getAsBigDecimal().intValueExact() != 1) {
                throw new IllegalArgumentException("Unsupported format_version; expected 1");
            }
            if (!root.has("entities") || !root.get("entities").isJsonObject()) {
                throw new IllegalArgumentException("Config requires an entities object");
            }
            for (var entry : root.getAsJsonObject("entities").entrySet()) {
                // An unparsable key gives null, and it or an id missing from the entity registry
                // is logged and skipped, leaving any value already in the map for that entity
                // alone.
                ResourceLocation entity = ResourceLocation.m_135820_(entry.getKey());
                if (entity == null || !BuiltInRegistries.f_256780_.m_7804_(entity)) {
                    LOGGER.warn("Ignoring biological loot config {} entry for unknown entity {}", file, entry.getKey());
                    continue;
                }
                try {
                    List<BiologicalLootSimulator.PredictedDrop> drops = BiologicalLootMatrices.decode(entry.getValue());
                    // An empty drop list is recorded as a failure, not as a success with no drops.
                    matrices.put(entity, drops.isEmpty()
                            ? BiologicalLootSimulator.Result.failure("fixed_matrix_empty")
                            : BiologicalLootSimulator.Result.success(drops));
                } catch (RuntimeException invalid) {
                    // The entity's previous matrix in the map is replaced by the failure result.
                    LOGGER.warn("Invalid biological loot config {} entry {}; eggs will be preserved", file, entity, invalid);
                    matrices.put(entity, BiologicalLootSimulator.Result.failure("fixed_matrix_invalid"));
                }
            }
            // Returns true even when individual entries were skipped or invalid; only whole-file
            // problems give false.
            return true;
        } catch (IOException | RuntimeException invalid) {
            LOGGER.warn("Cannot load biological loot config {}; keeping previously loaded matrices", file, invalid);
            return false;
        }
    }

    /**
     * The default is written only when no file exists; CREATE_NEW with the ignored
     * FileAlreadyExistsException covers another writer creating the file between the exists check
     * and the write.
     */
    private void ensureFile() throws IOException {
        if (Files.exists(file)) {
            return;
        }
        Files.createDirectories(file.getParent());
        try {
            Files.writeString(file, DEFAULT_CONFIG, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException ignored) {
        }
    }
}
