// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

/** Keeps the key and arguments; the text is the translation when one is known, else the key followed by the arguments. */
public class ChatComponentTranslation implements IChatComponent {
    private final String key;
    private final Object[] args;

    public ChatComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String func_150268_i() { return key; }
    /** getFormatArgs */
    public Object[] func_150271_j() { return args; }

    @Override public String func_150260_c() {
        List<String> shown = new ArrayList<>();
        for (Object arg : args) shown.add(arg instanceof IChatComponent c ? c.func_150260_c() : String.valueOf(arg));
        if (StatCollector.func_94522_b(key)) return StatCollector.func_74837_a(key, shown.toArray());
        return shown.isEmpty() ? key : key + " " + String.join(" ", shown);
    }

    @Override public String toString() { return func_150260_c(); }
}
