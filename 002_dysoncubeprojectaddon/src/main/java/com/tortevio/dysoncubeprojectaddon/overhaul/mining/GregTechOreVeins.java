/*
 * Uses reflection against GTCEu, and only when that mod is loaded, to find which ore blocks its
 * world-generation veins can place on this server and which raw items those ores map to. scan
 * resolves the registry, definition and helper handles once. It then filters each vein by the
 * server's dimensions and biomes and by positive weight and density, and turns each positively
 * weighted output into a block. oreOutputs takes that block set, keeps the OreBlock instances and
 * pairs each with a raw-ore item. Reflective failures are logged and yield an empty, partial or
 * false result instead of propagating.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/// Reads actual outputs through the public GTCEu registry and world-generation APIs.
@SuppressWarnings("unchecked")
final class GregTechOreVeins {
    private static final String API = "com.gregtechceu.gtceu.api.";
    private static final Logger LOGGER = LogUtils.getLogger();

    private GregTechOreVeins() {}

    /**
     * Every other entry point checks this first, so GTCEu classes are never looked up when the mod
     * is absent.
     */
    static boolean available() {
        return ModList.get() != null && ModList.get().isLoaded("gtceu");
    }

    /**
     * Follows public fields ConfigHolder.INSTANCE, then worldgen, then oreVeins, then
     * removeVanillaOreGen; any missing link or wrong type is logged and treated as false.
     */
    static boolean removesVanillaOres() {
        if (!available()) return false;
        try {
            var config = Class.forName("com.gregtechceu.gtceu.config.ConfigHolder").getField("INSTANCE").get(null);
            var worldgen = config.getClass().getField("worldgen").get(config);
            var oreVeins = worldgen.getClass().getField("oreVeins").get(worldgen);
            return oreVeins.getClass().getField("removeVanillaOreGen").getBoolean(oreVeins);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            LOGGER.warn("Cannot read the GregTech vanilla ore switch", error);
            return false;
        }
    }

    static Set<Block> scan(MinecraftServer server) {
        if (!available()) return Set.of();
        try {
            // Each registry record is expected to be a Map.Entry whose value is a vein definition;
            // anything else is skipped below.
            var veins = Class.forName(API + "registry.GTRegistries").getField("ORE_VEINS").get(null);
            var entries = veins.getClass().getMethod("entries").invoke(veins);
            if (!(entries instanceof Iterable<?> records)) return Set.of();

            // All classes and methods are resolved before the loop, so a lookup failure here goes
            // to the outer handler and returns an empty set before any vein is read.
            var tagPrefix = Class.forName(API + "data.tag.TagPrefix");
            var material = Class.forName(API + "data.chemical.material.Material");
            var orePrefix = tagPrefix.getField("ore").get(null);
            var getBlock = Class.forName(API + "data.chemical.ChemicalHelper")
                    .getMethod("getBlock", tagPrefix, material);

            var definition = Class.forName(API + "data.worldgen.GTOreDefinition");
            var dimensions = definition.getMethod("dimensionFilter");
            var biomesMethod = definition.getMethod("biomes");
            var weightMethod = definition.getMethod("weight");
            var densityMethod = definition.getMethod("density");
            var generatorMethod = definition.getMethod("veinGenerator");
            var entriesMethod = Class.forName(API + "data.worldgen.generator.VeinGenerator").getMethod("getAllEntries");

            var output = new LinkedHashSet<Block>();
            // Reused as scratch space by canGenerateInServer, which clears it on every call, so no
            // biome data carries over between veins.
            var loadedBiomes = new HashSet<Object>();
            int enabledVeins = 0;
            for (Object entryObject : records) {
                if (!(entryObject instanceof Map.Entry<?, ?> keyed)) continue;
                var vein = keyed.getValue();
                // Failures inside one vein are logged with its key and only that vein is skipped;
                // an IllegalAccessException is not caught here, so it reaches the outer handler
                // and ends the whole scan with an empty set.
                try {
                    // A vein passes only when its dimension filter is a Set, it can generate in a
                    // loaded dimension and biome, and both its weight and density are above zero;
                    // a weight of 0 or a density of 0.0 drops it.
                    if (!(dimensions.invoke(vein) instanceof Set<?> allowedDimensions)
                            || !canGenerateInServer(allowedDimensions, biomesMethod.invoke(vein), server, loadedBiomes)
                            || ((Number) weightMethod.invoke(vein)).intValue() <= 0
                            || ((Number) densityMethod.invoke(vein)).floatValue() <= 0F) continue;
                    var generator = generatorMethod.invoke(vein);
                    if (generator == null) continue;
                    var generatedEntries = entriesMethod.invoke(generator);
                    if (!(generatedEntries instanceof Iterable<?> weightedOutputs)) continue;

                    // Counts veins that passed every filter and have iterable outputs, even if
                    // none of those outputs resolves to a block.
                    enabledVeins++;
                    for (Object weightedObject : weightedOutputs) {
                        // Each output must be a Map.Entry with an Either key and a Number value
                        // above zero; a zero-weight output never generates, so it is ignored.
                        if (!(weightedObject instanceof Map.Entry<?, ?> weighted)
                                || !(weighted.getValue() instanceof Number weight)
                                || weight.intValue() <= 0
                                || !(weighted.getKey() instanceof Either<?, ?> entryOutput)) continue;
                        // A left BlockState contributes its block directly; otherwise a right-hand
                        // material is turned into that material's ore-prefixed block, and
                        // non-Block results are dropped.
                        var block = entryOutput.left().orElse(null);
                        if (block instanceof BlockState state) {
                            output.add(state.m_60734_());
                            continue;
                        }
                        var generatedMaterial = entryOutput.right().orElse(null);
                        var generatedBlock = generatedMaterial == null ? null
                                : getBlock.invoke(null, orePrefix, generatedMaterial);
                        if (generatedBlock instanceof Block validBlock) output.add(validBlock);
                    }
                } catch (InvocationTargetException | RuntimeException | LinkageError ignored) {
                    LOGGER.warn("Skipping unreadable GregTech ore vein {}", keyed.getKey(), ignored);
                }
            }
            LOGGER.info("Planetary resources read {} GregTech veins and {} distinct output blocks",
                    enabledVeins, output.size());
            // The LinkedHashSet removes duplicates across veins, but Set.copyOf returns an
            // unmodifiable set whose iteration order is unspecified.
            return Set.copyOf(output);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            LOGGER.warn("GregTech ore vein catalog is unavailable", error);
            return Set.of();
        }
    }

    /**
     * True when at least one loaded key is in the allowed set; an empty collection on either side
     * gives false, e.g. allowed {overworld} with loaded {overworld, nether} gives true.
     */
    static boolean matchesDimension(Set<?> allowed, Collection<ResourceKey<Level>> loaded) {
        return loaded.stream().anyMatch(allowed::contains);
    }

    /**
     * Ore items are collected in a first pass before the raw-ore lookups, so a reflective failure
     * later still returns those ores with whatever raw drops were already mapped.
     */
    static OreOutputs oreOutputs(Set<Block> outputs) {
        if (outputs.isEmpty() || !available()) return OreOutputs.EMPTY;
        var ores = new HashSet<Item>();
        var rawDrops = new HashMap<Item, Item>();
        try {
            var oreBlockClass = Class.forName(API + "block.OreBlock");
            for (Block output : outputs) if (oreBlockClass.isInstance(output)) ores.add(output.m_5456_());

            var materialBlockClass = Class.forName(API + "block.MaterialBlock");
            var materialField = materialBlockClass.getField("material");
            var tagPrefixClass = Class.forName(API + "data.tag.TagPrefix");
            var rawOrePrefix = tagPrefixClass.getField("rawOre").get(null);
            var getItem = Class.forName(API + "data.chemical.ChemicalHelper").getMethod("get",
                    tagPrefixClass, materialField.getType());
            for (Block output : outputs) {
                if (!oreBlockClass.isInstance(output)) continue;
                var material = materialField.get(output);
                // Asks ChemicalHelper for the raw-ore item of the block's material; a
                // non-ItemStack result or a stack flagged by m_41619_ gives no mapping.
                var raw = getItem.invoke(null, rawOrePrefix, material);
                if (!(raw instanceof ItemStack stack) || stack.m_41619_()) continue;
                var oreNamespace = BuiltInRegistries.f_257033_.m_7981_(output.m_5456_()).m_135827_();
                var rawNamespace = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_();
                // Accept GTCEu raw ores, or raw ores sharing a non-vanilla ore item's namespace.
                if (rawNamespace.equals("gtceu")
                        || (!oreNamespace.equals("minecraft") && rawNamespace.equals(oreNamespace))) {
                    // Keyed by the ore block's item; if two outputs share an item, the later one's
                    // raw item overwrites the earlier.
                    rawDrops.put(output.m_5456_(), stack.m_41720_());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            LOGGER.warn("Cannot resolve GregTech raw ore outputs", ignored);
        }
        return new OreOutputs(Set.copyOf(ores), Map.copyOf(rawDrops));
    }

    /**
     * Holds the GTCEu ore items and a map from each ore item to its raw-ore item; EMPTY is shared
     * for the no-input and no-mod cases.
     */
    record OreOutputs(Set<Item> ores, Map<Item, Item> rawDrops) {
        static final OreOutputs EMPTY = new OreOutputs(Set.of(), Map.of());
    }

    private static boolean canGenerateInServer(Set<?> allowedDimensions, Object biomesSupplier,
                                               MinecraftServer server, Set<Object> availableBiomes) {
        // The dimension check runs first because the biome check only collects biomes from allowed
        // dimensions.
        if (!matchesDimension(allowedDimensions, server.m_129784_())) return false;
        // A missing supplier, a non-HolderSet value or a holder set where m_203632_ reports zero
        // puts no biome restriction on the vein, so it passes.
        if (!(biomesSupplier instanceof Supplier<?> supplier)
                || !(supplier.get() instanceof HolderSet<?> configured) || configured.m_203632_() == 0) return true;
        // Collect the biomes the allowed loaded dimensions can produce.
        availableBiomes.clear();
        for (ServerLevel level : server.m_129785_()) {
            if (allowedDimensions.contains(level.m_46472_())) {
                availableBiomes.addAll(level.m_7726_().m_8481_().m_62218_().m_207840_());
            }
        }
        // Passes when any configured biome appears among those collected from the allowed server
        // levels.
        return configured.m_203614_().anyMatch(availableBiomes::contains);
    }
}
