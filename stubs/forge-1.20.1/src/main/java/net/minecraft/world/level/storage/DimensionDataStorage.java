// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The saved data of a level, by name. A name is looked up in memory first, then in
 * {@code <folder>/<name>.dat} (read with the given loader); {@link #m_78151_()} writes the dirty ones back.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) {
        this.folder = folder;
    }

    private File file(String name) {
        return new File(folder, name + ".dat");
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T existing = m_164858_(loader, name);
        if (existing != null) return existing;
        T created = factory.get();
        m_164855_(name, created);
        return created;
    }

    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        return m_164861_(loader, factory, name);
    }

    /** The data called {@code name}, from memory or its file; null when neither has it. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData cached = cache.get(name);
        if (cached != null || cache.containsKey(name)) return (T) cached;
        T loaded = null;
        File file = file(name);
        if (file.exists()) {
            try {
                loaded = loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException("Error loading saved data: " + name, e);
            }
            cache.put(name, loaded);
        }
        return loaded;
    }

    public <T extends SavedData> T get(Function<CompoundTag, T> loader, String name) {
        return m_164858_(loader, name);
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    public void set(String name, SavedData data) {
        m_164855_(name, data);
    }

    /** Writes every dirty data to its file. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data != null) {
                folder.mkdirs();
                data.m_77757_(file(name));
            }
        });
    }

    public void save() {
        m_78151_();
    }
}
