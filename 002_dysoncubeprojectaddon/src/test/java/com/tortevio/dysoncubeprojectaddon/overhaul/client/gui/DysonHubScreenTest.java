package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tortevio.dysoncubeprojectaddon.DCPConfig;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.DysonHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.world.ClientDysonSphere;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The Dyson hub claimed on use, its screen, sections, unit toggle, settings, guide and energy source. */
class DysonHubScreenTest {

    /** The Modular UI buttons of the open screen, in layout order. */
    static List<ForgeUI.Button> buttons(ForgeUI.UIElement element, List<ForgeUI.Button> found) {
        if (element instanceof ForgeUI.Button button) found.add(button);
        for (ForgeUI.UIElement child : element.children()) buttons(child, found);
        return found;
    }

    /** The open screen's button whose text starts with the key. */
    static ForgeUI.Button button(String key) {
        DCPModularUIScreen screen = (DCPModularUIScreen) TestWorld.screen();
        return buttons(screen.modularUI.canvas(), new ArrayList<>()).stream()
                .filter(candidate -> candidate.getText().getString().startsWith(key)).findFirst().orElseThrow();
    }

    /** Clicks the middle of the open screen's button whose text starts with the key; it must lie in the window. */
    static void click(String key) {
        DCPModularUIScreen screen = (DCPModularUIScreen) TestWorld.screen();
        ForgeUI.Button button = button(key);
        assertTrue(button.x >= 0 && button.y >= 0 && button.x + button.width <= screen.f_96543_
                && button.y + button.height <= screen.f_96544_, key + " lies outside the window");
        assertTrue(screen.m_6375_(button.x + button.width / 2, button.y + button.height / 2, 0), key);
        screen.m_6348_(button.x + button.width / 2, button.y + button.height / 2, 0);
    }

    /**
     * What the open screen draws for the key (the key and its bracketed arguments, as the host shows a translation
     * without language files), or null; wrapped lines are joined first.
     */
    static String line(String key) {
        GuiGraphics.clearDrawnText();
        TestWorld.screen().m_88315_(new GuiGraphics(Minecraft.m_91087_(), null), 0, 0, 0.0F);
        Matcher shown = Pattern.compile(Pattern.quote(key) + "(\\[[^\\]]*\\])?")
                .matcher(String.join("", GuiGraphics.drawnText()));
        return shown.find() ? shown.group() : null;
    }

    @Test
    void hubScreenShowsTheSynchronisedSphereAndItsButtonsWork() throws Exception {
        DimensionDataStorage storage = TestWorld.world().m_8895_();
        DysonSphereProgressSavedData shared = DysonSphereProgressSavedData.get(TestWorld.world());
        DysonSphereProgressSavedData data = new DysonSphereProgressSavedData();
        storage.m_164855_(DysonSphereProgressSavedData.NAME, data);
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            BlockPos pos = new BlockPos(13020, 64, 13000);
            ServerPlayer owner = TestWorld.player("hub");
            String own = owner.m_20148_().toString();
            data.launch(own, 10, 80);
            data.launch("hub_other", 10, 40);
            data.settle(own, new Random(1), null);
            data.settle("hub_other", new Random(1), null);
            TestWorld.tick(1);
            DysonHubBlockEntity hub = (DysonHubBlockEntity) TestWorld.place(pos,
                    ForgeRegistries.BLOCKS.getValue(new ResourceLocation(DysonCubeProject.MODID, "dyson_hub")));
            TestWorld.playAs(owner);
            minecraft.m_91152_(null);

            // From the spawn point the hub is out of reach: the first use claims it, but opens nothing.
            assertEquals(InteractionResult.PASS, TestWorld.use(owner, pos));
            assertEquals(owner.m_20148_(), hub.ownerUuid());
            assertNull(TestWorld.screen());
            ServerPlayer stranger = TestWorld.player("hub_stranger");
            stranger.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
            assertEquals(InteractionResult.PASS, TestWorld.use(stranger, pos));
            owner.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
            assertEquals(InteractionResult.SUCCESS, TestWorld.use(owner, pos));
            assertInstanceOf(DysonHubLDLib2Screen.class, TestWorld.screen());
            assertNotNull(ClientDysonSphere.DYSON_SPHERE_PROGRESS.getSphere(own));
            String power = line("gui.dysoncubeproject.total_power");
            assertEquals("gui.dysoncubeproject.total_power[800]", power);

            // The unit toggle rebuilds the screen from the client's copy, which holds the same values.
            String mode = button("guide.dysoncubeproject.units.").getText().getString();
            click("guide.dysoncubeproject.units.");
            assertNotEquals(mode, button("guide.dysoncubeproject.units.").getText().getString());
            assertEquals(power, line("gui.dysoncubeproject.total_power"));
            click("gui.dysoncubeproject.nav.cosmic_heart");
            assertNotNull(line("gui.dysoncubeproject.card.cosmic_heart"));
            assertNull(line("gui.dysoncubeproject.total_power"));
            click("gui.dysoncubeproject.nav.overview");
            assertEquals(power, line("gui.dysoncubeproject.total_power"));

            // Settings toggle the AE2 network and save it to the config file; Done goes back to the hub.
            DCPModularUIScreen hubScreen = (DCPModularUIScreen) TestWorld.screen();
            boolean network = DCPConfig.AE_NETWORK_ENABLED.get();
            click("gui.dysoncubeproject.nav.settings");
            assertInstanceOf(DCPSettingsLDLib2Screen.class, TestWorld.screen());
            click("gui.dysoncubeproject.settings.ae_network.button");
            assertEquals(!network, DCPConfig.AE_NETWORK_ENABLED.get());
            assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("dysoncubeproject_addon-common.toml"))
                    .contains("aeNetworkEnabled = " + !network));
            click("gui.dysoncubeproject.settings.ae_network.button");
            click("gui.dysoncubeproject.settings.done");
            assertSame(hubScreen, TestWorld.screen());
            click("gui.dysoncubeproject.nav.guide");
            assertInstanceOf(DysonGuideLDLib2Screen.class, TestWorld.screen());

            // The energy source button steps the hub to the other sphere; the server sends the screen again.
            TestWorld.use(owner, pos);
            click("gui.dysoncubeproject.nav.energy_source");
            assertEquals("hub_other", hub.sourceId());
            assertEquals("gui.dysoncubeproject.total_power[400]", line("gui.dysoncubeproject.total_power"));
            assertNotNull(ClientDysonSphere.DYSON_SPHERE_PROGRESS.getSphere("hub_other"));
        } finally {
            minecraft.m_91152_(null);
            storage.m_164855_(DysonSphereProgressSavedData.NAME, shared);
        }
    }
}
