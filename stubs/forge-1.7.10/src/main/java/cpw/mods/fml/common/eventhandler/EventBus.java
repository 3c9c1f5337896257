// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Calls the @SubscribeEvent methods (one parameter, an Event type) of registered objects for each posted event
 * whose class is that parameter type or a subclass, by priority then registration order. A canceled event
 * reaches only handlers with receiveCanceled.
 */
public class EventBus {
    private record Handler(Object owner, Method method, Class<?> type, SubscribeEvent info, long order) {}

    private final List<Handler> handlers = new ArrayList<>();
    private long order;

    public void register(Object target) {
        if (handlers.stream().anyMatch(h -> h.owner == target)) return;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent info = method.getAnnotation(SubscribeEvent.class);
                if (info == null) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but no single Event parameter");
                }
                method.setAccessible(true);
                handlers.add(new Handler(target, method, params[0], info, order++));
            }
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.info.priority()).thenComparingLong(Handler::order));
    }

    /** post: true when the event ended canceled */
    public boolean post(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.type.isInstance(event)) continue;
            if (event.isCanceled() && !handler.info.receiveCanceled()) continue;
            try {
                handler.method.invoke(handler.owner, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }
}
