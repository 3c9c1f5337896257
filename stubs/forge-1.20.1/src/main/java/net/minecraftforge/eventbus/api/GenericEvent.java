// Stand-in for Forge 1.20.1 (event bus): only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event about objects of one type (e.g. block entities); listeners can ask for that type only. */
public abstract class GenericEvent<T> extends Event {
    private final Class<T> type;

    protected GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
