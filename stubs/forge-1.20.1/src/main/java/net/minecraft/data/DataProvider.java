// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.data;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Generates data files in a data run. */
public interface DataProvider {
    CompletableFuture<?> m_213708_(CachedOutput output);

    String m_6055_();

    /** Writes {@code json} pretty-printed to {@code path}. */
    static CompletableFuture<?> m_253162_(CachedOutput output, JsonElement json, Path path) {
        return CompletableFuture.runAsync(() -> {
            try {
                String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json);
                output.m_213871_(path, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to save file to " + path, e);
            }
        });
    }
}
