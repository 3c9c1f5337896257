// Stand-in for Mojang brigadier: only the members this mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source, the input and the parsed arguments of a command being run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of argument {@code name}; throws when it is missing or of another type. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = type.isPrimitive() ? wrap(type) : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }

    private static Class<?> wrap(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        return primitive;
    }
}
