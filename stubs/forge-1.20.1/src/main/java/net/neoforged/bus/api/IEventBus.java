// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.bus.api;

import java.io.Serializable;
import java.util.function.Consumer;

/** Calls listeners of posted events; the event type is read from the lambda or method reference given. */
public interface IEventBus {
    @FunctionalInterface
    interface Listener<T> extends Consumer<T>, Serializable {
    }

    <T extends Event> void addListener(Listener<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Listener<T> consumer);

    <T extends Event> T post(T event);
}
