// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Runs the data providers added to it, writing under one output folder. */
public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) {
        this.packOutput = new PackOutput(outputFolder);
    }

    public PackOutput getPackOutput() {
        return packOutput;
    }

    /** Forge: adds {@code provider} when {@code run} is true. */
    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) providers.add(provider);
        return provider;
    }

    /** Runs every provider and waits for their writes. */
    public void m_123917_() {
        List<CompletableFuture<?>> tasks = new ArrayList<>();
        for (DataProvider provider : providers) tasks.add(provider.m_213708_(CachedOutput.f_236016_));
        CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).join();
    }

    public void run() {
        m_123917_();
    }
}
