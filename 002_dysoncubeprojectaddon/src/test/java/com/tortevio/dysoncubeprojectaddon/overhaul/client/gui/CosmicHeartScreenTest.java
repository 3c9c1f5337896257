package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** A Cosmic Heart won by wraps, fed by the ejector's launches, completed and settled from the hub. */
class CosmicHeartScreenTest {

    /**
     * Runs the check with the overworld's progress read from the save given (the shared one is put back after),
     * beside an ejector and a Dyson hub owned by a player standing at them, playing on the client.
     */
    static void withSave(CompoundTag save, String name, int x, BiConsumer<ServerPlayer, IItemHandler> check) {
        DimensionDataStorage storage = TestWorld.world().m_8895_();
        DysonSphereProgressSavedData shared = DysonSphereProgressSavedData.get(TestWorld.world());
        storage.m_164855_(DysonSphereProgressSavedData.NAME, DysonSphereProgressSavedData.load(save));
        try {
            ServerPlayer owner = TestWorld.player(name);
            BlockPos ejector = new BlockPos(x, 64, 13100);
            owner.m_6034_(x + 0.5, 65, 13100.5);
            TestWorld.playAs(owner);
            TestWorld.place(ejector, DCPContent.Blocks.EM_RAILEJECTOR_CONTROLLER);
            TestWorld.use(owner, ejector);
            TestWorld.place(ejector.m_7494_().m_7494_(), TestWorld.block("dyson_hub"));
            check.accept(owner, TestWorld.world().m_7702_(ejector)
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null));
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            storage.m_164855_(DysonSphereProgressSavedData.NAME, shared);
        }
    }

    /** A save with this many wraps and this Cosmic Heart. */
    static CompoundTag save(String wrapped, CompoundTag heart) {
        CompoundTag save = new DysonSphereProgressSavedData().m_7176_(new CompoundTag());
        save.m_128359_("totalWrapped", wrapped);
        save.m_128365_("cosmicHeart", heart);
        return save;
    }

    /** Opens the hub above the ejector on the client and shows its Cosmic Heart section. */
    static void openHeartSection(ServerPlayer owner) {
        BlockPos hub = owner.m_20183_().m_7495_().m_7494_().m_7494_();
        TestWorld.use(owner, hub);
        DysonHubScreenTest.click("gui.dysoncubeproject.nav.cosmic_heart");
    }

    /**
     * Draws the open screen in the default window (854x480 at GUI scale 2) and returns where a fill or the start of a
     * text lies outside it.
     */
    private static List<String> drawnOutsideWindow() {
        List<String> outside = new ArrayList<>();
        assertEquals(List.of(427, 240), List.of(TestWorld.screen().f_96543_, TestWorld.screen().f_96544_));
        TestWorld.screen().m_88315_(new GuiGraphics(Minecraft.m_91087_(), null) {
            private void check(String what, int x, int y, int maxX, int maxY) {
                if (x < 0 || y < 0 || maxX > 427 || maxY > 240) outside.add(what + " at " + x + "," + y);
            }

            @Override
            public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
                check("fill", minX, minY, maxX, maxY);
            }

            @Override
            public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
                check(text, x, y, x + 1, y + font.f_92710_);
                return super.m_280056_(font, text, x, y, color, shadow);
            }

            @Override
            public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                check("text", x, y, x + 1, y + font.f_92710_);
                return super.m_280649_(font, text, x, y, color, shadow);
            }
        }, 0, 0, 0.0F);
        return outside;
    }

    private static String lastMessage(ServerPlayer player) {
        List<Component> said = player.receivedMessages();
        return said.get(said.size() - 1).getString();
    }

    private static DysonSphereProgressSavedData progress() {
        return DysonSphereProgressSavedData.get(TestWorld.world());
    }

    @Test
    void wrapsPastTheUnlockWinAHeartThatTheLaunchesFeed() {
        CompoundTag heart = new CompoundTag();
        CompoundTag rules = new CompoundTag();
        // Eight self-probability rewards make every wrap from 5,000,000,000 on win a heart.
        rules.m_128359_("SELF_PROBABILITY_X10", "8");
        heart.m_128365_("rules", rules);
        withSave(save("4999999999", heart), "heart_won", 13200, (owner, slots) -> {
            // Exactly the sun's 125 beams, so no beam is left over for the randomly rolled star after it.
            slots.insertItem(0, new ItemStack(DCPContent.Items.BEAM_PACKAGE.get(), 3), false);
            slots.insertItem(1, new ItemStack(DCPContent.Items.SOLAR_SAIL_PACKAGE.get(), 14), false);
            slots.insertItem(2, new ItemStack(DCPContent.Items.BEAM.get(), 17), false);
            TestWorld.tick(9);
            assertEquals(5_000_000_000L, progress().getTotalWrapped());
            assertTrue(progress().getCosmicHeart().isActive());
            assertEquals("1", progress().getCosmicHeart().getBatchCountDisplay());

            slots.insertItem(2, new ItemStack(DCPContent.Items.BEAM.get(), 64), false);
            TestWorld.tick(16);
            String beams = progress().getCosmicHeart().getBeamProgressDisplay();
            assertFalse(beams.startsWith("0 "), beams);
            // The hub's heart section offers the feed view, which shows the delivered beams.
            openHeartSection(owner);
            DysonHubScreenTest.click("gui.dysoncubeproject.cosmic_heart.feed_btn");
            assertInstanceOf(CosmicHeartFeedTab.class, TestWorld.screen());
            assertEquals(List.of(), drawnOutsideWindow());
            assertTrue(String.join("", TestWorld.draw()).contains("gui.dysoncubeproject.cosmic_heart.beams["
                    + beams.substring(0, beams.indexOf(' '))), TestWorld.draw().toString());
        });
    }

    @Test
    void aCompletedHeartIsSettledFromItsRewardScreenAndAStalePlanIsRefused() {
        CompoundTag heart = new CompoundTag();
        heart.m_128359_("batch", "2");
        heart.m_128359_("requiredBeams", "100");
        heart.m_128359_("requiredSails", "800");
        withSave(save("0", heart), "heart_done", 13300, (owner, slots) -> {
            ServerPlayer other = TestWorld.player("heart_other");
            slots.insertItem(0, new ItemStack(DCPContent.Items.BEAM_PACKAGE.get(), 3), false);
            slots.insertItem(1, new ItemStack(DCPContent.Items.SOLAR_SAIL_PACKAGE.get(), 12), false);
            TestWorld.tick(4);
            // Completing the batch wraps as many stars as it holds hearts.
            assertTrue(progress().getCosmicHeart().isComplete());
            assertEquals(2, progress().getTotalWrapped());
            DysonCubeProject.beginCosmicHeartSelection(other);

            openHeartSection(owner);
            DysonHubScreenTest.click("gui.dysoncubeproject.cosmic_heart.settle_btn");
            assertInstanceOf(CosmicHeartRewardScreen.class, TestWorld.screen());
            assertTrue(TestWorld.draw().contains("gui.dysoncubeproject.cosmic_heart.reward.required[2]"));
            // Two rows asking for the whole batch do not read as a plan: refused, the heart stays complete.
            ((EditBox) TestWorld.widgets("gui.dysoncubeproject.cosmic_heart.reward.rule.0").get(0)).m_94144_("*");
            ((EditBox) TestWorld.widgets("gui.dysoncubeproject.cosmic_heart.reward.rule.2").get(0)).m_94144_("*");
            TestWorld.press("gui.dysoncubeproject.cosmic_heart.reward.submit");
            assertEquals("message.dysoncubeproject.cosmic_heart.reward_invalid", lastMessage(owner));
            assertTrue(progress().getCosmicHeart().isComplete());

            openHeartSection(owner);
            DysonHubScreenTest.click("gui.dysoncubeproject.cosmic_heart.settle_btn");
            ((EditBox) TestWorld.widgets("gui.dysoncubeproject.cosmic_heart.reward.rule.1").get(0)).m_94144_("2");
            TestWorld.press("gui.dysoncubeproject.cosmic_heart.reward.submit");
            assertEquals("message.dysoncubeproject.cosmic_heart.reward_batch_saved[2]", lastMessage(owner));
            assertFalse(progress().getCosmicHeart().isComplete());
            assertEquals("0;2;0;0;0;0;0", progress().getCosmicHeart().getAppliedRewardCounts());
            assertEquals(2_000_002L, progress().getTotalWrapped());

            // The other player's choice was opened for the batch just settled.
            DysonCubeProject.settleCosmicHeartSelection(other, "*;0;0;0;0;0;0");
            assertEquals("message.dysoncubeproject.cosmic_heart.reward_stale", lastMessage(other));
            assertEquals("0;2;0;0;0;0;0", progress().getCosmicHeart().getAppliedRewardCounts());
        });
    }
}
