// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.resources;

import net.minecraft.util.StatCollector;

/** Client translations; they share StatCollector's table. */
public class I18n {
    /** format */
    public static String func_135052_a(String key, Object... args) { return StatCollector.func_74837_a(key, args); }
}
