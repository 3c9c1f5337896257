/*
 * Each test calls a method of another mod's class that the mod's mixins change, once with the
 * condition that triggers the change and once without it. The conditions are a reservation scope
 * for a Dyson cell's availability check, an open LoadingOverlay for client ticks, a Railways
 * phantom sprite for a texture upload, and a DysonGuideScreen for WatUt's blur and capture.
 * Counters such as ticks() and captures() are read before and after, so the tests compare deltas
 * instead of absolute values. Overlays and screens set on the Minecraft instance are cleared in
 * finally blocks, so later tests start with none shown.
 */
package com.tortevio.dysoncubeprojectaddon.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import com.appliedenhancements.runtime.ManualCraftingInventoryLock;
import com.appliedenhancements.storage.InfiniteStorageSupport;
import com.breakinblocks.auroral.client.footprint.SnowFootprintManager;
import com.corosus.watut.client.screen.RenderHelper;
import com.corosus.watut.client.screen.ScreenParticleRenderer;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.railwayteam.railways.content.custom_tracks.phantom.PhantomSpriteManager;
import com.tortevio.dysoncubeprojectaddon.StartedMod;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.DysonGuideScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The mod's mixins into the other mods the host stands in for (Applied Enhancements, Auroral, Railways, WatUt). */
class PseudoMixinsTest {
    private static final AEItemKey COBBLESTONE = AEItemKey.of(Items.f_42594_);

    @Test
    void aDysonCellReadsTheAppliedEnhancementsReservationScopes() {
        // The mod is started before its cell item is read from AE2Integration.
        StartedMod.get();
        IActionSource source = IActionSource.empty();
        StorageCell cell = StorageCells.getCellInventory(new ItemStack(AE2Integration.DYSON_EXACT_STORAGE_CELL.get()), null);
        // Two inserts of Long.MAX_VALUE each ask for more than one long can count, so the reads
        // below return capped figures.
        cell.insert(COBBLESTONE, Long.MAX_VALUE, Actionable.MODULATE, source);
        cell.insert(COBBLESTONE, Long.MAX_VALUE, Actionable.MODULATE, source);

        // Outside a scope AE2 sees as much as a long holds; an availability check sees at most 2^61 - 1.
        assertEquals(Long.MAX_VALUE, cell.extract(COBBLESTONE, Long.MAX_VALUE, Actionable.SIMULATE, source));
        assertEquals(2_305_843_009_213_693_951L, InfiniteStorageSupport.physicalAvailable(cell, COBBLESTONE, source));

        // A reservation submitted from within the check runs in its own scope, uncapped.
        MEStorage reserving = new MEStorage() {
            @Override
            public long extract(AEKey what, long amount, Actionable mode, IActionSource by) {
                // Each extract is run inside a Reservation's submit, so a check that reaches the
                // cell through this storage does so in that scope; submit's result is cast back to
                // Long.
                return (Long) new ManualCraftingInventoryLock.Reservation().submit(() -> cell.extract(what, amount, mode, by));
            }

            @Override
            public Component getDescription() {
                // An empty description; the test uses only extract.
                return Component.m_237119_();
            }
        };
        // Inside the reservation scope the 2^61 − 1 cap doesn't apply, so the full Long.MAX_VALUE
        // is reported.
        assertEquals(Long.MAX_VALUE, InfiniteStorageSupport.physicalAvailable(reserving, COBBLESTONE, source));
    }

    @Test
    void footprintsAndPhantomSpritesSkipTheirTicksWhileALoadingOverlayShows() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both counters are read first, so the assertions compare changes.
        long footprints = SnowFootprintManager.ticks();
        long phantoms = PhantomSpriteManager.ticks();
        // A LoadingOverlay is set on the client while both tick hooks run.
        minecraft.m_91150_(new LoadingOverlay());
        try {
            SnowFootprintManager.onClientTick();
            PhantomSpriteManager.renderTick();
            assertEquals(footprints, SnowFootprintManager.ticks());
            assertEquals(phantoms, PhantomSpriteManager.ticks());
        } finally {
            // The overlay is cleared even on failure, so later client code does not run under it.
            minecraft.m_91150_(null);
        }
        SnowFootprintManager.onClientTick();
        PhantomSpriteManager.renderTick();
        // With no overlay each hook advances its counter by exactly one.
        assertEquals(footprints + 1, SnowFootprintManager.ticks());
        assertEquals(phantoms + 1, PhantomSpriteManager.ticks());
    }

    private static NativeImage[] images(int count) {
        NativeImage[] images = new NativeImage[count];
        // Image i is 16 >> i pixels square, so a count of 4 gives a mip chain of 16, 8, 4 and 2.
        for (int i = 0; i < count; i++) images[i] = new NativeImage(16 >> i, 16 >> i, false);
        return images;
    }

    @Test
    void aPhantomTrackSpriteUploadWithTooFewImagesIsCancelled() throws Exception {
        // The texture ticker's upload of a sprite with four mip levels.
        Method upload = SpriteContents.class.getDeclaredMethod("upload", int.class, int.class, int.class, int.class,
                NativeImage[].class);
        // The upload method is private, so it is opened for reflection.
        upload.setAccessible(true);
        SpriteContents phantom = new SpriteContents(new ResourceLocation("railways", "block/track/phantom/andesite"), images(4));
        SpriteContents stone = new SpriteContents(new ResourceLocation("minecraft", "block/stone"), images(4));

        // Three images for a four-level phantom sprite return without error, and four work as
        // usual.
        upload.invoke(phantom, 0, 0, 0, 0, images(3));
        upload.invoke(phantom, 0, 0, 0, 0, images(4));
        // The same short array on a vanilla sprite throws; reflection wraps it, so the cause is
        // checked for ArrayIndexOutOfBoundsException.
        InvocationTargetException failed = assertThrows(InvocationTargetException.class,
                () -> upload.invoke(stone, 0, 0, 0, 0, images(3)));
        assertInstanceOf(ArrayIndexOutOfBoundsException.class, failed.getCause());
    }

    @Test
    void watutNeitherBlursNorCapturesAddonScreens() {
        StartedMod.get();
        Minecraft minecraft = Minecraft.m_91087_();
        ScreenParticleRenderer renderer = new ScreenParticleRenderer();
        GuiGraphics graphics = new GuiGraphics(minecraft, null);
        // The Uniform receives the blur radius the renderer writes, and value() reads it back.
        Uniform radius = new Uniform();
        // Baseline for the capture count, checked as a delta below.
        long captures = RenderHelper.captures();

        // With the addon's guide screen open, both blur passes write 0, whether asked for 8 or
        // preset to 3.
        minecraft.m_91152_(new DysonGuideScreen());
        try {
            renderer.innerBlitCustomShaderHorizontal(radius, 8.0F);
            assertEquals(0.0F, radius.value());
            radius.set(3.0F);
            renderer.innerBlitCustomShaderVertical(radius, 8.0F);
            assertEquals(0.0F, radius.value());
            assertFalse(RenderHelper.useDynamicGUISystem());
            RenderHelper.renderWithTooltipEnd(graphics, 0, 0, 0.0F);
            // The tooltip end hook records no capture on the addon screen.
            assertEquals(captures, RenderHelper.captures());
        } finally {
            // The screen is cleared in finally, so the checks below run with no addon screen.
            minecraft.m_91152_(null);
        }

        // Other screens keep WatUt's blur and capture.
        renderer.innerBlitCustomShaderVertical(radius, 8.0F);
        // With no addon screen the requested 8.0 passes through.
        assertEquals(8.0F, radius.value());
        assertTrue(RenderHelper.useDynamicGUISystem());
        RenderHelper.renderWithTooltipEnd(graphics, 0, 0, 0.0F);
        assertEquals(captures + 1, RenderHelper.captures());
    }
}
