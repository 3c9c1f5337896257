/*
 * Starts the mod through the host's launcher and checks what start-up produces. It verifies the
 * written config file, the registered items, blocks and block entity types, that every concrete
 * packet class can be sent, the capability hook, and the command root. A second test edits the
 * config file with invalid values and expects the host to reset them and rewrite the file after
 * one tick. packetClasses finds the packets by listing the class files of the network package next
 * to the mod's own class.
 */
package com.tortevio.dysoncubeprojectaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.hrznstudio.titanium.network.Message;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Start-up through the host's launcher: config, content, block entity types, packets, capabilities, command. */
class DysonCubeProjectStartTest {
    /**
     * Each of these registry names, under the addon's MODID, must have a block, an item and a
     * block entity type.
     */
    private static final String[] MACHINES = {"ray_receiver_controller", "dyson_hub", "cosmic_mining_hub",
            "ore_processing_hub", "biological_catch_hub", "biological_processing_hub", "biological_joint_controller",
            "mana_output_port", "big_number_energy_output_port", "mining_item_output_port",
            "mining_fluid_output_port", "laser_energy_input_port"};

    @Test
    void startsWithItsConfigContentPacketsCapabilitiesAndCommand() throws Exception {
        // The first call starts the mod, and later calls reuse it, so everything below sees
        // registration already done.
        TestWorld.host();
        assertTrue(DCPConfig.SPEC.isLoaded());
        Path config = FMLPaths.CONFIGDIR.get().resolve("dysoncubeproject_addon-common.toml");
        assertTrue(Files.readString(config).contains("gasGiantLightningPerResource = 1"));

        for (String item : new String[]{"beam", "solar_sail", "beam_package", "solar_sail_package",
                "em_railejector_controller", "dyson_crafting_unit", "dyson_storage_cell"}) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(DysonCubeProject.MODID, item)), item);
        }
        for (String machine : MACHINES) {
            ResourceLocation id = new ResourceLocation(DysonCubeProject.MODID, machine);
            assertTrue(ForgeRegistries.BLOCKS.containsKey(id) && ForgeRegistries.ITEMS.containsKey(id), machine);
            assertTrue(ForgeRegistries.BLOCK_ENTITY_TYPES.containsKey(id), machine);
        }
        // Checked under a literal namespace rather than MODID.
        assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("dysoncubeproject", "compressed_beam")));
        assertTrue(DysonCubeProject.isAE2IntegrationEnabled());

        // Every packet class in the build goes through the channel to its handler: none is unregistered.
        for (Class<?> type : packetClasses()) {
            // Each packet class needs a no-argument constructor. The "Serverbound" name prefix
            // alone picks the direction; all other packets go out through sendTo with a null
            // player.
            Message packet = (Message) type.getDeclaredConstructor().newInstance();
            if (type.getSimpleName().startsWith("Serverbound")) DysonCubeProject.sendToServer(packet);
            else DysonCubeProject.sendTo(packet, null);
        }

        // The capability hook gives a placed machine its energy capability.
        BlockPos receiver = new BlockPos(18000, 70, 100);
        assertTrue(TestWorld.place(receiver, DCPContent.Blocks.RAY_RECEIVER_CONTROLLER)
                .getCapability(ForgeCapabilities.ENERGY, null).isPresent());

        // The command is registered: its root is known, so the error marks the subcommand, not the root.
        List<String> wrong = TestWorld.host().command("dysoncubeproject_addon no_such_command");
        // The command must give exactly one line. Position 23 is just past "dysoncubeproject_addon
        // " (22 characters plus the space), where "no_such_command" starts, so the root itself was
        // accepted.
        assertEquals(1, wrong.size());
        assertTrue(wrong.get(0).contains("at position 23"), wrong.get(0));
    }

    @Test
    void aBadConfigValueIsResetWhenTheHostSeesTheEditedFile() throws Exception {
        TestWorld.host();
        Path config = FMLPaths.CONFIGDIR.get().resolve("dysoncubeproject_addon-common.toml");
        String good = Files.readString(config);
        // Writes an out-of-range number (-5) and a non-boolean string into the file that the test
        // just read.
        Files.writeString(config, good.replace("gasGiantLightningPerResource = 1", "gasGiantLightningPerResource = -5")
                .replace("scanGregTechOres = true", "scanGregTechOres = \"maybe\""), StandardCharsets.UTF_8);
        // One server tick is when the host is expected to see the edited file.
        TestWorld.tick(1);

        // Both values must be back at the defaults the file first held, in memory and in the
        // rewritten text.
        assertEquals(1L, DCPConfig.GAS_GIANT_LIGHTNING_PER_RESOURCE.get());
        assertTrue(DCPConfig.SCAN_GREGTECH_ORES.get());
        String rewritten = Files.readString(config);
        assertTrue(rewritten.contains("gasGiantLightningPerResource = 1"), rewritten);
        assertFalse(rewritten.contains("maybe"), rewritten);
    }

    /** The Message classes of network/ that are in the build. */
    private static List<Class<?>> packetClasses() throws Exception {
        // The directory the mod's classes were loaded from; the network package is resolved under
        // it.
        Path classes = Path.of(DysonCubeProject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path network = classes.resolve("com/tortevio/dysoncubeprojectaddon/network");
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(network)) {
            // Sorting makes the order in which packets are sent the same on every run.
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                // Skips non-class files and nested classes, whose file names contain '$'.
                if (!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> type = Class.forName("com.tortevio.dysoncubeprojectaddon.network."
                        + name.substring(0, name.length() - ".class".length()));
                // Only concrete Message types are kept, since the loop above instantiates each
                // one.
                if (Message.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) found.add(type);
            }
        }
        // An empty list would let the packet loop pass without sending anything, so it fails here
        // instead.
        assertFalse(found.isEmpty());
        return found;
    }
}
