// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/** Reloads its data from the resources when packs are (re)loaded. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager resources);
}
