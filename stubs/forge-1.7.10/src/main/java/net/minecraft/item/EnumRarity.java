// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.item;

import net.minecraft.util.EnumChatFormatting;

public enum EnumRarity {
    common(EnumChatFormatting.WHITE), uncommon(EnumChatFormatting.YELLOW), rare(EnumChatFormatting.AQUA),
    epic(EnumChatFormatting.LIGHT_PURPLE);

    /** rarityColor */
    public final EnumChatFormatting field_77937_e;

    EnumRarity(EnumChatFormatting color) { field_77937_e = color; }
}
