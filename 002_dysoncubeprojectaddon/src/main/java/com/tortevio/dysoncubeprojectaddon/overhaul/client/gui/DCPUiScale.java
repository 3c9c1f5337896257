/*
 * Scaling helpers that turn requested scales and font sizes into values that land on whole
 * physical pixels once multiplied by the GUI scale read from the window. Non-finite or
 * non-positive input gets a fallback instead of an error, and the fallbacks differ by method: 1,
 * the input itself, 0 or 9.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import net.minecraft.client.Minecraft;

/**
 * Pixel-aligned UI scaling helpers.
 */
final class DCPUiScale {
    private DCPUiScale() {
    }

    static float responsiveScale(final float requestedScale) {
        // Invalid scales fall back to 1.
        return Float.isFinite(requestedScale) && requestedScale > 0.0F ? requestedScale : 1.0F;
    }

    /**
     * Scales of 1 or more pass through unchanged. Smaller ones go through pixelAlignedTextScale,
     * which returns 0 when they come to less than one physical pixel.
     */
    static float responsiveTextScale(final float requestedScale) {
        if (!Float.isFinite(requestedScale) || requestedScale <= 0.0F) {
            return 0.0F;
        }
        return requestedScale >= 1.0F ? requestedScale : pixelAlignedTextScale(requestedScale);
    }

    /**
     * The result is capped at 1, so content is never enlarged: a 300x200 viewport with 560x280
     * content and margin 12 gives min(288/560, 188/280) ≈ 0.514.
     */
    static float fitScale(
            final int viewportWidth,
            final int viewportHeight,
            final int contentWidth,
            final int contentHeight,
            final int margin) {
        if (contentWidth <= 0 || contentHeight <= 0 || margin < 0) {
            return 1.0F;
        }

        final int availableWidth = Math.max(1, viewportWidth - margin);
        final int availableHeight = Math.max(1, viewportHeight - margin);
        return Math.min(1.0F, Math.min(
                availableWidth / (float) contentWidth,
                availableHeight / (float) contentHeight));
    }

    /**
     * The window width is used when positive; otherwise the fallback is used, clamped to at least
     * 1.
     */
    static int guiScaledWidth(final int fallback) {
        final int width = Minecraft.m_91087_().m_91268_().m_85445_();
        return width > 0 ? width : Math.max(1, fallback);
    }

    static int guiScaledHeight(final int fallback) {
        final int height = Minecraft.m_91087_().m_91268_().m_85446_();
        return height > 0 ? height : Math.max(1, fallback);
    }

    /**
     * Floors to whole physical units: with guiScale 3, a request of 0.5 becomes floor(1.5001) = 1,
     * then 1/3 ≈ 0.333. A request under one unit, such as 0.3 giving 0.9, comes back unchanged.
     * The 0.0001 stops a product like 1.99999 from flooring to 1.
     */
    static float pixelAlignedScale(final float requestedScale) {
        if (!Float.isFinite(requestedScale) || requestedScale <= 0.0F) {
            return 1.0F;
        }

        final double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
        if (!Double.isFinite(guiScale) || guiScale <= 0.0D) {
            return requestedScale;
        }

        final double physicalScale = Math.floor(requestedScale * guiScale + 0.0001D);
        if (physicalScale < 1.0D) {
            return requestedScale;
        }

        return (float) (physicalScale / guiScale);
    }

    /**
     * Unlike pixelAlignedScale, this caps the result at 1 and returns 0 when the request comes to
     * less than one physical pixel.
     */
    static float pixelAlignedTextScale(final float requestedScale) {
        if (!Float.isFinite(requestedScale) || requestedScale <= 0.0F) {
            return 0.0F;
        }
        if (requestedScale >= 1.0F) {
            return 1.0F;
        }

        final double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
        if (!Double.isFinite(guiScale) || guiScale <= 0.0D) {
            return 0.0F;
        }
        final int physicalScale = (int) Math.floor(requestedScale * guiScale + 0.0001D);
        return physicalScale > 0 ? (float) (physicalScale / guiScale) : 0.0F;
    }

    /**
     * Rounds the font size so that a 9-pixel line spans a whole number of
     * physical pixels, and returns that size in GUI units.
     */
    static float pixelAlignedFontSize(final float requestedFontSize) {
        if (!Float.isFinite(requestedFontSize) || requestedFontSize <= 0.0F) {
            return 9.0F;
        }

        final double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
        if (!Double.isFinite(guiScale) || guiScale <= 0.0D) {
            return requestedFontSize;
        }
        // It rounds rather than floors, with a minimum of 1: size 7 at guiScale 3 gives 2.33, then
        // 2, then 6; at guiScale 2 it gives 1.56, then 2, then 9.
        final double requestedScale = requestedFontSize / 9.0D;
        final int physicalScale = Math.max(1, (int) Math.round(requestedScale * guiScale));
        return (float) (physicalScale * 9.0D / guiScale);
    }
}
