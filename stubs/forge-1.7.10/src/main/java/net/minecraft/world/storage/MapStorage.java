// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldSavedData;

/** Saved data by name, read from and written to {@code <dir>/<name>.dat} (dir null: kept in memory only). */
public class MapStorage {
    private final File dir;
    private final Map<String, WorldSavedData> loaded = new HashMap<>();

    public MapStorage(File dir) { this.dir = dir; }

    /** loadData: the loaded object, else one read from its file through a (String) constructor, else null */
    public WorldSavedData func_75742_a(Class<? extends WorldSavedData> type, String name) {
        WorldSavedData data = loaded.get(name);
        if (data != null) return data;
        File file = dir == null ? null : new File(dir, name + ".dat");
        if (file == null || !file.exists()) return null;
        try {
            java.lang.reflect.Constructor<? extends WorldSavedData> constructor = type.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            data = constructor.newInstance(name);
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                data.func_76184_a(CompressedStreamTools.func_74796_a(in).func_74775_l("data"));
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        }
        loaded.put(name, data);
        return data;
    }

    /** setData */
    public void func_75745_a(String name, WorldSavedData data) {
        if (data == null) throw new IllegalArgumentException("Can't set null data");
        loaded.put(name, data);
    }

    /** saveAllData: writes every dirty object and clears its flag */
    public void func_75744_a() {
        for (WorldSavedData data : loaded.values()) {
            if (!data.func_76188_b() || dir == null) continue;
            NBTTagCompound inner = new NBTTagCompound();
            data.func_76187_b(inner);
            NBTTagCompound root = new NBTTagCompound();
            root.func_74782_a("data", inner);
            dir.mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, data.field_76190_i + ".dat"))) {
                CompressedStreamTools.func_74799_a(root, out);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot save " + data.field_76190_i, e);
            }
            data.func_76186_a(false);
        }
    }
}
