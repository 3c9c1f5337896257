// Stand-in for Forge 1.20.1 (event bus): only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Base of every event posted on an {@link IEventBus}; an event class marked {@link Cancelable} can be canceled. */
public abstract class Event {
    private boolean canceled;

    /** True when this event's class (or a superclass) carries {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            if (type.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) {
            throw new UnsupportedOperationException(getClass().getName() + " is not cancelable");
        }
        canceled = cancel;
    }
}
