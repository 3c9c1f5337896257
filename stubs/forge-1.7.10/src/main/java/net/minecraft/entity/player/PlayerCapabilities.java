// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.entity.player;

public class PlayerCapabilities {
    /** isCreativeMode */
    public boolean field_75098_d;
}
