// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.settings;

/** A named key with its key code. */
public class KeyBinding {
    private final String description;
    private final int keyCode;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
    }

    /** getKeyCode */
    public int func_151463_i() { return keyCode; }

    @Override public String toString() { return description; }
}
