/*
 * Adds an operator command that writes a JSON diagnostic of planetary resources to a new file
 * under the server directory. register attaches write as the executor. write gathers the mod
 * version, the scanned worldgen ores, the loaded resource rules and the lightning settings. It
 * also collects, for every PlanetType, its category and its color-eligible, item, GregTech item,
 * fluid and lightning ids, then sends the file's relative path back to the sender. array turns
 * every list into strings.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.integration.ae2lt.LightningCapability;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

public final class PlanetaryResourceReport {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    private PlanetaryResourceReport() {
    }

    /**
     * Both the root and the subcommand require m_6761_(4) on the source, so the export cannot be
     * reached through a looser root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, String modId) {
        dispatcher.register(Commands.m_82127_(modId)
            .requires(source -> source.m_6761_(4))
            .then(Commands.m_82127_("export_planetary_resources")
                .requires(source -> source.m_6761_(4))
                .executes(context -> write(context.getSource(), modId))));
    }

    private static int write(CommandSourceStack source, String modId) {
        MinecraftServer server = source.m_81377_();
        Instant generatedAt = Instant.now();
        // Each ':' and '.' in the instant's text becomes '-', which keeps the file name valid on
        // file systems that reject colons.
        Path relative = Path.of("logs", modId,
            "planetary-resources-" + generatedAt.toString().replace(':', '-').replace('.', '-') + ".json");
        Path output = server.m_6237_().toPath().resolve(relative);
        try {
            JsonObject root = new JsonObject();
            root.addProperty("generatedAtUtc", generatedAt.toString());
            root.addProperty("modVersion", ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString()).orElse("unknown"));
            List<ResourceLocation> knownOres = PlanetaryResource.scannedOres(server);
            root.addProperty("scannedWorldgenResourceCount", knownOres.size());
            root.add("scannedWorldgenResources", array(knownOres));
            root.add("configuration", configuration(PlanetaryResource.ResourceRules.load()));
            boolean hasLightningApi = LightningCapability.available();
            // Uses a multiplier of 1 when the config spec is not loaded.
            long lightningMultiplier = DCPConfig.SPEC.isLoaded()
                ? DCPConfig.GAS_GIANT_LIGHTNING_PER_RESOURCE.get() : 1L;
            root.addProperty("forgeLightningApiAvailable", hasLightningApi);
            root.addProperty("gasGiantLightningPerResourceUnit", lightningMultiplier);

            JsonObject planets = new JsonObject();
            for (PlanetType type : PlanetType.values()) {
                PlanetaryResource.ResourceDiagnostics diagnostics = PlanetaryResource.diagnostics(type, server);
                PlanetaryResource.ResourcePreview preview = diagnostics.preview();
                JsonObject planet = new JsonObject();
                planet.addProperty("category", type.category().name());
                planet.add("colorEligibleNaturalResourceIds", array(diagnostics.colorEligible()));
                planet.add("itemIds", array(preview.items()));
                planet.add("gregTechItemIds", array(diagnostics.gregTechPreview().items()));
                planet.add("fluidIds", array(preview.fluids()));
                // Stays empty when the lightning API is missing or the multiplier is zero or
                // below. Otherwise PlanetaryLightning.tiers lists both tiers for gas giants and
                // none for other categories.
                planet.add("lightningIds", !hasLightningApi || lightningMultiplier <= 0L
                    ? new JsonArray()
                    : array(PlanetaryLightning.tiers(type).stream().map(PlanetaryLightning.Tier::id).toList()));
                planets.add(type.id(), planet);
            }
            root.add("planets", planets);
            Files.createDirectories(output.getParent());
            // CREATE_NEW refuses to overwrite, so an existing file of the same name raises
            // IOException and takes the failure path.
            Files.writeString(output, JSON.toJson(root), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            source.m_288197_(() -> Component.m_237113_(relative.toString()), false);
            // Returns 1 on success, while the failure path logs the path, tells the sender and
            // returns 0.
            return 1;
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Cannot write planetary resource report {}", output, exception);
            source.m_81352_(Component.m_237113_("Cannot write planetary resource report"));
            return 0;
        }
    }

    /**
     * Copies the five rule lists into the report as string arrays.
     */
    private static JsonObject configuration(PlanetaryResource.ResourceRules rules) {
        JsonObject json = new JsonObject();
        json.add("oreOverrides", array(rules.oreOverrides()));
        json.add("disabledOres", array(rules.disabledOres()));
        json.add("fluidOverrides", array(rules.fluidOverrides()));
        json.add("fluidTags", array(rules.fluidTags()));
        json.add("disabledFluids", array(rules.disabledFluids()));
        return json;
    }

    /**
     * Stores each element's toString, so ResourceLocations appear as namespace:path text.
     */
    private static JsonArray array(Collection<?> values) {
        JsonArray json = new JsonArray();
        values.forEach(value -> json.add(value.toString()));
        return json;
    }
}
