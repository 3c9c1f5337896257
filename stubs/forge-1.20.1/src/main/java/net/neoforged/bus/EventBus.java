// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.bus;

import java.util.function.Consumer;

import net.minecraftforge.eventbus.Listeners;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

/** A NeoForge bus, dispatching like the Forge one. */
public class EventBus implements IEventBus {
    private final Listeners listeners = new Listeners(event -> false, event -> null);

    @Override
    public <T extends Event> void addListener(Listener<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Listener<T> consumer) {
        Object[] type = Listeners.lambdaEventType(consumer);
        listeners.add(new Listeners.Entry(priority.ordinal(), (Class<?>) type[0], null, true,
                (Consumer<Object>) (Consumer<?>) consumer, null));
    }

    @Override
    public <T extends Event> T post(T event) {
        listeners.post(event);
        return event;
    }
}
