// Stand-in for Forge 1.20.1 (event bus): the dispatch shared by the Forge and NeoForge bus stand-ins.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Listeners of one bus, kept in priority order (then registration order). An event reaches a listener when it is an
 * instance of the listener's type, its generic type matches the listener's filter (if any), and it is not canceled
 * (unless the listener receives canceled events).
 */
public final class Listeners {
    /** One registered handler; {@code owner} is what {@code register} was called with, or null. */
    public record Entry(int priority, Class<?> type, Type generic, boolean receiveCanceled, Consumer<Object> handler,
            Object owner) {
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final Predicate<Object> canceled;
    private final Function<Object, Type> genericOf;

    /** {@code canceled} reads an event's canceled flag; {@code genericOf} its generic type (null when not generic). */
    public Listeners(Predicate<Object> canceled, Function<Object, Type> genericOf) {
        this.canceled = canceled;
        this.genericOf = genericOf;
    }

    public synchronized void add(Entry entry) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.add(entry);
        sorted.sort(Comparator.comparingInt(Entry::priority)); // stable: equal priorities keep their order
        entries.clear();
        entries.addAll(sorted);
    }

    public void post(Object event) {
        for (Entry entry : entries) {
            if (!entry.type().isInstance(event)) continue;
            if (entry.generic() != null && !entry.generic().equals(genericOf.apply(event))) continue;
            if (!entry.receiveCanceled() && canceled.test(event)) continue;
            entry.handler().accept(event);
        }
    }

    /** Adds each {@code annotation}-marked one-parameter method: static ones of a Class target, else instance ones. */
    public void register(Object target, Class<? extends java.lang.annotation.Annotation> annotation,
            Function<Method, Integer> priority, Predicate<Method> receiveCanceled) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation) && Modifier.isStatic(method.getModifiers()) == statics) {
                    methods.add(method);
                }
            }
            if (statics) break;
        }
        for (Method method : methods) {
            if (method.getParameterCount() != 1) {
                throw new IllegalArgumentException("Event handler " + method + " must take exactly one event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Entry(priority.apply(method), method.getParameterTypes()[0],
                    genericArgument(method.getGenericParameterTypes()[0]), receiveCanceled.test(method),
                    event -> invoke(method, receiver, event), target));
        }
    }

    private static void invoke(Method method, Object receiver, Object event) {
        try {
            method.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new RuntimeException(cause);
        }
    }

    /** The type argument of a parameter like {@code AttachCapabilitiesEvent<BlockEntity>}, or null. */
    public static Type genericArgument(Type parameter) {
        if (parameter instanceof ParameterizedType parameterized) {
            Type argument = parameterized.getActualTypeArguments()[0];
            if (argument instanceof Class<?>) return argument;
            if (argument instanceof ParameterizedType inner) return inner.getRawType();
        }
        return null;
    }

    /**
     * The event class a serializable lambda or method reference was declared for, and, for a method reference, its
     * parameter's generic argument: {@code {Class, Type-or-null}}.
     */
    public static Object[] lambdaEventType(Object lambda) {
        try {
            Method writeReplace = lambda.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda serialized = (SerializedLambda) writeReplace.invoke(lambda);
            ClassLoader loader = lambda.getClass().getClassLoader();
            String descriptor = serialized.getInstantiatedMethodType();
            String name = descriptor.substring(descriptor.indexOf('(') + 2, descriptor.indexOf(';')).replace('/', '.');
            Class<?> eventType = Class.forName(name, false, loader);
            Type generic = null;
            Class<?> implClass = Class.forName(serialized.getImplClass().replace('/', '.'), false, loader);
            for (Method method : implClass.getDeclaredMethods()) {
                if (method.getName().equals(serialized.getImplMethodName()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == eventType) {
                    generic = genericArgument(method.getGenericParameterTypes()[0]);
                }
            }
            return new Object[] {eventType, generic};
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot tell the event type of " + lambda
                    + "; pass the event class explicitly", e);
        }
    }
}
