/*
 * Starts the addon once through the host's launcher and checks what start-up leaves behind: the
 * config files on disk, registered blocks and items, a GUI handler and at least one recipe. It
 * also checks that a config value edited on disk is what the settings report after a reload, and
 * what the console command replies. All three tests use the one server from StartedMod, so their
 * changes carry over; the config test puts the file back and reloads it for that reason.
 */
package com.tortevio.dysoncubeprojectaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.item.crafting.CraftingManager;
import org.junit.jupiter.api.Test;
import standin.Server;

/** Start-up through the host's launcher: configs, registrations and the console command. */
class DysonAddonStartTest {

    @Test
    void startsAndRegistersItsContent() {
        Server host = StartedMod.get();
        // The mod object the launcher built must be the very instance the addon publishes.
        assertSame(host.mod, DysonAddon.instance);
        File config = new File(host.overworld.func_72860_G().func_75765_b().getParentFile(), "config");
        // The file name is the assertion message, so a failure names the missing file.
        for (String name : new String[]{"dysoncubeproject_addon.cfg", "dysoncubeproject_addon-celestial.cfg",
                "dysoncubeproject_addon-mining.cfg", "dysoncubeproject_addon_amplifier.cfg"}) {
            assertTrue(new File(config, name).isFile(), name);
        }
        for (String block : new String[]{"ore_processing_hub", "cosmic_mining_hub", "dyson_hub",
                "bignumber_energy_output_port"}) {
            assertNotNull(GameRegistry.findBlock(DysonAddon.ID, block), block);
        }
        for (String item : new String[]{"dyson_guidebook", "compressed_beam", "compressed_gold_block",
                "dyson_storage_cell"}) {
            assertNotNull(GameRegistry.findItem(DysonAddon.ID, item), item);
        }
        assertNotNull(NetworkRegistry.INSTANCE.getGuiHandler(host.mod));
        // Only checks that the crafting manager holds some recipe, not which ones.
        assertFalse(CraftingManager.func_77594_a().func_77592_b().isEmpty());
    }

    @Test
    void aValueChangedInTheConfigFileIsWhatTheSettingsReport() throws IOException {
        Server host = StartedMod.get();
        File file = new File(host.overworld.func_72860_G().func_75765_b().getParentFile(), "config/dysoncubeproject_addon.cfg");
        String written = Files.readString(file.toPath());
        boolean logging = DysonIntegrationSettings.isPerformanceLoggingEnabled();
        // The exact text must be present, or the replace below would change nothing and the test
        // would prove nothing. For example, when logging is false the file must contain
        // "vmpPerformanceLogging=false", which becomes "=true".
        assertTrue(written.contains("vmpPerformanceLogging=" + logging), written);
        Files.writeString(file.toPath(), written.replace("vmpPerformanceLogging=" + logging, "vmpPerformanceLogging=" + !logging));
        try {
            DysonIntegrationSettings.load(file);
            assertEquals(!logging, DysonIntegrationSettings.isPerformanceLoggingEnabled());
        } finally {
            // Runs even when the assertion fails, so later tests on the shared server read the
            // original setting.
            Files.writeString(file.toPath(), written);
            DysonIntegrationSettings.load(file);
        }
        assertEquals(logging, DysonIntegrationSettings.isPerformanceLoggingEnabled());
    }

    @Test
    void consoleCommandArmsAHeartOrExplains() {
        Server host = StartedMod.get();
        // The sphere must exist before the command can arm it. The order of calls matters: the
        // first call arms it, the repeat reports already armed, an unknown id reports not found,
        // and an unknown subcommand gets the usage line.
        DysonSphereProgressSavedData.get(host.overworld).getOrCreateSphere("alpha");
        assertEquals(List.of("commands.dysoncubeproject.force_cosmic_heart.success alpha"),
                host.command("dysoncubeproject force_next_cosmic_heart alpha"));
        assertEquals(List.of("commands.dysoncubeproject.force_cosmic_heart.already_armed alpha"),
                host.command("dysoncubeproject force_next_cosmic_heart alpha"));
        assertEquals(List.of("commands.dysoncubeproject.force_cosmic_heart.not_found nosuch"),
                host.command("dysoncubeproject force_next_cosmic_heart nosuch"));
        assertEquals(List.of("commands.generic.usage /dysoncubeproject force_next_cosmic_heart [sphereId]"),
                host.command("dysoncubeproject arm"));
    }
}
