/*
 * Walks a source folder of JSON files and re-emits each one under data/ or assets/ into the pack
 * output at the same relative path. Each file goes through the datagen cache. Paths that other
 * providers produce are filtered out first. Every write is an asynchronous task, and the
 * provider's result completes once all of them have.
 */
package com.tortevio.dysoncubeprojectaddon.datagen;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

/** Copies the hand-authored JSON models and data into the datagen output, skipping files generated elsewhere. */
public final class DCPResourceProvider implements DataProvider {
    /**
     * Recipe names under data/dysoncubeproject/recipes/ that are left out.
     */
    private static final Set<String> BASE_RECIPES = Set.of(
            "beam", "beam_package", "solar_sail", "solar_sail_package",
            "em_railejector_controller", "ray_receiver_controller");
    /**
     * Blockstate names under assets/dysoncubeproject/blockstates/ that are left out.
     */
    private static final Set<String> BASE_BLOCKS = Set.of(
            "multiblock_structure", "em_railejector_controller", "ray_receiver_controller");
    /**
     * Block names whose loot tables under data/dysoncubeproject/loot_tables/blocks/ are left out.
     */
    private static final Set<String> REGISTERED_BLOCKS = Set.of(
            "multiblock_structure", "em_railejector_controller", "ray_receiver_controller",
            "dyson_hub", "black_hole_amplifier", "cosmic_mining_hub", "laser_energy_input_port",
            "bignumber_energy_output_port", "mining_item_output_port", "mining_fluid_output_port",
            "ore_processing_hub");

    private final Path source;
    private final Path output;

    public DCPResourceProvider(PackOutput output, Path source) {
        // Normalising to an absolute path keeps source.relativize valid for the paths that
        // Files.walk returns beneath it.
        this.source = source.toAbsolutePath().normalize();
        this.output = output.m_245114_();
    }

    @Override
    public CompletableFuture<?> m_213708_(CachedOutput cache) {
        List<CompletableFuture<?>> tasks = new ArrayList<>();
        // Try-with-resources closes the directory stream. toList collects every path before any
        // file is read.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".json")).toList()) {
                Path relative = source.relativize(file);
                // Backslashes become slashes so prefix and name checks also match Windows paths,
                // e.g. "data\\x\\y.json" becomes "data/x/y.json".
                String key = relative.toString().replace('\\', '/');
                if ((!key.startsWith("data/") && !key.startsWith("assets/")) || generatedElsewhere(key)) continue;
                // Malformed JSON throws from the parser and is not caught here.
                JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // Resolving the relative path against the output root mirrors the source layout.
                tasks.add(DataProvider.m_253162_(cache, json, output.resolve(relative)));
            }
        } catch (IOException exception) {
            // Read failures are rethrown unchecked, because the overridden method cannot declare
            // IOException.
            throw new UncheckedIOException("Cannot read datagen resource templates: " + source, exception);
        }
        // If no files qualify, allOf over an empty array is already complete.
        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new));
    }

    private static boolean generatedElsewhere(String path) {
        // Strips the folder and the 5-character ".json" suffix, e.g.
        // "data/dysoncubeproject/recipes/beam.json" gives "beam".
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
        // The mod's lang files (DCPLangItemProvider writes them) and the mineable/pickaxe tag are always skipped,
        // whatever their name.
        return path.startsWith("assets/dysoncubeproject_addon/lang/")
                || path.startsWith("assets/dysoncubeproject/blockstates/") && BASE_BLOCKS.contains(name)
                || path.startsWith("data/dysoncubeproject/recipes/") && BASE_RECIPES.contains(name)
                || path.startsWith("data/dysoncubeproject/loot_tables/blocks/") && REGISTERED_BLOCKS.contains(name)
                || path.equals("data/minecraft/tags/blocks/mineable/pickaxe.json");
    }

    @Override
    public String m_6055_() {
        return "Dyson hand-authored models and data";
    }
}
