// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.settings;

/** The client options the mod reads. */
public class GameSettings {
    /** keyBindInventory: E */
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", 18, "key.categories.inventory");
    /** advancedItemTooltips */
    public boolean field_82882_x;
    /** guiScale: 0 = auto */
    public int field_74335_Z;
}
