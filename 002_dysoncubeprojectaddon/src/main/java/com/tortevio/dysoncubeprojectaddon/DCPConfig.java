/*
 * Declares the addon's common config as a ForgeConfigSpec in three sections: integration switches,
 * planetary resource overrides, and custom planet and star definitions. Each value is defined once
 * in the static initializer and the spec is then built; Forge fills the values when it loads the
 * file. The two definition lists are private and are read only through accessors that fall back to
 * an empty list before loading. The public values are read directly.
 */
package com.tortevio.dysoncubeprojectaddon;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's common config file. Values throw until the spec is loaded, so callers that may run
 * earlier check {@code SPEC.isLoaded()} first.
 */
public final class DCPConfig {
    /**
     * Built last in the static block, after every define, so each value below belongs to it.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue AE_NETWORK_ENABLED;
    public static final ForgeConfigSpec.BooleanValue VMP_PERFORMANCE_LOGGING;

    public static final ForgeConfigSpec.BooleanValue SCAN_GREGTECH_ORES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ORE_OVERRIDES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_ORES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FLUID_OVERRIDES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FLUID_TAGS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_FLUIDS;
    public static final ForgeConfigSpec.LongValue GAS_GIANT_LIGHTNING_PER_RESOURCE;

    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> CUSTOM_PLANETS;
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> CUSTOM_STARS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Each push and pop brackets a section, so its keys sit under that name in the file, for
        // example integration.aeNetworkEnabled.
        builder.push("integration");
        AE_NETWORK_ENABLED = builder
                .comment("Let Dyson machines and crafting use the AE2 network.")
                .define("aeNetworkEnabled", true);
        VMP_PERFORMANCE_LOGGING = builder
                .comment("Log Dyson sphere tick timings while VMP is installed.")
                .define("vmpPerformanceLogging", false);
        builder.pop();

        builder.push("planetaryResources");
        SCAN_GREGTECH_ORES = builder
                .comment("Add the ores of GregTech ore veins to the planetary resource pools.")
                .define("scanGregTechOres", true);
        // Each list accepts any String entry and may be empty; the pipe-separated fields are not
        // checked here, so a malformed entry passes the spec as long as it is a String.
        ORE_OVERRIDES = builder
                .comment("Item weights per planet, as \"planet|namespace:item|weight\" (weight 1 to 1000000).")
                .defineListAllowEmpty("oreOverrides", List.of(), DCPConfig::isString);
        DISABLED_ORES = builder
                .comment("Items never mined on a planet, as \"planet|namespace:item\".")
                .defineListAllowEmpty("disabledOres", List.of(), DCPConfig::isString);
        FLUID_OVERRIDES = builder
                .comment("Fluid weights per planet, as \"planet|namespace:fluid|weight\".")
                .defineListAllowEmpty("fluidOverrides", List.of(), DCPConfig::isString);
        FLUID_TAGS = builder
                .comment("Fluid tags whose source fluids a planet yields, as \"planet|namespace:tag|weight\".")
                .defineListAllowEmpty("fluidTags", List.of(), DCPConfig::isString);
        DISABLED_FLUIDS = builder
                .comment("Fluids never pumped on a planet, as \"planet|namespace:fluid\".")
                .defineListAllowEmpty("disabledFluids", List.of(), DCPConfig::isString);
        // Defaults to 1, with 0 as the lowest allowed value, so a negative number in the file is
        // out of the spec's range.
        GAS_GIANT_LIGHTNING_PER_RESOURCE = builder
                .comment("Lightning a gas giant yields per resource unit; 0 turns lightning off.")
                .defineInRange("gasGiantLightningPerResource", 1L, 0L, Long.MAX_VALUE);
        builder.pop();

        builder.push("definitions");
        CUSTOM_PLANETS = builder
                .comment("Extra planets, as \"id|name|category|base type|min mass|max mass|abundance|namespace:texture\".")
                .defineListAllowEmpty("customPlanets", List.of(), DCPConfig::isString);
        CUSTOM_STARS = builder
                .comment("Extra stars, as \"id|name|radius in suns|mass in suns|temperature K|base power FE|special"
                        + "|weight|minimum wrapped|namespace:texture\".")
                .defineListAllowEmpty("customStars", List.of(), DCPConfig::isString);
        builder.pop();

        // Must follow every define, because a value defined after build would not be part of SPEC.
        SPEC = builder.build();
    }

    private DCPConfig() {}

    /** Custom planet entries; none until the config is loaded. */
    public static List<? extends String> customPlanets() {
        // Checks isLoaded because get throws before the file loads; List.of() is immutable, so
        // callers must not add to the empty fallback.
        return SPEC.isLoaded() ? CUSTOM_PLANETS.get() : List.of();
    }

    /** Custom star entries; none until the config is loaded. */
    public static List<? extends String> customStars() {
        return SPEC.isLoaded() ? CUSTOM_STARS.get() : List.of();
    }

    /**
     * The element validator passed to each list define; any non-String element fails it.
     */
    private static boolean isString(Object value) {
        return value instanceof String;
    }
}
