// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common.data;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

/** Writes {@code assets/<modid>/lang/<locale>.json} from the entries {@link #addTranslations()} adds. */
public abstract class LanguageProvider implements DataProvider {
    private final Map<String, String> data = new TreeMap<>();
    private final PackOutput output;
    private final String modid;
    private final String locale;

    public LanguageProvider(PackOutput output, String modid, String locale) {
        this.output = output;
        this.modid = modid;
        this.locale = locale;
    }

    protected abstract void addTranslations();

    public void add(String key, String value) {
        if (data.put(key, value) != null) throw new IllegalStateException("Duplicate translation key " + key);
    }

    @Override
    public CompletableFuture<?> m_213708_(CachedOutput cache) {
        // Forge's own provider does not clear here, so running it twice throws on the first
        // duplicate key; this stub starts each run empty.
        data.clear();
        addTranslations();
        if (data.isEmpty()) return CompletableFuture.completedFuture(null);
        JsonObject json = new JsonObject();
        data.forEach(json::addProperty);
        return DataProvider.m_253162_(cache, json, output.m_245114_().resolve("assets").resolve(modid)
                .resolve("lang").resolve(locale + ".json"));
    }

    @Override
    public String m_6055_() {
        return "Languages: " + locale;
    }
}
