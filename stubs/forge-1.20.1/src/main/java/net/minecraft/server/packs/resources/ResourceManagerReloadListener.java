// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/** A reload listener that reloads in one step, on the calling thread. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager resources);

    @Override
    default CompletableFuture<Void> reload(ResourceManager resources) {
        m_6213_(resources);
        return CompletableFuture.completedFuture(null);
    }
}
