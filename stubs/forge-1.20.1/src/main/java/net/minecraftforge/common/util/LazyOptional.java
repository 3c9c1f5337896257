// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A capability value made on first use and cached; {@link #invalidate()} empties it for good and tells its listeners,
 * so holders drop their reference.
 */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T value;
    private boolean resolved;
    private boolean valid = true;
    private final List<NonNullConsumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** The same optional seen as another type (callers check the capability first). */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T getValue() {
        if (!valid || supplier == null) return null;
        if (!resolved) {
            value = supplier.get();
            resolved = true;
            if (value == null) throw new IllegalStateException("LazyOptional supplier returned null");
        }
        return value;
    }

    public boolean isPresent() {
        return supplier != null && valid;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T current = getValue();
        if (current != null) consumer.accept(current);
    }

    public T orElse(T other) {
        T current = getValue();
        return current != null ? current : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        T current = getValue();
        return current != null ? current : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        T current = getValue();
        if (current == null) throw exception.get();
        return current;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(getValue());
    }

    /** Called once when this optional is invalidated (at once if it already is). */
    public void addListener(NonNullConsumer<LazyOptional<T>> listener) {
        if (this == EMPTY) return;
        if (isPresent()) {
            listeners.add(listener);
        } else {
            listener.accept(this);
        }
    }

    public void invalidate() {
        if (this == EMPTY || !valid) return;
        valid = false;
        List<NonNullConsumer<LazyOptional<T>>> toCall = new ArrayList<>(listeners);
        listeners.clear();
        toCall.forEach(listener -> listener.accept(this));
    }
}
