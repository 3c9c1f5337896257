package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.CosmicMiningHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.OreProcessingHubBlockEntity;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings.Kind;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightningResource;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.client.Minecraft;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.MiningOreMode;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryResource;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The cosmic mining hub's AE2 export screen, used as a player uses it. */
class CosmicMiningAE2ScreenTest {
    private static final ResourceLocation LEGACY_ORE = new ResourceLocation("minecraft", "iron_ore");

    /** Presses the button of the open screen whose label is that translation key. */
    private static void press(String key) {
        for (Renderable widget : TestWorld.screen().f_169369_) {
            if (widget instanceof Button button && button.getMessage().getString().equals(key)) {
                button.m_5691_();
                return;
            }
        }
        throw new AssertionError("no button " + key);
    }

    /** Left-clicks the AE2 screen at a point of its 460x378 design. */
    private static void click(int x, int y) {
        Screen screen = TestWorld.screen();
        CosmicMiningAE2Layout.Viewport viewport = CosmicMiningAE2Layout.fit(screen.f_96543_, screen.f_96544_);
        screen.m_6375_(viewport.left() + (x + 0.5) * viewport.scale(), viewport.top() + (y + 0.5) * viewport.scale(), 0);
    }

    /** Types into the limit box (the screen's first text field), replacing its text. */
    private static void typeLimit(String text) {
        for (Renderable widget : TestWorld.screen().f_169369_) {
            if (widget instanceof EditBox box) {
                box.m_94144_(text);
                return;
            }
        }
    }

    private static String drawn() {
        GuiGraphics.clearDrawnText();
        TestWorld.screen().m_88315_(new GuiGraphics(Minecraft.m_91087_(), null), 0, 0, 0.0F);
        return String.join("\n", GuiGraphics.drawnText());
    }

    @Test
    void rulesLimitsCellsResetsAllRulesLegacyCombineAndBack() {
        ServerPlayer owner = TestWorld.player("ae2");
        BlockPos pos = new BlockPos(15500, 64, 0);
        owner.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        TestWorld.playAs(owner);
        TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));
        CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.world().m_7702_(pos);

        // An ore processing hub beside it, from a save whose own AE2 export had the same ore both as
        // an input and as a product rule: a conflict the mining hub can't take over by itself.
        BlockPos processorPos = pos.m_121945_(Direction.NORTH);
        TestWorld.place(processorPos, TestWorld.block("ore_processing_hub"));
        TestWorld.use(owner, processorPos);
        OreProcessingHubBlockEntity processor = (OreProcessingHubBlockEntity) TestWorld.world().m_7702_(processorPos);
        OreProcessingExportSettings legacy = new OreProcessingExportSettings();
        legacy.configure(LEGACY_ORE, Kind.MINED_ITEM, true, "100");
        legacy.configure(LEGACY_ORE, Kind.PROCESSED_ITEM, true, "50");
        CompoundTag save = processor.m_187480_();
        save.m_128365_("ae2ExportSettings", legacy.save());
        processor.m_142466_(save);

        TestWorld.use(owner, pos);
        // A planet with at least three ores to export (the host's world has no ore features, so some list fewer).
        do {
            press("gui.dysoncubeproject.cosmic_mining.new_target");
        } while (PlanetaryResource.preview(hub.planet().baseType(), TestWorld.host().server, MiningOreMode.NORMAL)
                .items().size() < 3);
        press("gui.dysoncubeproject.cosmic_mining.ae2_export");
        assertInstanceOf(CosmicMiningAE2Screen.class, TestWorld.screen());
        Map<ResourceLocation, OreProcessingExportSettings.Rule> rules = hub.getAE2ExportSettings().rules(Kind.MINED_ITEM);

        // Rules: the first resource with a limit typed in exponent form, saved, then switched on.
        click(20, CosmicMiningAE2Layout.rowY(0) + 5);
        typeLimit("1.5e3");
        click(250, 300);
        assertEquals(1, rules.size());
        ResourceLocation first = rules.keySet().iterator().next();
        assertEquals("1500", rules.get(first).limitText());
        assertFalse(rules.get(first).enabled());
        click(250, 214);
        assertTrue(rules.get(first).enabled());

        // A limit that is no whole number is refused with a message, and the rule keeps its limit.
        typeLimit("1.25e1");
        click(250, 300);
        assertEquals("gui.dysoncubeproject.cosmic_mining.ae2.invalid_limit",
                owner.receivedMessages().get(owner.receivedMessages().size() - 1).getString());
        assertEquals("1500", rules.get(first).limitText());

        // Reset: an export moved 300 of it; the reset button sets its count back.
        hub.getAE2ExportSettings().recordTransferred(first, Kind.MINED_ITEM, 300L);
        assertEquals("300", rules.get(first).displayTransferred());
        click(350, 300);
        assertEquals("0", rules.get(first).displayTransferred());

        // Cells: choosing the automatic cell for the second resource gives it a rule of its own.
        click(20, CosmicMiningAE2Layout.rowY(1) + 5);
        click(20, 85);
        click(20, CosmicMiningAE2CellPickerLayout.AUTO.y() + 5);
        assertEquals(2, rules.size());
        ResourceLocation second = rules.keySet().stream().filter(id -> !id.equals(first)).findFirst().orElseThrow();
        assertNull(rules.get(second).cellTarget());

        // All rules: the first resource's switch and a limit of 64 go to every mined resource.
        click(20, CosmicMiningAE2Layout.rowY(0) + 5);
        typeLimit("64");
        click(250, 330);
        assertTrue(rules.size() > 2);
        assertTrue(rules.values().stream().allMatch(rule -> rule.enabled() && rule.limitText().equals("64")));

        // Legacy combine: the screen shows the conflict; combining adds both legacy rules into one product rule.
        assertTrue(drawn().contains("gui.dysoncubeproject.cosmic_mining.ae2.legacy_target_conflicts"));
        click(355, 90);
        assertEquals("150", hub.getAE2ExportSettings().rules(Kind.PROCESSED_ITEM).get(LEGACY_ORE).limitText());
        assertNull(processor.legacyExportSettings());
        assertFalse(drawn().contains("gui.dysoncubeproject.cosmic_mining.ae2.legacy_target_conflicts"));

        // Back: the screen returns to the hub screen once the server answered.
        click(380, 12);
        assertInstanceOf(CosmicMiningHubScreen.class, TestWorld.screen());
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void fittingLegacySettingsAreTakenOverAndLegacyLightningIsListedAndSpentThroughEitherTier() {
        ServerPlayer owner = TestWorld.player("legacy");
        BlockPos pos = new BlockPos(15600, 64, 0);
        owner.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        TestWorld.playAs(owner);
        TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));
        CosmicMiningHubBlockEntity hub = (CosmicMiningHubBlockEntity) TestWorld.world().m_7702_(pos);
        // A hub from a save of before the lightning tiers, with 1000 lightning in its one buffer.
        CompoundTag hubSave = hub.m_187480_();
        hubSave.m_128365_("gasGiantLightningBuffer", BigNumber.valueOf(1000L).toTag());
        hub.m_142466_(hubSave);

        // A processor whose old export rule fits the hub's settings.
        BlockPos processorPos = pos.m_121945_(Direction.NORTH);
        TestWorld.place(processorPos, TestWorld.block("ore_processing_hub"));
        TestWorld.use(owner, processorPos);
        OreProcessingHubBlockEntity processor = (OreProcessingHubBlockEntity) TestWorld.world().m_7702_(processorPos);
        OreProcessingExportSettings legacy = new OreProcessingExportSettings();
        legacy.configure(LEGACY_ORE, Kind.MINED_ITEM, true, "100");
        CompoundTag save = processor.m_187480_();
        save.m_128365_("ae2ExportSettings", legacy.save());
        processor.m_142466_(save);

        TestWorld.use(owner, pos);
        press("gui.dysoncubeproject.cosmic_mining.ae2_export");
        OreProcessingExportSettings.Rule taken = hub.getAE2ExportSettings().rules(Kind.PROCESSED_ITEM).get(LEGACY_ORE);
        assertTrue(taken.enabled());
        assertEquals("100", taken.limitText());
        assertNull(processor.legacyExportSettings());
        String screen = drawn();
        assertFalse(screen.contains("gui.dysoncubeproject.cosmic_mining.ae2.legacy_target_conflicts"));
        // Though the hub mines no gas giant, both tiers are listed, since either can spend the legacy lightning.
        assertTrue(screen.contains("gui.dysoncubeproject.cosmic_mining.lightning.high_voltage_lightning"), screen);
        assertTrue(screen.contains("gui.dysoncubeproject.cosmic_mining.lightning.extreme_high_voltage_lightning"));
        Minecraft.m_91087_().m_91152_(null);

        assertEquals(BigNumber.valueOf(600L), hub.extractLightning(PlanetaryLightningResource.HIGH_VOLTAGE,
                BigNumber.valueOf(600L), false));
        assertEquals(BigNumber.valueOf(400L), hub.getStoredLightning(PlanetaryLightningResource.EXTREME_HIGH_VOLTAGE));
        long[] received = {0L};
        assertEquals(400L, hub.lightningInventory().export(
                PlanetaryLightning.Tier.EXTREME_HIGH_VOLTAGE, 1000L,
                (amount, simulate) -> {
                    if (!simulate) received[0] += amount;
                    return amount;
                }));
        assertEquals(400L, received[0]);
        assertEquals(BigNumber.valueOf(0L), hub.lightningInventory().legacyStored());
    }
}
