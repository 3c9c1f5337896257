// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Objects by "domain:name" and back. */
public class RegistryNamespaced {
    private final Map<String, Object> byName = new LinkedHashMap<>();
    private final Map<Object, String> names = new IdentityHashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();
    private final Map<Integer, Object> byId = new LinkedHashMap<>();

    /** addObject: a name without a domain gets "minecraft:". */
    public void func_148756_a(int id, String name, Object value) {
        String full = name.indexOf(':') < 0 ? "minecraft:" + name : name;
        byName.put(full, value);
        names.put(value, full);
        ids.put(value, id);
        byId.put(id, value);
    }

    /** getObject by name */
    public Object func_82594_a(String name) {
        return byName.get(name.indexOf(':') < 0 ? "minecraft:" + name : name);
    }

    /** getNameForObject; null when unregistered */
    public String func_148750_c(Object value) { return names.get(value); }

    /** getIDForObject; -1 when unregistered */
    public int func_148757_b(Object value) { return ids.getOrDefault(value, -1); }

    /** getObjectById */
    public Object func_148754_a(int id) { return byId.get(id); }

    /** containsKey */
    public boolean func_148741_d(String name) { return func_82594_a(name) != null; }

    /** the next free id */
    public int nextId() {
        int id = 1;
        while (byId.containsKey(id)) id++;
        return id;
    }
}
