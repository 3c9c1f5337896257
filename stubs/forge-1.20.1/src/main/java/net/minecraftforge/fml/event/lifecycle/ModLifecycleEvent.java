// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;

/** A loading stage posted on each mod's bus; work handed to {@link #enqueueWork} runs at once, in order. */
public abstract class ModLifecycleEvent extends Event {
    private final ModContainer container;

    protected ModLifecycleEvent(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
