// Stand-in for Titanium (Minecraft 1.20.1): only the members this mod calls.
package com.hrznstudio.titanium.api.client;

import com.hrznstudio.titanium.client.screen.asset.IAssetProvider;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** A piece a Titanium screen draws behind and in front of its contents. */
public interface IScreenAddon {
    void drawBackgroundLayer(GuiGraphics graphics, Screen screen, IAssetProvider provider, int guiX, int guiY,
            int mouseX, int mouseY, float partialTicks);

    void drawForegroundLayer(GuiGraphics graphics, Screen screen, IAssetProvider provider, int guiX, int guiY,
            int mouseX, int mouseY, float partialTicks);

    boolean isFocused();

    void setFocused(boolean focused);
}
