// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

public interface IChatComponent {
    /** getUnformattedText: the readable text, with the text of appended siblings. */
    String func_150260_c();
}
