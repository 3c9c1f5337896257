// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.nbt.NBTTagCompound;

/** Decorations other mods add to the ejector screen, drawn from the progress view tag. */
public final class ClientEjectorGuiHandler {
    public interface ProgressDecoration {
        void panel(FontRenderer font, NBTTagCompound view, int left, int top);

        void button(GuiButton button, boolean subscribed);

        List<String> details(NBTTagCompound view);
    }

    private static final List<ProgressDecoration> DECORATIONS = new ArrayList<>();

    private ClientEjectorGuiHandler() {
    }

    public static void registerProgressDecoration(ProgressDecoration decoration) {
        DECORATIONS.add(decoration);
    }

    public static List<ProgressDecoration> getProgressDecorations() {
        return Collections.unmodifiableList(DECORATIONS);
    }
}
