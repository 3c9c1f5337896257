package com.tortevio.dysoncubeprojectaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.hrznstudio.titanium.network.Message;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

/** Start-up through the host's launcher: config, content, packets and the console command. */
class DysonCubeProjectStartTest {
    @TempDir
    Path run;

    @Test
    void startsWithItsContentPacketsAndCommand() throws Exception {
        Server host = Server.start(DysonCubeProject.class.getName(), run.toFile());

        assertTrue(DCPConfig.SPEC.isLoaded());
        assertTrue(Files.isRegularFile(run.resolve("config/dysoncubeproject_addon-common.toml")));
        for (String item : new String[]{"beam", "solar_sail", "beam_package", "solar_sail_package",
                "em_railejector_controller", "ray_receiver_controller", "dyson_crafting_unit", "dyson_hub",
                "cosmic_mining_hub", "ore_processing_hub", "biological_catch_hub", "dyson_storage_cell"}) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(DysonCubeProject.MODID, item)), item);
        }
        assertTrue(DysonCubeProject.isAE2IntegrationEnabled());

        // Every packet class in the build goes through the channel to its handler: none is unregistered.
        for (Class<?> type : packetClasses()) {
            Message packet = (Message) type.getDeclaredConstructor().newInstance();
            if (type.getSimpleName().startsWith("Serverbound")) DysonCubeProject.sendToServer(packet);
            else DysonCubeProject.sendTo(packet, null);
        }

        List<String> wrong = host.command("dysoncubeproject_addon no_such_command");
        assertEquals(1, wrong.size(), wrong.toString());
        assertTrue(wrong.get(0).endsWith("<--[HERE]"), wrong.get(0));
        assertFalse(wrong.get(0).contains("Exception"), wrong.get(0));

        List<String> export = host.command("dysoncubeproject_addon export_planetary_resources");
        try (Stream<Path> files = Files.list(run.resolve("logs").resolve(DysonCubeProject.MODID))) {
            assertEquals(1, files.count());
        }
        assertTrue(export.get(0).startsWith("logs"), export.toString());
        host.stop();
    }

    /** The Message classes of network/ that are in the build. */
    private static List<Class<?>> packetClasses() throws Exception {
        Path classes = Path.of(DysonCubeProject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path network = classes.resolve("com/tortevio/dysoncubeprojectaddon/network");
        List<Class<?>> found = new ArrayList<>();
        if (!Files.isDirectory(network)) return found;
        try (Stream<Path> files = Files.list(network)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> type = Class.forName("com.tortevio.dysoncubeprojectaddon.network."
                        + name.substring(0, name.length() - ".class".length()));
                if (Message.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) found.add(type);
            }
        }
        return found;
    }
}
