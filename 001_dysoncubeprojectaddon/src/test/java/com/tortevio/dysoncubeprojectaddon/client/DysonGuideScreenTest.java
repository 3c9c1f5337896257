/*
 * Tests the guide book and the number display it controls. Using the book opens the guide screen
 * only in a client world. The screen draws its title and first page, and button 100 toggles a
 * global setting between named units and scientific notation for DysonNumberDisplay. The second
 * test fixes how the display shortens numbers and leaves other text alone.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import org.junit.jupiter.api.Test;

/** The guide book opens the guide on the client; its unit button switches how big numbers read. */
class DysonGuideScreenTest {

    @Test
    void rightClickOpensTheGuideAndTheUnitButtonSwitchesNumbers() {
        EntityPlayerMP server = TestWorld.player("guide-server");
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_147108_a(null);
        // Builds a client-side world and player, so the second use below runs as the client would.
        World client = new World(null, 0, true);
        mc.field_71441_e = client;
        mc.field_71439_g = new EntityClientPlayerMP(client, "guide-reader", UUID.randomUUID());
        Item guide = GameRegistry.findItem(DysonAddon.ID, "dyson_guidebook");
        ItemStack book = new ItemStack(guide);

        // The server side of the click opens nothing; the client side shows the guide.
        assertSame(book, guide.func_77659_a(book, TestWorld.world(), server));
        assertNull(mc.field_71462_r);
        assertSame(book, guide.func_77659_a(book, client, mc.field_71439_g));
        DysonGuideScreen screen = assertInstanceOf(DysonGuideScreen.class, mc.field_71462_r);
        try {
            // Clears the record of drawn strings so only this render is checked.
            mc.field_71466_p.drawn.clear();
            screen.func_73863_a(0, 0, 0F);
            assertTrue(mc.field_71466_p.drawn.contains("guide.dysoncubeproject.title"));
            assertTrue(mc.field_71466_p.drawn.contains("guide.dysoncubeproject.page.0.body"));
            assertEquals("guide.dysoncubeproject.units.named", TestWorld.button(100).field_146126_j);

            assertEquals("1.5UDc FE", DysonNumberDisplay.energy("1.5E36 FE"));
            // The first click switches to scientific notation and relabels the button; the second
            // switches back before the screen closes.
            TestWorld.click(100);
            assertEquals("1.5E36 FE", DysonNumberDisplay.energy("1.5E36 FE"));
            assertEquals("guide.dysoncubeproject.units.scientific", TestWorld.button(100).field_146126_j);
            TestWorld.click(100);
        } finally {
            // Button 103 closes the screen. It sits in finally so a failed assertion does not
            // leave the guide open for later tests.
            TestWorld.click(103);
        }
        // The chosen unit style outlasts the closed screen.
        assertEquals("1.5UDc FE", DysonNumberDisplay.energy("1.5E36 FE"));
        assertNull(mc.field_71462_r);
    }

    @Test
    void numbersKeepSmallFormsNamesAndTextTheyCannotRead() {
        // 12345 drops to 12K, while 999 keeps its digits and unit.
        assertEquals("12K", DysonNumberDisplay.energy("12345"));
        assertEquals("999 FE", DysonNumberDisplay.energy("999 FE"));
        // Text ending in an ellipsis, or with no number, passes through unchanged.
        assertEquals("1.2345…", DysonNumberDisplay.energy("1.2345…"));
        assertEquals("lots FE", DysonNumberDisplay.energy("lots FE"));
        assertEquals("1NoNog", DysonNumberDisplay.energy("1E300"));
        // Past the largest named unit the value stays scientific, rounded to four decimals.
        assertEquals("1.2346E303", DysonNumberDisplay.energy("1.23456E303"));
    }
}
