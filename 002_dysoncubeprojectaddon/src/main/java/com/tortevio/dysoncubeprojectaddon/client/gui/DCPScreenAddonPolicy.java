/*
 * Wraps a list of Titanium screen-addon factories so that three addon classes, matched by their
 * fully qualified class names, are replaced by an addon that draws nothing. Every other addon
 * passes through unchanged. The match is made inside each wrapped factory, so it runs on every
 * create() call rather than once when the list is built.
 */
package com.tortevio.dysoncubeprojectaddon.client.gui;

import com.hrznstudio.titanium.api.IFactory;
import com.hrznstudio.titanium.api.client.IScreenAddon;
import com.hrznstudio.titanium.client.screen.asset.IAssetProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class DCPScreenAddonPolicy {
    private DCPScreenAddonPolicy() {
    }

    public static List<IFactory<? extends IScreenAddon>> replaceOriginalAddons(
            List<IFactory<? extends IScreenAddon>> originalFactories
    ) {
        List<IFactory<? extends IScreenAddon>> suppressed =
                new ArrayList<>(originalFactories.size() + 3);
        for (IFactory<? extends IScreenAddon> originalFactory : originalFactories) {
            // The original factory is captured here and only invoked when the wrapper is created.
            // The returned list keeps the input order and size.
            suppressed.add(() -> suppressOriginal(originalFactory.create()));
        }
        return suppressed;
    }

    /**
     * A null addon also becomes a no-op, so callers of a wrapped factory never receive null.
     */
    private static IScreenAddon suppressOriginal(IScreenAddon addon) {
        if (addon == null) {
            return new NoopAddon();
        }
        String className = addon.getClass().getName();
        return className.equals("com.buuz135.dysoncubeproject.client.gui.DysonProgressGuiAddon")
                || className.equals("com.buuz135.dysoncubeproject.client.gui.SubscribeDysonGuiAddon")
                || className.equals("com.buuz135.dysoncubeproject.client.gui.UnsubscribeDysonGuiAddon")
                ? new NoopAddon()
                : addon;
    }

    /**
     * Draws nothing in either layer and only stores the focus flag it is given, so it meets the
     * addon interface without any visible effect.
     */
    private static final class NoopAddon implements IScreenAddon {
        private boolean focused;

        @Override
        public void drawBackgroundLayer(
                GuiGraphics graphics,
                Screen screen,
                IAssetProvider provider,
                int x,
                int y,
                int mouseX,
                int mouseY,
                float partialTicks
        ) {
        }

        @Override
        public void drawForegroundLayer(
                GuiGraphics graphics,
                Screen screen,
                IAssetProvider provider,
                int x,
                int y,
                int mouseX,
                int mouseY,
                float partialTicks
        ) {
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }
    }
}
