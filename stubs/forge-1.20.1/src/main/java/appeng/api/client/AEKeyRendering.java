// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.client;

import java.util.List;

import appeng.api.stacks.AEKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Draws keys in screens: the icon is not drawn (the stand-in renders nothing); the tooltip is the key's name. */
public final class AEKeyRendering {
    private AEKeyRendering() {
    }

    public static void drawInGui(Minecraft minecraft, GuiGraphics graphics, int x, int y, AEKey what) {
    }

    public static List<Component> getTooltip(AEKey what) {
        return List.of(what.getDisplayName());
    }
}
