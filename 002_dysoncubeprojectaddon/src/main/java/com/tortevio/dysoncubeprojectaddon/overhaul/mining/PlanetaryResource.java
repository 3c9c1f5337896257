/*
 * Builds the weighted pools from which a planet's mining yields one item or fluid per roll, and
 * reports which ids a planet can yield. Hard-coded tables per planet type are resolved against
 * item and fluid tags. They are then filtered by the ores found in the loaded levels' biome
 * features, by a mineral color guessed from each ore id, and by config rules. The result is split
 * into a normal pool and a GregTech pool that swaps ores for raw drops, while fluids stay shared.
 * Pools for every type are cached per server and rebuilt after config, datapack, level or
 * server-stop events.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.overhaul.StarDefinitionRegistry;
import com.mojang.logging.LogUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public final class PlanetaryResource {
    /**
     * Default namespace for item tags, and the first of the tag namespaces tried for fluids.
     */
    private static final String C = "c";
    /**
     * Each fluid compound is looked up under a plain tag and a "fluids/" tag in each of these
     * namespaces, in this order.
     */
    private static final List<String> COMMON_TAG_NAMESPACES = List.of(C, "forge", "neoforge");
    /**
     * Planet types whose compound fluid list also receives the fixed ids in LEGACY_GAS_FLUID_IDS.
     */
    private static final Set<PlanetType> GAS_FLUID_PLANETS = EnumSet.of(
            PlanetType.HOT_JUPITER, PlanetType.COLD_JUPITER, PlanetType.SUPER_JUPITER,
            PlanetType.ICE_GIANT, PlanetType.HOT_NEPTUNE, PlanetType.MINI_NEPTUNE);
    /**
     * Looked up by exact id; ids that are not registered or are not source fluids contribute
     * nothing.
     */
    private static final List<String> LEGACY_GAS_FLUID_IDS = List.of(
            "mekanism:hydrogen", "mekanism:oxygen", "mekanism:chlorine",
            "gtceu:hydrogen", "gtceu:helium", "gtceu:oxygen", "gtceu:nitrogen", "gtceu:methane");
    /**
     * Weight of the single extra entry that bundles scanned ores which a planet's table does not
     * already list.
     */
    private static final int NATURAL_ORE_POOL_WEIGHT = 20;
    /**
     * Returned when a pool is empty or no entry is selected, so a roll never returns null.
     */
    private static final Output EMPTY_OUTPUT = new Output(ItemStack.f_41583_, FluidStack.EMPTY, MassKind.ROCK);
    /**
     * Written by event handlers and read by catalog; it is volatile so that a reset on one thread
     * is seen by the next read on another.
     */
    private static volatile ServerCatalog cachedCatalog;
    /**
     * Bumped on each reload of this mod's config; a catalog built under an older value is rebuilt.
     */
    private static final AtomicLong CONFIG_REVISION = new AtomicLong();

    private PlanetaryResource() {}

    /**
     * Without a server, the hard-coded table is used directly, so tag lookups happen at roll time
     * and no scan, rule or color filter applies.
     */
    public static Output roll(PlanetType type, Random random) {
        return roll(pool(type), random);
    }

    /**
     * Uses the cached per-server pools; mode picks either the normal or the GregTech item pool.
     */
    public static Output roll(PlanetType type, Random random, MinecraftServer server,
                              MiningOreMode mode) {
        return miningPools(type, server).roll(mode, random);
    }

    /**
     * Draws a number in [0, total) and walks the entries, subtracting each weight until the number
     * goes negative. Example: weights 20, 25 and 15 give a total of 60; a draw of 30 leaves 10
     * after the first entry and -15 after the second, so the second is picked. If total is 0, the
     * draw is 0, no entry pushes it below zero, and null comes back.
     */
    private static WeightedOutput select(List<WeightedOutput> pool, long total, Random random) {
        if (pool.isEmpty()) return null;
        // nextInt only takes an int bound, so totals above Integer.MAX_VALUE use nextLong;
        // Math.max keeps the bound at least 1, because nextInt rejects zero.
        long selected = total > Integer.MAX_VALUE
                ? random.nextLong(total)
                : random.nextInt((int) Math.max(1, total));
        for (WeightedOutput entry : pool) {
            selected -= entry.weight();
            if (selected < 0) return entry;
        }
        // Reached only when the weights sum to less than total or are all zero.
        return null;
    }

    /**
     * Sums the weights on every call, unlike PoolSnapshot, which stores its total.
     */
    private static Output roll(List<WeightedOutput> pool, Random random) {
        WeightedOutput entry = select(pool, pool.stream()
                .mapToLong(WeightedOutput::weight).sum(), random);
        return entry == null ? EMPTY_OUTPUT : entry.output().resolve(random);
    }

    /**
     * Preview of the raw table, with tags resolved now and no scan or rule filtering.
     */
    public static ResourcePreview preview(PlanetType type) {
        return preview(pool(type));
    }

    public static ResourcePreview preview(PlanetType type, MinecraftServer server,
                                          MiningOreMode mode) {
        return miningPools(type, server).preview(mode);
    }

    /**
     * True if the mode's preview lists at least one item or fluid; fluids come from the shared
     * base pool, so a planet with only fluids counts in both modes.
     */
    public static boolean hasResources(PlanetType type, MinecraftServer server,
                                       MiningOreMode mode) {
        ResourcePreview preview = preview(type, server, mode);
        return !preview.items().isEmpty() || !preview.fluids().isEmpty();
    }

    public static boolean isGregTechMiningAvailable() {
        return GregTechOreVeins.available();
    }

    /**
     * Without a server there is nothing to scan, so the unfiltered table is split with empty rules
     * and empty GregTech data. With a server, the cached catalog is used and may be rebuilt first.
     */
    private static MiningPools miningPools(PlanetType type, MinecraftServer server) {
        return server == null ? miningPools(pool(type), type.id(), ResourceRules.EMPTY,
                GregTechOreVeins.OreOutputs.EMPTY) : catalog(server).resources().get(type);
    }

    /**
     * Lists the scanned ores whose guessed color this planet type accepts, next to the previews of
     * both modes, to show why an ore is or is not minable here.
     */
    static ResourceDiagnostics diagnostics(PlanetType type, MinecraftServer server) {
        ServerCatalog catalog = catalog(server);
        // Color is the only test applied here; whether an eligible ore ends up in a pool also
        // depends on rules and on the GregTech split.
        List<ResourceLocation> eligible = catalog.naturalOres().stream()
                .filter(item -> oreColors(type).contains(oreColor(item)))
                .map(BuiltInRegistries.f_257033_::m_7981_).toList();
        MiningPools pools = catalog.resources().get(type);
        return new ResourceDiagnostics(eligible, pools.preview(MiningOreMode.NORMAL),
                pools.preview(MiningOreMode.GREGTECH));
    }

    static List<ResourceLocation> scannedOres(MinecraftServer server) {
        return catalog(server).naturalOres().stream()
                .map(BuiltInRegistries.f_257033_::m_7981_).toList();
    }

    /**
     * Walks every candidate of every entry; LinkedHashSet drops repeats while keeping first-seen
     * order, so an item listed by two entries appears once.
     */
    private static ResourcePreview preview(List<WeightedOutput> pool) {
        Set<ResourceLocation> items = new LinkedHashSet<>();
        Set<ResourceLocation> fluids = new LinkedHashSet<>();
        for (WeightedOutput entry : pool) {
            for (Output output : entry.output().candidates()) {
                if (!output.item().m_41619_()) {
                    items.add(BuiltInRegistries.f_257033_.m_7981_(output.item().m_41720_()));
                }
                if (!output.fluid().isEmpty()) {
                    fluids.add(BuiltInRegistries.f_257020_.m_7981_(output.fluid().getFluid()));
                }
            }
        }
        // List.copyOf gives unmodifiable lists, so a preview that is handed out cannot be altered
        // through it.
        return new ResourcePreview(List.copyOf(items), List.copyOf(fluids));
    }

    /**
     * bus receives the game events and modBus the config reload; these are the events after which
     * the cached catalog is dropped or rebuilt.
     */
    public static void registerReloadHooks(IEventBus bus, IEventBus modBus) {
        bus.addListener(PlanetaryResource::onDatapackSync);
        bus.addListener(PlanetaryResource::onLevelLoad);
        bus.addListener(PlanetaryResource::onServerStopped);
        modBus.addListener(PlanetaryResource::onConfigReload);
    }

    private static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == DCPConfig.SPEC) {
            // Only this mod's spec bumps the revision, and the catalog compares the revision to
            // decide whether to rebuild. The custom planets and stars are read again on next use.
            CONFIG_REVISION.incrementAndGet();
            PlanetDefinitionRegistry.invalidate();
            StarDefinitionRegistry.invalidate();
        }
    }

    private static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means the sync goes to all players, as after a datapack reload, when tags
        // and biome features may have changed; per-player syncs leave the cache alone.
        if (event.getPlayer() == null) cachedCatalog = null;
    }

    private static void onLevelLoad(LevelEvent.Load event) {
        // Only loads for which m_5776_ returns false drop the catalog, so the next call rescans
        // with that level's biomes included.
        if (!event.getLevel().m_5776_()) cachedCatalog = null;
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // The catalog holds the server itself, so clearing it means the stopped server is no
        // longer referenced from here.
        cachedCatalog = null;
    }

    /** Lightning made from a mined output: gas giants only, unitsPerResource for each unit; zero otherwise. */
    public static BigNumber lightningYield(PlanetType.Category category, BigNumber resourceOutput, long unitsPerResource) {
        if (category != PlanetType.Category.GAS_GIANT || unitsPerResource <= 0L || resourceOutput.signum() <= 0) {
            return new BigNumber(0L);
        }
        // Example: an output of 40 with 25 units per resource gives 1000.
        return resourceOutput.deepCopy().multiplySmallInteger(unitsPerResource);
    }

    /** The lightning kinds a planet category makes: every kind on gas giants, none elsewhere. */
    public static List<PlanetaryLightningResource> lightningResources(PlanetType.Category category) {
        return category == PlanetType.Category.GAS_GIANT ? List.of(PlanetaryLightningResource.values()) : List.of();
    }

    /** Drops the scanned catalog, so the next call rescans; for outside world-generation config changes. */
    public static void invalidateRuntimeCaches() {
        cachedCatalog = null;
    }

    // Rebuilds the per-planet pools whenever the server, GregTech scan setting or config revision changes.
    private static ServerCatalog catalog(MinecraftServer server) {
        // When the config is not loaded yet, GregTech ores are scanned by default.
        boolean scanGt = !DCPConfig.SPEC.isLoaded() || DCPConfig.SCAN_GREGTECH_ORES.get();
        long revision = CONFIG_REVISION.get();
        ServerCatalog current = cachedCatalog;
        // The server is matched by identity; a new server instance, a changed scan setting or a
        // newer revision forces a full rebuild.
        if (current != null && current.server() == server
                && current.scanGt() == scanGt
                && current.configRevision() == revision) return current;
        // Rules are read once per rebuild, so config edits only apply after the revision bump
        // triggers a rebuild.
        ResourceRules rules = ResourceRules.load();
        Set<Block> resourceBlocks = scanBiomeOres(server);
        // Counted before vanilla removal and before the GregTech additions; the count is used only
        // in the log line.
        int biomeCount = resourceBlocks.size();
        boolean removeVanilla = GregTechOreVeins.removesVanillaOres();
        if (removeVanilla) {
            // When removesVanillaOres reports true, vanilla "_ore" blocks found in biomes are
            // dropped, except the two items that isVanillaRegularOre exempts.
            resourceBlocks.removeIf(block -> isVanillaRegularOre(block.m_5456_()));
        }
        // Scanned GregTech blocks are merged in before the raw-drop map is built, so the map
        // covers both sources.
        Set<Block> gtBlocks = scanGt ? GregTechOreVeins.scan(server) : Set.of();
        resourceBlocks.addAll(gtBlocks);
        GregTechOreVeins.OreOutputs gregTech = GregTechOreVeins.oreOutputs(resourceBlocks);
        // Keeps blocks whose item passes the natural-ore name and tag tests or is a GregTech ore,
        // merges repeats, and sorts by id string so that pool order and the log do not depend on
        // hash-set order.
        List<Item> ores = resourceBlocks.stream().map(Block::m_5456_)
                .filter(item -> isNaturalOreItem(item) || gregTech.ores().contains(item)).distinct()
                .sorted(Comparator.comparing(item ->
                        BuiltInRegistries.f_257033_.m_7981_(item).toString())).toList();
        // Every planet type gets an entry, so resources().get(type) never returns null for a
        // catalog built here.
        Map<PlanetType, MiningPools> resources = new EnumMap<>(PlanetType.class);
        for (PlanetType type : PlanetType.values()) {
            resources.put(type, miningPools(type, ores, rules, gregTech));
        }
        LogUtils.getLogger().info(
                "Planetary resources rebuilt: biome ore blocks={}, GregTech output blocks={}, "
                        + "accepted ores={}, GregTech scan={}, vanilla ores disabled={}",
                biomeCount, gtBlocks.size(), ores.size(), scanGt, removeVanilla);
        // The catalog records the inputs it was built from, so the next call can compare them.
        current = new ServerCatalog(server, scanGt, revision, ores, Map.copyOf(resources));
        cachedCatalog = current;
        return current;
    }

    // Collects every ore target block placed by the biome features of all loaded levels.
    private static Set<Block> scanBiomeOres(MinecraftServer server) {
        // Shared with the callback below, which fills it as features are scanned.
        Set<Block> blocks = new HashSet<>();
        NaturalResourceFeatureScan scan = new NaturalResourceFeatureScan(
                feature -> {
                    // Only ore configurations contribute, and each of their targets adds the block
                    // it places.
                    FeatureConfiguration featureConfig = feature.f_65378_();
                    if (featureConfig instanceof OreConfiguration ore) {
                        ore.f_161005_.forEach(target -> blocks.add(
                                target.f_161033_.m_60734_()));
                    }
                });
        // A set, so a biome used by several levels is scanned once.
        Set<Holder<Biome>> biomes = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            biomes.addAll(level.m_7726_().m_8481_().m_62218_().m_207840_());
        }
        for (Holder<Biome> biome : biomes) {
            // Each inner list is one group of features; every feature of every group is handed to
            // the scan.
            biome.m_203334_().m_47536_().m_47818_().forEach(
                    features -> features.forEach(feature -> scan.scan(feature.m_203334_())));
        }
        return blocks;
    }

    /**
     * Passes empty rules, so only the scan and color filters shape the result.
     */
    static PoolSnapshot snapshot(PlanetType type, List<Item> naturalOres) {
        return snapshot(type, naturalOres, ResourceRules.EMPTY);
    }

    static PoolSnapshot snapshot(PlanetType type, List<Item> naturalOres,
                                 ResourceRules rules) {
        // No GregTech ores are passed, so only natural-ore items face the scan and color test.
        return new PoolSnapshot(configuredEntries(type, naturalOres, rules, Set.of()));
    }

    static MiningPools miningPools(PlanetType type, List<Item> naturalOres,
                                   ResourceRules rules,
                                   GregTechOreVeins.OreOutputs gregTech) {
        return miningPools(configuredEntries(type, naturalOres, rules, gregTech.ores()),
                type.id(), rules, gregTech);
    }

    /**
     * Filters the planet's table against the scanned ores and accepted colors, adds eligible ores
     * the table does not list as one extra entry, then applies config rules.
     */
    private static List<WeightedOutput> configuredEntries(PlanetType type,
                                                         List<Item> naturalOres,
                                                         ResourceRules rules,
                                                         Set<Item> gregTechOres) {
        Set<Item> ores = new LinkedHashSet<>(naturalOres);
        Set<MineralColor> colors = oreColors(type);
        Set<Item> represented = new HashSet<>();
        List<WeightedOutput> entries = new ArrayList<>();
        for (WeightedOutput entry : pool(type)) {
            // Keeps fluids, keeps items that are neither natural ores nor GregTech ores, and keeps
            // ore items only when they were scanned and have an accepted color. Example: on
            // LAVA_PLANET, which accepts RED and GOLD, a scanned ore with path
            // "deepslate_redstone_ore" stays, while one with path "tin_ore", read as METALLIC, is
            // dropped.
            List<Output> candidates = entry.output().candidates().stream()
                    .filter(output -> output.isFluid()
                            || ((!isNaturalOreItem(output.item().m_41720_())
                            && !gregTechOres.contains(output.item().m_41720_()))
                            || (ores.contains(output.item().m_41720_())
                            && colors.contains(oreColor(output.item().m_41720_())))))
                    .toList();
            // An entry whose candidates were all filtered out is left out, so its weight no longer
            // counts toward the total.
            if (candidates.isEmpty()) continue;
            // Remembered so that the extra entry below does not list the same ore again.
            candidates.stream().filter(output -> !output.item().m_41619_())
                    .forEach(output -> represented.add(output.item().m_41720_()));
            // Freezes the filtered list, so later rolls pick from it instead of reading tags
            // again.
            entries.add(w(entry.weight(), snapshotTemplate(candidates)));
        }
        // Scanned ores the table does not list but whose color fits; they share one entry, so each
        // gets an equal slice of it.
        List<Output> additional = ores.stream()
                .filter(item -> !represented.contains(item)
                        && colors.contains(oreColor(item))
                        && (isNaturalOreItem(item) || gregTechOres.contains(item)))
                .distinct().map(item -> new Output(new ItemStack(item), FluidStack.EMPTY,
                        MassKind.ROCK))
                .toList();
        if (!additional.isEmpty()) {
            // Example: a table summing to 100 plus this entry of 20 gives the extra ores, taken
            // together, a 20 in 120 chance per roll.
            entries.add(w(NATURAL_ORE_POOL_WEIGHT, snapshotTemplate(additional)));
        }
        // Rules run after the color filter, so an override can add an ore that the color test
        // would have dropped.
        return applyResourceRules(type.id(), entries, rules);
    }

    // Splits the configured pool into a normal item pool and a GregTech pool that maps ores to their raw drops.
    private static MiningPools miningPools(List<WeightedOutput> configured, String planet,
                                           ResourceRules rules,
                                           GregTechOreVeins.OreOutputs gregTech) {
        // Ore rules are read again here so that raw drops of disabled or overridden ores can be
        // kept out of the GregTech pool.
        Set<ResourceLocation> disabled = disabledIds(planet, rules.disabledOres());
        Set<ResourceLocation> overridden = weightedIds(planet, rules.oreOverrides(), disabled).keySet();
        // Any item that is some ore's raw drop counts as GregTech output.
        Set<Item> rawItems = new HashSet<>(gregTech.rawDrops().values());
        List<WeightedOutput> normal = new ArrayList<>();
        List<WeightedOutput> gt = new ArrayList<>();
        // Each configured entry keeps its weight in both split pools, so the relative odds between
        // entries carry over.
        for (WeightedOutput entry : configured) {
            List<Output> normalChoices = new ArrayList<>();
            Map<Item, Output> gtChoices = new LinkedHashMap<>();
            for (Output output : entry.output().candidates()) {
                // Fluids are left to the base pool, which MiningPools.roll consults first.
                if (output.isFluid()) continue;
                Item item = output.item().m_41720_();
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                // An item belongs to the GregTech side if it is in the "gtceu" namespace, is a
                // scanned GregTech ore, or is a raw drop; every other item goes only to the normal
                // pool.
                boolean gtItem = id.m_135827_().equals("gtceu")
                        || gregTech.ores().contains(item)
                        || rawItems.contains(item);
                if (!gtItem) {
                    normalChoices.add(output);
                    continue;
                }
                // GregTech-side items that are not ores, not raw drops, not natural-ore items and
                // not "raw_"-prefixed are dropped from both pools.
                if (!gregTech.ores().contains(item) && !rawItems.contains(item)
                        && !isNaturalOreItem(item) && !id.m_135815_().startsWith("raw_")) {
                    continue;
                }
                // An ore with a raw drop is replaced by that drop and keeps the ore's mass kind;
                // an ore without one is mined as itself.
                Item raw = gregTech.rawDrops().get(item);
                if (raw == null) {
                    gtChoices.putIfAbsent(item, output);
                    continue;
                }
                ResourceLocation rawId = BuiltInRegistries.f_257033_.m_7981_(raw);
                // A raw drop whose id is disabled or has its own override is skipped, so the rule
                // also holds in GregTech mode.
                if (!disabled.contains(rawId) && !overridden.contains(rawId)) {
                    // putIfAbsent, keyed by the raw item, merges ores that share a raw drop into
                    // one candidate. Example: two ores in one entry that drop the same raw item
                    // give a single choice, so that item is not picked twice as often.
                    gtChoices.putIfAbsent(raw, new Output(new ItemStack(raw),
                            FluidStack.EMPTY, output.massKind()));
                }
            }
            // An entry with no items on one side adds nothing to that side, so a side can end up
            // empty.
            if (!normalChoices.isEmpty()) {
                normal.add(w(entry.weight(), snapshotTemplate(List.copyOf(normalChoices))));
            }
            if (!gtChoices.isEmpty()) {
                gt.add(w(entry.weight(), snapshotTemplate(List.copyOf(gtChoices.values()))));
            }
        }
        // The unsplit list is kept as the base pool, for fluid rolls and fluid previews.
        return new MiningPools(new PoolSnapshot(configured), new PoolSnapshot(normal),
                new PoolSnapshot(gt));
    }

    /**
     * Removes disabled ids, moves overridden ids out of shared entries into their own entries with
     * the configured weight, then adds entries from fluid tag rules.
     */
    private static List<WeightedOutput> applyResourceRules(String planet,
                                                           List<WeightedOutput> entries,
                                                           ResourceRules rules) {
        Set<ResourceLocation> disabledItems = disabledIds(planet, rules.disabledOres());
        Set<ResourceLocation> disabledFluids = disabledIds(planet, rules.disabledFluids());
        // Disabled ids are excluded from overrides, so disabling wins over an override for the
        // same id.
        Map<ResourceLocation, Integer> items = weightedIds(planet, rules.oreOverrides(), disabledItems);
        Map<ResourceLocation, Integer> fluids = weightedIds(planet, rules.fluidOverrides(), disabledFluids);
        Set<Fluid> represented = new HashSet<>();
        List<WeightedOutput> result = new ArrayList<>();
        for (WeightedOutput entry : entries) {
            // Overridden ids are removed here as well, so they are not counted twice: once in
            // their old entry and once in their own.
            List<Output> kept = entry.output().candidates().stream().filter(output -> {
                if (!output.isFluid()) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(output.item().m_41720_());
                    return !disabledItems.contains(id) && !items.containsKey(id);
                }
                Fluid fluid = output.fluid().getFluid();
                ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
                if (disabledFluids.contains(id) || fluids.containsKey(id)) return false;
                // Kept fluids are recorded so that a fluid tag rule below cannot add them again.
                represented.add(fluid);
                return true;
            }).toList();
            if (!kept.isEmpty()) result.add(w(entry.weight(), snapshotTemplate(kept)));
        }
        // Overrides are appended after the filtered entries, in rule order; ids that resolve to
        // Items.f_41852_ are skipped.
        items.forEach((id, weight) -> {
            Item item = BuiltInRegistries.f_257033_.m_7745_(id);
            if (item != Items.f_41852_) result.add(w(weight, direct(item)));
        });
        // Override fluids must pass isSourceFluid; ids that fail it add nothing.
        fluids.forEach((id, weight) -> {
            Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(id);
            if (isSourceFluid(fluid)) {
                represented.add(fluid);
                result.add(w(weight, fluid(fluid)));
            }
        });
        // Tag rules use the same three-part form, and the tag's source fluids that are not
        // disabled and not yet present form one entry. Example: a tag listing two new fluids and
        // one already kept gives an entry of two candidates.
        weightedIds(planet, rules.fluidTags(), Set.of()).forEach((id, weight) -> {
            TagKey<Fluid> tag = TagKey.m_203882_(Registries.f_256808_, id);
            BuiltInRegistries.f_257020_.m_203431_(tag).ifPresent(members -> {
                List<Output> tagged = new ArrayList<>();
                for (Holder<Fluid> member : members) {
                    Fluid fluid = member.m_203334_();
                    if (isSourceFluid(fluid)
                            && !disabledFluids.contains(BuiltInRegistries.f_257020_.m_7981_(fluid))
                            && represented.add(fluid)) {
                        tagged.add(new Output(ItemStack.f_41583_,
                                new FluidStack(fluid, 1), MassKind.FLUID));
                    }
                }
                if (!tagged.isEmpty()) result.add(w(weight, snapshotTemplate(tagged)));
            });
        });
        // Returned as an unmodifiable copy, because the list ends up stored in the shared catalog.
        return List.copyOf(result);
    }

    /**
     * Rejects Fluids.f_76191_, ids whose path marks a flowing variant, and FlowingFluid instances
     * that are not their own m_5613_ result.
     */
    private static boolean isSourceFluid(Fluid fluid) {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
        return fluid != Fluids.f_76191_ && id != null && isSourceFluidPath(id.m_135815_())
                && (!(fluid instanceof FlowingFluid flowing) || flowing.m_5613_() == fluid);
    }

    // Rules have the form "planet|resource_id".
    private static Set<ResourceLocation> disabledIds(String planet,
                                                     List<? extends String> configured) {
        Set<ResourceLocation> ids = new HashSet<>();
        for (String rule : configured) {
            // The -1 limit keeps trailing empty parts, so "planet|" yields two parts and is then
            // skipped by the empty-id check.
            String[] parts = rule.split("\\|", -1);
            // Rules for other planets, and rules with too many or too few parts, are ignored
            // without logging.
            if (parts.length != 2 || !planet.equals(parts[0]) || parts[1].isEmpty()) continue;
            // Ids that fail to parse come back null and are skipped.
            ResourceLocation id = ResourceLocation.m_135820_(parts[1]);
            if (id != null) ids.add(id);
        }
        return ids;
    }

    // Rules have the form "planet|resource_id|weight".
    private static Map<ResourceLocation, Integer> weightedIds(String planet,
                                                              List<? extends String> configured,
                                                              Set<ResourceLocation> disabled) {
        // LinkedHashMap keeps rule order; a later rule for the same id replaces the weight but
        // keeps the first rule's position.
        Map<ResourceLocation, Integer> weights = new LinkedHashMap<>();
        for (String rule : configured) {
            String[] parts = rule.split("\\|", -1);
            // Parsed the same way as in disabledIds, with a third part for the weight.
            if (parts.length != 3 || !planet.equals(parts[0]) || parts[1].isEmpty()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(parts[1]);
            if (id == null || disabled.contains(id)) continue;
            try {
                int weight = Integer.parseInt(parts[2]);
                // Weights outside 1 to 1,000,000 are dropped without logging, so "0" or "2000000"
                // add nothing, while a non-number such as "abc" is logged at debug level.
                if (weight > 0 && weight <= 1_000_000) weights.put(id, weight);
            } catch (NumberFormatException invalid) {
                LogUtils.getLogger().debug("Invalid planetary resource weight in {}", rule);
            }
        }
        return weights;
    }

    /**
     * Each resolve picks one candidate uniformly and returns a new Output built from it;
     * candidates() returns the same list every time.
     */
    private static OutputTemplate snapshotTemplate(List<Output> candidates) {
        return template(random -> {
            // nextInt throws on an empty list; every caller here passes a non-empty list.
            Output selected = candidates.get(random.nextInt(candidates.size()));
            return new Output(selected.item().m_41777_(), selected.fluid().copy(),
                    selected.massKind());
        }, () -> candidates);
    }

    /**
     * Items in the minecraft namespace whose path ends in "_ore", minus two excluded items;
     * catalog uses this only when removesVanillaOres is true.
     */
    private static boolean isVanillaRegularOre(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return "minecraft".equals(id.m_135827_()) && id.m_135815_().endsWith("_ore")
                && item != Items.f_41836_ && item != Items.f_42154_;
    }

    /**
     * Only block items qualify, and either the id path patterns or the forge or c "ores" item tags
     * decide. Example: "nether_quartz_ore" and "raw_iron_block" pass by name, while a block named
     * "tin_deposit" passes only through a tag.
     */
    private static boolean isNaturalOreItem(Item item) {
        if (!(item instanceof BlockItem)) return false;
        String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_();
        return path.endsWith("_ore") || path.endsWith("_ore_block")
                || path.startsWith("ore_")
                || (path.startsWith("raw_") && path.endsWith("_block"))
                || path.equals("ancient_debris")
                || item.m_204114_().m_203656_(TagKey.m_203882_(
                        Registries.f_256913_, new ResourceLocation("forge", "ores")))
                || item.m_204114_().m_203656_(TagKey.m_203882_(
                        Registries.f_256913_, new ResourceLocation(C, "ores")));
    }

    /**
     * Coarse color classes that link ore ids to planet types.
     */
    private enum MineralColor { DARK, RED, BLUE, GREEN, METALLIC, GOLD, CLEAR }

    /**
     * The switch covers every PlanetType with no default, so a new type will not compile until it
     * is given colors. GREEN appears only in the allOf of SUPER_EARTH and SYMBIOTIC, so ores read
     * as green are eligible only there.
     */
    private static Set<MineralColor> oreColors(PlanetType type) {
        return switch (type) {
            case LAVA_PLANET -> EnumSet.of(MineralColor.RED, MineralColor.GOLD);
            case SILICATE -> EnumSet.of(MineralColor.METALLIC, MineralColor.CLEAR);
            case OCEAN_PLANET, ICE_GIANT -> EnumSet.of(MineralColor.BLUE, MineralColor.CLEAR, MineralColor.METALLIC);
            case ICE_PLANET -> EnumSet.of(MineralColor.BLUE, MineralColor.CLEAR);
            case DESERT_PLANET -> EnumSet.of(MineralColor.GOLD, MineralColor.CLEAR);
            case CARBON -> EnumSet.of(MineralColor.DARK, MineralColor.BLUE, MineralColor.CLEAR);
            case IRON_PLANET, COLD_JUPITER -> EnumSet.of(MineralColor.METALLIC, MineralColor.GOLD);
            case SUPER_EARTH, SYMBIOTIC -> EnumSet.allOf(MineralColor.class);
            case SUB_EARTH -> EnumSet.of(MineralColor.DARK, MineralColor.METALLIC);
            case HOT_JUPITER, SUPER_JUPITER -> EnumSet.of(MineralColor.METALLIC, MineralColor.GOLD, MineralColor.RED);
            case HOT_NEPTUNE, MINI_NEPTUNE -> EnumSet.of(MineralColor.METALLIC, MineralColor.BLUE);
            case BINARY_RING -> EnumSet.of(MineralColor.METALLIC, MineralColor.GOLD, MineralColor.CLEAR);
            case ROGUE -> EnumSet.of(MineralColor.DARK, MineralColor.METALLIC, MineralColor.RED, MineralColor.GOLD);
        };
    }

    // Guesses a mineral color from the item id tokens; unknown ores count as metallic.
    private static MineralColor oreColor(Item item) {
        // Tokens are checked from left to right and the first known one wins. Example:
        // "deepslate_redstone_ore" splits into deepslate, redstone and ore, giving RED;
        // "redstone_gold_ore" would also give RED, and "tin_ore" matches nothing, so it is
        // METALLIC.
        String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().toLowerCase(Locale.ROOT);
        for (String token : path.split("[^a-z0-9]+")) {
            MineralColor color = switch (token) {
                case "redstone", "copper", "ruby", "cinnabar", "cuprite", "crocoite" -> MineralColor.RED;
                case "lapis", "lazurite", "sapphire", "cobalt", "azurite", "aquamarine", "fluix", "blue" -> MineralColor.BLUE;
                case "emerald", "peridot", "malachite", "olivine" -> MineralColor.GREEN;
                case "gold", "sulfur", "sulphur", "pyrite", "topaz", "amber", "ember", "glowstone" -> MineralColor.GOLD;
                case "coal", "lignite", "graphite", "anthracite" -> MineralColor.DARK;
                case "diamond", "quartz", "quartzite", "certus", "fluorite", "amethyst", "apatite", "calcite", "salt", "gypsum", "opal" -> MineralColor.CLEAR;
                default -> null;
            };
            if (color != null) return color;
        }
        return MineralColor.METALLIC;
    }

    /**
     * Holds the inputs that catalog compares before reuse, together with the accepted ores and the
     * pools built from them.
     */
    private record ServerCatalog(MinecraftServer server, boolean scanGt, long configRevision,
                                 List<Item> naturalOres,
                                 Map<PlanetType, MiningPools> resources) {}

    /**
     * colorEligible lists scanned ores by the color test alone, before rules and the mode split
     * are applied.
     */
    record ResourceDiagnostics(List<ResourceLocation> colorEligible,
                               ResourcePreview preview,
                               ResourcePreview gregTechPreview) {}

    /**
     * Raw config strings; parsing and planet matching happen later, in disabledIds and
     * weightedIds.
     */
    record ResourceRules(List<? extends String> oreOverrides,
                         List<? extends String> disabledOres,
                         List<? extends String> fluidOverrides,
                         List<? extends String> fluidTags,
                         List<? extends String> disabledFluids) {
        static final ResourceRules EMPTY = new ResourceRules(
                List.of(), List.of(), List.of(), List.of(), List.of());

        static ResourceRules load() {
            // Before the config is loaded the empty rules are used, so no planet has overrides or
            // disabled ids.
            return !DCPConfig.SPEC.isLoaded() ? EMPTY : new ResourceRules(
                    DCPConfig.ORE_OVERRIDES.get(), DCPConfig.DISABLED_ORES.get(),
                    DCPConfig.FLUID_OVERRIDES.get(), DCPConfig.FLUID_TAGS.get(),
                    DCPConfig.DISABLED_FLUIDS.get());
        }
    }

    /**
     * A pool with its preview and weight total computed once, so rolls do not sum the weights or
     * read tags again.
     */
    record PoolSnapshot(List<WeightedOutput> entries,
                        ResourcePreview preview,
                        long totalWeight) {
        PoolSnapshot(List<WeightedOutput> entries) {
            // The preview and total are computed from the given list, whose contents match the
            // stored copy.
            this(List.copyOf(entries), PlanetaryResource.preview(entries),
                    entries.stream().mapToLong(WeightedOutput::weight).sum());
        }

        WeightedOutput select(Random random) {
            return PlanetaryResource.select(entries, totalWeight, random);
        }

        Output roll(Random random) {
            WeightedOutput entry = select(random);
            return entry == null ? EMPTY_OUTPUT : entry.output().resolve(random);
        }
    }

    /**
     * One planet's pools: base holds everything, including fluids, while normal and gregTech hold
     * only the items for their mode.
     */
    static final class MiningPools {
        private final PoolSnapshot base;
        private final PoolSnapshot normal;
        private final PoolSnapshot gregTech;
        private final ResourcePreview normalPreview;
        private final ResourcePreview gregTechPreview;

        MiningPools(PoolSnapshot base, PoolSnapshot normal, PoolSnapshot gregTech) {
            this.base = base;
            this.normal = normal;
            this.gregTech = gregTech;
            // Both previews take their fluids from base, because fluids are never split into the
            // mode pools.
            this.normalPreview = new ResourcePreview(normal.preview().items(),
                    base.preview().fluids());
            this.gregTechPreview = new ResourcePreview(gregTech.preview().items(),
                    base.preview().fluids());
        }

        ResourcePreview preview(MiningOreMode mode) {
            return mode == MiningOreMode.GREGTECH ? gregTechPreview : normalPreview;
        }

        // Fluids keep their share of the base pool; any item roll is redirected to the mode's item pool.
        Output roll(MiningOreMode mode, Random random) {
            PoolSnapshot items = mode == MiningOreMode.GREGTECH ? gregTech : normal;
            // With no fluids there is nothing to share, so the roll goes straight to the mode's
            // item pool.
            if (base.preview().fluids().isEmpty()) return items.roll(random);
            WeightedOutput entry = base.select(random);
            // Each entry holds only fluids or only items, so its first candidate tells which kind
            // was drawn. Example: if fluid entries weigh 20 of a base total of 100, a fluid comes
            // out 20% of the time; otherwise the draw from base is discarded and the item pool is
            // rolled afresh, so item odds follow the mode pool.
            if (entry != null && entry.output().candidates().get(0).isFluid()) {
                return entry.output().resolve(random);
            }
            return items.roll(random);
        }
    }

    /**
     * A hard-coded weighted table for each planet type, where the chance of an entry is its weight
     * over the table's sum. Example: LAVA_PLANET sums to 100, so its first fluid entry comes up
     * 20% of the time, while SYMBIOTIC sums to 110 and ROGUE's six entries of weight 1 each get
     * one chance in six.
     */
    private static List<WeightedOutput> pool(PlanetType type) {
        return switch (type) {
            case LAVA_PLANET -> list(w(20, fluid(Fluids.f_76195_)), w(25, optionalFluids(type)), w(15, item(C, "obsidian", Items.f_41999_)), w(15, item(C, "basalt", Items.f_42051_)), w(10, item(C, "tuff", Items.f_151048_)), w(5, ore("redstone", Items.f_41977_)), w(10, item(C, "netherrack", Items.f_42048_)));
            case OCEAN_PLANET -> list(w(50, fluid(Fluids.f_76193_)), w(15, optionalFluids(type)), w(15, item(C, "clay", Items.f_41983_)), w(10, item(C, "sand", Items.f_41830_)), w(5, item(C, "dirt", Items.f_42329_)), w(5, item(C, "stone", Items.f_41905_)));
            case ICE_GIANT -> list(w(35, fluid(Fluids.f_76193_)), w(15, optionalFluids(type)), w(15, direct(Items.f_41980_)), w(10, item(C, "stone", Items.f_41905_)), w(2, ore("diamond", Items.f_42010_)), w(8, ore("lapis", Items.f_41853_)), w(10, ore("iron", Items.f_41834_)), w(5, direct(Items.f_41981_)));
            case ICE_PLANET -> list(w(20, fluid(Fluids.f_76193_)), w(10, optionalFluids(type)), w(25, direct(Items.f_41980_)), w(15, direct(Items.f_42201_)), w(5, direct(Items.f_42363_)), w(15, direct(Items.f_41981_)), w(5, item(C, "stone", Items.f_41905_)), w(5, item(C, "dirt", Items.f_42329_)));
            case DESERT_PLANET -> list(w(35, item(C, "sand", Items.f_41830_)), w(20, item(C, "red_sand", Items.f_41831_)), w(15, item(C, "gravel", Items.f_41832_)), w(10, item(C, "sandstone", Items.f_41856_)), w(10, ore("gold", Items.f_41833_)), w(10, optionalFluids(type)));
            case SILICATE -> list(w(40, item(C, "stone", Items.f_41905_)), w(20, item(C, "cobblestone", Items.f_42594_)), w(10, item(C, "granite", Items.f_41958_)), w(10, item(C, "diorite", Items.f_42064_)), w(10, item(C, "andesite", Items.f_42170_)), w(5, item(C, "dirt", Items.f_42329_)), w(5, item(C, "sand", Items.f_41830_)));
            case CARBON -> list(w(2, ore("diamond", Items.f_42010_)), w(8, ore("lapis", Items.f_41853_)), w(60, item(C, "stone", Items.f_41905_)), w(30, item(C, "deepslate", Items.f_151034_)));
            case IRON_PLANET -> list(w(50, ore("iron", Items.f_41834_)), w(20, ore("gold", Items.f_41833_)), w(30, item(C, "stone", Items.f_41905_)));
            case SUPER_EARTH -> list(w(10, ore("iron", Items.f_41834_)), w(5, ore("gold", Items.f_41833_)), w(2, ore("diamond", Items.f_42010_)), w(5, ore("redstone", Items.f_41977_)), w(5, ore("lapis", Items.f_41853_)), w(40, item(C, "stone", Items.f_41905_)), w(20, item(C, "deepslate", Items.f_151034_)), w(10, item(C, "dirt", Items.f_42329_)), w(3, item(C, "cobblestone", Items.f_42594_)));
            case SYMBIOTIC -> list(w(5, ore("iron", Items.f_41834_)), w(5, ore("gold", Items.f_41833_)), w(5, ore("copper", Items.f_150965_)), w(5, ore("redstone", Items.f_41977_)), w(5, ore("lapis", Items.f_41853_)), w(5, ore("diamond", Items.f_42010_)), w(5, ore("emerald", Items.f_42107_)), w(5, ore("coal", Items.f_41835_)), w(30, item(C, "stone", Items.f_41905_)), w(20, item(C, "deepslate", Items.f_151034_)), w(10, item(C, "cobblestone", Items.f_42594_)), w(10, item(C, "dirt", Items.f_42329_)));
            case SUB_EARTH -> list(w(50, item(C, "stone", Items.f_41905_)), w(20, item(C, "cobblestone", Items.f_42594_)), w(20, item(C, "dirt", Items.f_42329_)), w(10, ore("iron", Items.f_41834_)));
            // The three Jupiter types share giantPool, which mixes a few ores with a large
            // compound-fluid entry.
            case COLD_JUPITER, HOT_JUPITER, SUPER_JUPITER -> giantPool(type);
            case HOT_NEPTUNE -> list(w(25, fluid(Fluids.f_76193_)), w(25, optionalFluids(type)), w(15, ore("iron", Items.f_41834_)), w(10, ore("lapis", Items.f_41853_)), w(15, direct(Items.f_41980_)), w(10, item(C, "sand", Items.f_41830_)));
            case MINI_NEPTUNE -> list(w(25, fluid(Fluids.f_76193_)), w(25, optionalFluids(type)), w(15, ore("iron", Items.f_41834_)), w(10, ore("lapis", Items.f_41853_)), w(15, item(C, "stone", Items.f_41905_)), w(5, direct(Items.f_41980_)), w(5, item(C, "dirt", Items.f_42329_)));
            case BINARY_RING -> list(w(30, ore("iron", Items.f_41834_)), w(20, ore("gold", Items.f_41833_)), w(5, ore("diamond", Items.f_42010_)), w(45, item(C, "stone", Items.f_41905_)));
            // roguePool ignores its argument, so every rogue planet gets the same six equal
            // entries.
            case ROGUE -> roguePool(type);
        };
    }

    private static List<WeightedOutput> giantPool(PlanetType type) {
        return switch (type) {
            case COLD_JUPITER -> list(w(30, ore("iron", Items.f_41834_)), w(20, ore("gold", Items.f_41833_)), w(50, optionalFluids(type)));
            case HOT_JUPITER -> list(w(30, ore("iron", Items.f_41834_)), w(20, ore("gold", Items.f_41833_)), w(10, ore("redstone", Items.f_41977_)), w(40, optionalFluids(type)));
            case SUPER_JUPITER -> list(w(20, ore("iron", Items.f_41834_)), w(12, ore("gold", Items.f_41833_)), w(8, ore("redstone", Items.f_41977_)), w(60, optionalFluids(type)));
            default -> list(w(100, optionalFluids(type)));
        };
    }

    private static List<WeightedOutput> roguePool(PlanetType ignored) {
        return list(w(1, item(C, "stone", Items.f_41905_)), w(1, item(C, "deepslate", Items.f_151034_)), w(1, ore("iron", Items.f_41834_)), w(1, ore("gold", Items.f_41833_)), w(1, ore("coal", Items.f_41835_)), w(1, direct(Items.f_41980_)));
    }

    /**
     * One entry whose candidates are this type's compound fluids, chosen uniformly; the list is
     * computed when pool builds the table.
     */
    private static OutputTemplate optionalFluids(PlanetType type) {
        List<Output> candidates = compoundFluids(type).stream()
                .map(fluid -> new Output(ItemStack.f_41583_,
                        new FluidStack(fluid, 1), MassKind.FLUID)).toList();
        return snapshotTemplate(candidates);
    }

    /**
     * Unlike snapshotTemplate, both resolve and candidates read the tag again on each call, and
     * the mass kind comes from the fallback, not from the picked item.
     */
    private static OutputTemplate item(String namespace, String path, Item fallback) {
        return template(random -> {
            List<Item> matches = matchingItems(namespace, path, fallback);
            return new Output(new ItemStack(matches.get(random.nextInt(matches.size()))),
                    FluidStack.EMPTY, massKind(fallback));
        }, () -> matchingItems(namespace, path, fallback).stream()
                .map(item -> new Output(new ItemStack(item), FluidStack.EMPTY,
                        massKind(fallback))).toList());
    }

    private static OutputTemplate ore(String name, Item fallback) {
        // Ore tags live under "ores/" in the c namespace, e.g. c:ores/iron.
        return item(C, "ores/" + name, fallback);
    }

    /**
     * A fixed single item, with no tag lookup.
     */
    private static OutputTemplate direct(Item item) {
        return template(random -> new Output(new ItemStack(item), FluidStack.EMPTY,
                massKind(item)), () -> List.of(new Output(new ItemStack(item),
                FluidStack.EMPTY, massKind(item))));
    }

    /**
     * A fixed fluid, one unit per output.
     */
    private static OutputTemplate fluid(Fluid fluid) {
        return template(random -> new Output(ItemStack.f_41583_, new FluidStack(fluid, 1),
                MassKind.FLUID), () -> List.of(new Output(ItemStack.f_41583_,
                new FluidStack(fluid, 1), MassKind.FLUID)));
    }

    /**
     * Adapts a resolver and a candidate supplier to OutputTemplate.
     */
    private static OutputTemplate template(Function<Random, Output> resolver,
                                          Supplier<List<Output>> candidates) {
        return new OutputTemplate() {
            @Override public Output resolve(Random random) { return resolver.apply(random); }
            @Override public List<Output> candidates() { return candidates.get(); }
        };
    }

    // Items of the given tag, or the fallback when the tag is missing or empty.
    private static List<Item> matchingItems(String namespace, String path, Item fallback) {
        // The tag is read from the registry's current state, so results follow datapack tag
        // changes.
        TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_,
                new ResourceLocation(namespace, path));
        Optional<? extends Iterable<Holder<Item>>> holders = BuiltInRegistries.f_257033_
                .m_203431_(tag).map(named -> named);
        if (holders.isPresent()) {
            List<Item> matches = new ArrayList<>();
            holders.get().forEach(holder -> matches.add(holder.m_203334_()));
            if (!matches.isEmpty()) return matches;
        }
        // A missing tag and an empty tag both fall back, so the returned list is never empty.
        return List.of(fallback);
    }

    /**
     * Gathers the planet's candidate fluids from three sources: registered source fluids whose id
     * names a compound, tag and id lookups in known namespaces, and, for gas planets, a fixed id
     * list. The LinkedHashSet drops repeats and keeps first-found order.
     */
    private static List<Fluid> compoundFluids(PlanetType type) {
        Set<Fluid> fluids = new LinkedHashSet<>();
        // These names are matched against every registered fluid id by addRuntimeCompoundFluids.
        Set<String> compounds = switch (type) {
            case OCEAN_PLANET -> Set.of("heavy_water", "brine", "oil",
                    "sulfuric_acid", "hydrofluoric_acid", "hydrogen_chloride",
                    "hydrochloric_acid", "nitric_acid", "phosphoric_acid",
                    "hydrogen_peroxide", "ammonia", "acetic_acid", "formic_acid",
                    "ethanol", "ethylene_glycol", "sodium_hydroxide_solution");
            case HOT_JUPITER, SUPER_JUPITER, COLD_JUPITER,
                 SYMBIOTIC, BINARY_RING, ROGUE -> Set.of("methane", "ammonia",
                    "carbon_dioxide", "sulfur_dioxide", "sulfur_trioxide",
                    "hydrogen_sulfide", "hydrogen_chloride", "hydrochloric_acid",
                    "carbon_monoxide", "nitrogen_dioxide", "nitrous_oxide",
                    "nitric_acid", "sulfuric_acid", "hydrofluoric_acid", "ethanol",
                    "methanol", "ethylene", "propylene", "ethane", "propane",
                    "butane", "benzene", "toluene", "phenol", "acetone",
                    "acetic_acid", "formic_acid", "hydrogen_peroxide");
            case LAVA_PLANET -> Set.of("sulfur_dioxide", "sulfur_trioxide",
                    "sulfuric_acid", "carbon_dioxide", "hydrogen_sulfide", "methane",
                    "carbon_monoxide", "nitrogen_dioxide", "nitrous_oxide",
                    "ethanol", "propylene", "benzene", "toluene", "acetone");
            case ICE_GIANT, ICE_PLANET, HOT_NEPTUNE, MINI_NEPTUNE -> Set.of("heavy_water", "brine", "ammonia",
                    "methane", "carbon_dioxide", "hydrogen_chloride",
                    "hydrochloric_acid", "nitrogen_dioxide", "nitrous_oxide",
                    "hydrogen_peroxide", "ethanol", "ethane", "propylene",
                    "acetic_acid", "formic_acid");
            case DESERT_PLANET -> Set.of("carbon_dioxide", "sulfur_dioxide", "methane",
                    "brine", "oil", "heavy_water", "ammonia", "nitrous_oxide",
                    "ethanol", "ethane", "propane", "butane", "acetic_acid",
                    "formic_acid", "acetone");
            default -> Set.of("methane", "carbon_dioxide", "ammonia", "heavy_water",
                    "nitrous_oxide", "ethanol", "hydrogen_peroxide", "methanol",
                    "acetic_acid");
        };
        addRuntimeCompoundFluids(fluids, compounds);
        // The names in this second list are looked up by tag and exact id rather than by name
        // matching.
        switch (type) {
            case OCEAN_PLANET -> addCompoundFluids(fluids, "oil", "heavy_water", "brine",
                    "sulfuric_acid", "hydrofluoric_acid", "hydrogen_chloride",
                    "hydrochloric_acid", "nitric_acid", "phosphoric_acid",
                    "acetic_acid", "formic_acid", "ethylene_glycol",
                    "sodium_hydroxide_solution");
            case HOT_JUPITER, SUPER_JUPITER, COLD_JUPITER,
                 SYMBIOTIC, BINARY_RING, ROGUE -> addCompoundFluids(fluids,
                    "methane", "ammonia", "carbon_dioxide", "sulfur_dioxide",
                    "sulfur_trioxide", "hydrogen_sulfide", "hydrogen_chloride",
                    "hydrochloric_acid", "methanol", "ethane", "propane", "butane",
                    "benzene", "toluene", "phenol", "acetone", "acetic_acid",
                    "formic_acid");
            case ICE_GIANT, ICE_PLANET, HOT_NEPTUNE, MINI_NEPTUNE -> addCompoundFluids(fluids, "heavy_water",
                    "brine", "ammonia", "methane", "carbon_dioxide",
                    "hydrogen_chloride", "hydrochloric_acid", "ethane", "propylene",
                    "acetic_acid", "formic_acid");
            case DESERT_PLANET -> addCompoundFluids(fluids, "oil", "carbon_dioxide",
                    "sulfur_dioxide", "methane", "brine", "heavy_water", "ethane",
                    "propane", "butane", "acetic_acid", "formic_acid");
            case LAVA_PLANET -> addCompoundFluids(fluids, "sulfur_dioxide",
                    "sulfur_trioxide", "sulfuric_acid", "carbon_dioxide",
                    "hydrogen_sulfide", "benzene", "toluene", "acetone");
            default -> addCompoundFluids(fluids, "methane", "carbon_dioxide", "ammonia",
                    "heavy_water", "methanol", "acetic_acid");
        }
        // Gas planets also try each fixed id in LEGACY_GAS_FLUID_IDS.
        if (GAS_FLUID_PLANETS.contains(type)) {
            for (String gas : LEGACY_GAS_FLUID_IDS) addFluid(fluids, gas);
        }
        // The fallback keeps optionalFluids from building an empty candidate list, which
        // snapshotTemplate could not roll.
        if (fluids.isEmpty()) fluids.add(Fluids.f_76193_);
        return List.copyOf(fluids);
    }

    // Adds every registered source fluid whose id names one of the compounds or their formula.
    private static void addRuntimeCompoundFluids(Set<Fluid> fluids, Set<String> compounds) {
        // Scans the whole fluid registry on each call, considering only source fluids.
        for (Fluid fluid : BuiltInRegistries.f_257020_) {
            if (!isSourceFluid(fluid)) continue;
            ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            // Example: with "methane" listed, "liquid_methane" and "methane_gas" match, but
            // "methanol" does not, because the name must fill the whole path or sit at an end or
            // between underscores.
            if (compounds.stream().anyMatch(compound -> containsName(path, compound))
                    || isFormulaAlias(path, compounds)) {
                fluids.add(fluid);
            }
        }
    }

    /**
     * Null is rejected, and "flowing_x" and "x_flowing", in any letter case, count as flowing.
     */
    static boolean isSourceFluidPath(String path) {
        if (path == null) return false;
        String normalized = path.toLowerCase(Locale.ROOT);
        return !normalized.startsWith("flowing_") && !normalized.endsWith("_flowing");
    }

    /**
     * Maps formula tokens to the compound names shown beside them, and a token counts only if its
     * compound is listed; either chlorine name enables "hcl". Example: "molten_co2" matches when
     * carbon_dioxide is listed, while "h2so4" does not match "so2" or "so3", because whole tokens
     * are compared.
     */
    static boolean isFormulaAlias(String path, Set<String> compounds) {
        return compounds.contains("sulfur_dioxide") && containsToken(path, "so2")
                || compounds.contains("sulfur_trioxide") && containsToken(path, "so3")
                || compounds.contains("sulfuric_acid") && containsToken(path, "h2so4")
                || compounds.contains("carbon_dioxide") && containsToken(path, "co2")
                || compounds.contains("hydrogen_sulfide") && containsToken(path, "h2s")
                || (compounds.contains("hydrogen_chloride")
                || compounds.contains("hydrochloric_acid")) && containsToken(path, "hcl")
                || compounds.contains("hydrofluoric_acid") && containsToken(path, "hf")
                || compounds.contains("nitrogen_dioxide") && containsToken(path, "no2")
                || compounds.contains("nitrous_oxide") && containsToken(path, "n2o")
                || compounds.contains("hydrogen_peroxide") && containsToken(path, "h2o2");
    }

    /**
     * Hyphens are read as underscores, and the compound must equal the whole path or appear at its
     * start, its end or its middle, bounded by underscores.
     */
    private static boolean containsName(String path, String compound) {
        String normalizedPath = path.replace('-', '_');
        return normalizedPath.equals(compound)
                || normalizedPath.startsWith(compound + "_")
                || normalizedPath.endsWith("_" + compound)
                || normalizedPath.contains("_" + compound + "_");
    }

    /**
     * Splits on every run of non-alphanumeric characters and compares whole tokens, so "co2" does
     * not match inside "co2x".
     */
    private static boolean containsToken(String path, String token) {
        for (String part : path.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (part.equals(token)) return true;
        }
        return false;
    }

    /**
     * Each name is tried as the tags "name" and "fluids/name" under c, forge and neoforge, then as
     * the exact ids mekanism:name and gtceu:name; absent tags add nothing.
     */
    private static void addCompoundFluids(Set<Fluid> fluids, String... paths) {
        for (String path : paths) {
            for (String namespace : COMMON_TAG_NAMESPACES) {
                addFluidTag(fluids, new ResourceLocation(namespace, path));
                addFluidTag(fluids, new ResourceLocation(namespace, "fluids/" + path));
            }
            addFluid(fluids, "mekanism:" + path);
            addFluid(fluids, "gtceu:" + path);
        }
        // hydrogen_chloride also tries the id gtceu:hydrochloric_acid.
        if (List.of(paths).contains("hydrogen_chloride")) {
            addFluid(fluids, "gtceu:hydrochloric_acid");
        }
        if (List.of(paths).contains("hydrofluoric_acid")) {
            addFluid(fluids, "gtceu:hydrofluoric_acid");
        }
    }

    /**
     * Only source members of the tag are kept, and a missing tag is skipped by ifPresent.
     */
    private static void addFluidTag(Set<Fluid> fluids, ResourceLocation tagLocation) {
        TagKey<Fluid> tag = TagKey.m_203882_(Registries.f_256808_, tagLocation);
        BuiltInRegistries.f_257020_.m_203431_(tag).ifPresent(named -> named.forEach(holder -> {
            Fluid fluid = holder.m_203334_();
            if (isSourceFluid(fluid)) fluids.add(fluid);
        }));
    }

    private static void addFluid(Set<Fluid> fluids, String id) {
        // Malformed ids parse to null and are ignored; any other id is added only if isSourceFluid
        // accepts the registry's result.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) return;
        Fluid candidate = BuiltInRegistries.f_257020_.m_7745_(location);
        if (isSourceFluid(candidate)) fluids.add(candidate);
    }

    /**
     * Five listed items are SOIL, four are ICE, and every other item is ROCK, the heaviest kind
     * per unit.
     */
    private static MassKind massKind(Item item) {
        return item == Items.f_42329_ || item == Items.f_41830_ || item == Items.f_41831_
                || item == Items.f_41832_ || item == Items.f_41983_ ? MassKind.SOIL
                : item == Items.f_41980_ || item == Items.f_42201_ || item == Items.f_42363_
                || item == Items.f_41981_ ? MassKind.ICE : MassKind.ROCK;
    }

    @SafeVarargs
    private static List<WeightedOutput> list(WeightedOutput... entries) {
        // List.of gives an unmodifiable list and throws on a null entry.
        return List.of(entries);
    }

    private static WeightedOutput w(int weight, OutputTemplate output) {
        return new WeightedOutput(weight, output);
    }

    /**
     * A draw rule plus the list of everything it can return; previews and filters read candidates,
     * while rolls call resolve.
     */
    private interface OutputTemplate {
        Output resolve(Random random);
        List<Output> candidates();
    }

    /**
     * Weights are ints, but pool totals are summed as long, so many large weights cannot overflow
     * the total.
     */
    private record WeightedOutput(int weight, OutputTemplate output) {}

    /**
     * Mass per mined unit, where milliKgPerUnit is kgPerUnit times 1000; for example, ROCK's 2.0
     * kg is 2000 and FLUID's 0.001 kg is 1.
     */
    public enum MassKind {
        ROCK("2.0", 2000L), SOIL("1.5", 1500L), ICE("0.9", 900L), FLUID("0.001", 1L);
        private final BigDecimal kgPerUnit;
        private final long milliKgPerUnit;
        MassKind(String kgPerUnit, long milliKgPerUnit) {
            this.kgPerUnit = new BigDecimal(kgPerUnit);
            this.milliKgPerUnit = milliKgPerUnit;
        }
        public BigDecimal kgPerUnit() { return kgPerUnit; }
        public long milliKgPerUnit() { return milliKgPerUnit; }
    }

    /**
     * An item output carries an empty fluid stack, and a fluid output carries ItemStack.f_41583_
     * as its item; isFluid tests only the fluid side.
     */
    public record Output(ItemStack item, FluidStack fluid, MassKind massKind) {
        public boolean isFluid() { return !fluid.isEmpty(); }
    }

    /**
     * Ids in first-seen order, without repeats.
     */
    public record ResourcePreview(List<ResourceLocation> items,
                                  List<ResourceLocation> fluids) {}

}
