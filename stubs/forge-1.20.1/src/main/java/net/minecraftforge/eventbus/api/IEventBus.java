// Stand-in for Forge 1.20.1 (event bus): only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * Calls the listeners of each posted event. {@code addListener} takes the event type from the lambda or method
 * reference it is given (see {@link Listener}); a plain {@code Consumer} needs the overload with an explicit class.
 */
public interface IEventBus {
    /**
     * The form lambdas and method references take when passed to {@code addListener}: being serializable lets the
     * bus read the event type they were declared for.
     */
    @FunctionalInterface
    interface Listener<T> extends Consumer<T>, Serializable {
    }

    /** A class registers its static {@link SubscribeEvent} methods, an object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Listener<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Listener<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Listener<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer);

    /** Listens to a {@link GenericEvent} only when it is about {@code genericClass} (exactly). */
    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClass, Listener<T> consumer);

    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClass, EventPriority priority,
            boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Calls every matching listener in priority order; returns true when the event ended canceled. */
    boolean post(Event event);
}
