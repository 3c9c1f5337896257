// Stand-in for Titanium: only the members this mod calls.
package com.hrznstudio.titanium.util;

import com.hrznstudio.titanium.api.client.IAsset;

import net.minecraft.client.gui.Gui;

/** Draws GUI assets; draws nothing. */
public final class AssetUtil {
    private AssetUtil() {}

    public static void drawAsset(Gui gui, IAsset asset, int x, int y) {}
}
