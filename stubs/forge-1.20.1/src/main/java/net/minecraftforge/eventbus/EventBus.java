// Stand-in for Forge 1.20.1 (event bus): only the members this mod calls.
package net.minecraftforge.eventbus;

import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The one {@link IEventBus} implementation: the Forge bus and every mod bus are instances. */
public class EventBus implements IEventBus {
    private final Listeners listeners = new Listeners(event -> ((Event) event).isCanceled(),
            event -> event instanceof GenericEvent<?> generic ? generic.getGenericType() : null);

    @Override
    public void register(Object target) {
        listeners.register(target, SubscribeEvent.class,
                method -> method.getAnnotation(SubscribeEvent.class).priority().ordinal(),
                method -> method.getAnnotation(SubscribeEvent.class).receiveCanceled());
    }

    @Override
    public <T extends Event> void addListener(Listener<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Listener<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Listener<T> consumer) {
        Object[] type = Listeners.lambdaEventType(consumer);
        add(priority, receiveCanceled, (Class<?>) type[0], (java.lang.reflect.Type) type[1], consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        // Forge rejects a GenericEvent subclass here and points to addGenericListener; this stub
        // accepts it with no generic filter, so the listener gets that event for every generic
        // type.
        add(priority, receiveCanceled, eventType, null, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClass,
            Listener<T> consumer) {
        Object[] type = Listeners.lambdaEventType(consumer);
        add(EventPriority.NORMAL, false, (Class<?>) type[0], genericClass, consumer);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClass,
            EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(priority, receiveCanceled, eventType, genericClass, consumer);
    }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, java.lang.reflect.Type generic,
            Consumer<?> consumer) {
        listeners.add(new Listeners.Entry(priority.ordinal(), type, generic, receiveCanceled,
                (Consumer<Object>) consumer, null));
    }

    @Override
    public boolean post(Event event) {
        listeners.post(event);
        return event.isCanceled();
    }
}
