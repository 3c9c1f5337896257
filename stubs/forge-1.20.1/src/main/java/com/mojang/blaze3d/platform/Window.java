// Stand-in for blaze3d (Minecraft 1.20.1, SRG names): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** The game window: its size in pixels, the GUI scale, and which keys are held. */
public class Window {
    private int width;
    private int height;
    private double guiScale;
    private final Set<Integer> heldKeys = new HashSet<>();

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScale = autoScale();
    }

    /** The game's automatic GUI scale: the largest that leaves at least 320 by 240 GUI units. */
    private int autoScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    /** Resizes the window (as the user dragging it would); the GUI scale follows automatically. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScale = autoScale();
    }

    public double m_85449_() {
        return guiScale;
    }

    /** The window width in GUI units: pixels over the scale, rounded up. */
    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }

    /** Presses or releases a key (GLFW key code). */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }
}
