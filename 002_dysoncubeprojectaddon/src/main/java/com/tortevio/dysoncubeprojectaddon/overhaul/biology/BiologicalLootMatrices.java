/*
 * Keeps a table of fixed drop lists per entity, rebuilds it on every resource reload and answers
 * drop predictions from it. reload starts from built-in definitions for registered entities, lets
 * each JSON file under DIRECTORY replace its entity's entry, offers the result to the optional
 * configuration, then publishes one immutable snapshot. predict reads only that snapshot, so an
 * entity with no entry, an invalid file or an empty drop list gets a failure. register must run
 * for reloads to happen at all, and a server stop empties the table.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Fixed-output loot models per entity; entities without a model fail closed. */
public final class BiologicalLootMatrices {
    public static final String DIRECTORY = "dyson_biology/loot_matrices";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Replaced whole and never mutated, so predict always sees one complete table; volatile makes
     * each new table visible to other threads.
     */
    private static volatile Map<ResourceLocation, BiologicalLootSimulator.Result> matrices = Map.of();
    private static volatile BiologicalLootConfig configuration;

    private BiologicalLootMatrices() {
    }

    /**
     * Sets the directory of the loot configuration file; null disables configured overrides.
     */
    public static void configure(Path directory) {
        configuration = directory == null
                ? null
                : new BiologicalLootConfig(directory.resolve(
                        "dysoncubeproject-biological-loot.json"));
    }

    public static void register(IEventBus bus) {
        configure(FMLPaths.CONFIGDIR.get());
        bus.addListener(BiologicalLootMatrices::registerReloadListener);
        bus.addListener(BiologicalLootMatrices::onServerStopped);
    }

    private static void registerReloadListener(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) BiologicalLootMatrices::reload);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // After a stop every prediction fails with fixed_matrix_missing until the next reload.
        matrices = Map.of();
        BiologicalCatalog.invalidate();
    }

    /**
     * Replaces every fixed model atomically; an invalid file only marks its own entity as invalid, and
     * existing models are kept when the configuration fails to apply.
     */
    static void reload(ResourceManager resources) {
        Map<ResourceLocation, BiologicalLootSimulator.Result> next = new LinkedHashMap<>();
        BiologicalBuiltinLootMatrices.definitions().forEach((entity, output) -> {
            // Built-ins are kept only for entities the registry knows, and they are decoded by the
            // same rules as files.
            if (BuiltInRegistries.f_256780_.m_7804_(entity)) {
                next.put(entity, decodeResult(output));
            }
        });
        // Files are read after the built-ins, so a file for the same entity overwrites that entry,
        // even with a failure when the file is invalid.
        Map<ResourceLocation, Resource> files = resources.m_214159_(
                DIRECTORY,
                id -> id.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.m_135815_();
            // A path needs the folder prefix, one name character and ".json"; DIRECTORY has 27
            // characters, so paths of 33 or fewer are skipped. Example:
            // dyson_biology/loot_matrices/zombie.json has 39 characters, and substring(28, 34)
            // gives zombie, which is paired with the file's namespace.
            if (!path.startsWith(DIRECTORY + "/") || path.length() <= DIRECTORY.length() + 6) continue;
            ResourceLocation entity = new ResourceLocation(
                    file.m_135827_(),
                    path.substring(DIRECTORY.length() + 1, path.length() - 5));
            if (!BuiltInRegistries.f_256780_.m_7804_(entity)) {
                LOGGER.warn("Ignoring biological loot matrix {} for unknown entity {}", file, entity);
                continue;
            }
            // Parse and decode failures, including a missing id or a fractional count, mark only
            // this entity as failed while the other entries still load.
            try (BufferedReader reader = entry.getValue().m_215508_()) {
                next.put(entity, decodeResult(JsonParser.parseReader(reader)));
            } catch (IOException | RuntimeException failure) {
                LOGGER.warn("Invalid biological loot matrix {}; eggs will be preserved", file, failure);
                next.put(entity, BiologicalLootSimulator.Result.failure("fixed_matrix_invalid"));
            }
        }
        // Read once so the null check and apply use the same object even if configure runs
        // meanwhile.
        BiologicalLootConfig current = configuration;
        // A failed apply keeps the current table, but when that table is empty, as after start or
        // a server stop, the result is published anyway.
        if (current != null && !current.apply(next) && !matrices.isEmpty()) return;
        matrices = Map.copyOf(next);
        BiologicalCatalog.invalidate();
    }

    public static BiologicalLootSimulator.Result predict(ResourceLocation entity) {
        // Checks run in order: null id, no entry, then a stored failure whose reason is passed
        // through, for example fixed_matrix_invalid.
        if (entity == null) return BiologicalLootSimulator.Result.failure("missing_context");
        BiologicalLootSimulator.Result matrix = matrices.get(entity);
        if (matrix == null) return BiologicalLootSimulator.Result.failure("fixed_matrix_missing");
        if (!matrix.supported()) return BiologicalLootSimulator.Result.failure(matrix.reason());
        // Each stored drop is rebuilt through the PredictedDrop constructor, so its stack and
        // amount handling is reapplied for the caller.
        return BiologicalLootSimulator.Result.success(matrix.drops().stream()
                .map(drop -> new BiologicalLootSimulator.PredictedDrop(
                        drop.stack(),
                        drop.amountPerInput()))
                .toList());
    }

    private static BiologicalLootSimulator.Result decodeResult(JsonElement encoded) {
        List<BiologicalLootSimulator.PredictedDrop> drops = decode(encoded);
        // An empty drops array becomes a fixed_matrix_empty failure rather than a success with
        // nothing in it.
        return drops.isEmpty()
                ? BiologicalLootSimulator.Result.failure("fixed_matrix_empty")
                : BiologicalLootSimulator.Result.success(drops);
    }

    static List<BiologicalLootSimulator.PredictedDrop> decode(JsonElement encoded) {
        if (encoded == null || !encoded.isJsonObject() || !encoded.getAsJsonObject().has("drops")
                || !encoded.getAsJsonObject().get("drops").isJsonArray()) {
            throw new IllegalArgumentException("A biological loot matrix requires a drops array");
        }
        List<BiologicalLootSimulator.PredictedDrop> drops = new ArrayList<>();
        for (JsonElement element : encoded.getAsJsonObject().getAsJsonArray("drops")) {
            if (!element.isJsonObject()) throw new IllegalArgumentException(
                    "A fixed drop must be an item object");
            JsonObject drop = element.getAsJsonObject();
            // Each drop needs a string id naming an item in the registry; a null parse result is
            // rejected by the same check.
            ResourceLocation id = ResourceLocation.m_135820_(drop.get("id").getAsString());
            if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) {
                throw new IllegalArgumentException("Unknown fixed drop item " + id);
            }
            JsonElement encodedCount = drop.get("count");
            // Count defaults to 1 when absent; a present count must be a number that is an exact
            // int, so 2.5 or 3000000000 throw from intValueExact, and zero or negatives are
            // rejected next.
            int count = 1;
            if (encodedCount != null) {
                if (!encodedCount.isJsonPrimitive() || !encodedCount.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("A fixed drop count must be a positive integer");
                }
                count = encodedCount.getAsBigDecimal().intValueExact();
            }
            if (count <= 0) throw new IllegalArgumentException("A fixed drop count must be positive");
            ItemStack output = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
            if (output.m_41619_()) throw new IllegalArgumentException("A fixed drop cannot be empty");
            // Optional nbt must be an SNBT string; its checked parse error is rethrown as
            // IllegalArgumentException so the catch in reload handles it.
            if (drop.has("nbt")) {
                if (!drop.get("nbt").isJsonPrimitive()
                        || !drop.get("nbt").getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("The 1.20.1 nbt field requires an SNBT string");
                }
                try {
                    output.m_41751_(TagParser.m_129359_(drop.get("nbt").getAsString()));
                } catch (CommandSyntaxException invalid) {
                    throw new IllegalArgumentException("Invalid fixed drop NBT", invalid);
                }
            }
            if (drop.has("components")) {
                throw new IllegalArgumentException(
                        "Use 1.20.1 item NBT rather than data components");
            }
            // Each new stack is compared with every earlier one, and a match fails the whole file
            // instead of being merged.
            if (drops.stream().anyMatch(existing -> ItemStack.m_150942_(existing.stack(), output))) {
                throw new IllegalArgumentException(
                        "A fixed matrix cannot contain duplicate output identities");
            }
            drops.add(new BiologicalLootSimulator.PredictedDrop(output, BigNumber.valueOf(count)));
        }
        return List.copyOf(drops);
    }
}
