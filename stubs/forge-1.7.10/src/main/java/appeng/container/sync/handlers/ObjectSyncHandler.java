// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync.handlers;

import java.io.IOException;
import java.util.function.BiConsumer;

import appeng.container.sync.SyncCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * A value the server side of a container keeps in step on the client side. {@link #set} stores a copy; when it differs
 * from the last one sent, it is written, read back and handed to the client change handler with the previous client
 * value (in this JVM).
 */
public final class ObjectSyncHandler<T> {
    private final String name;
    private final SyncCodec<T> codec;
    private T value;
    private T clientValue;
    private BiConsumer<T, T> clientChange;

    public ObjectSyncHandler(String name, SyncCodec<T> codec, T initial) {
        this.name = name;
        this.codec = codec;
        this.value = codec.copy(initial);
        this.clientValue = codec.copy(initial);
    }

    public String getName() { return name; }

    public ObjectSyncHandler<T> onClientChange(BiConsumer<T, T> handler) {
        clientChange = handler;
        return this;
    }

    public T get() { return value; }

    /** The value as the client side last received it. */
    public T getClientValue() { return clientValue; }

    public void set(T next) {
        if (codec.same(value, next)) return;
        value = codec.copy(next);
        ByteBuf buffer = Unpooled.buffer();
        T received;
        try {
            codec.write(buffer, value);
            received = codec.read(buffer);
        } catch (IOException | RuntimeException malformed) {
            return;
        } finally {
            buffer.release();
        }
        T previous = clientValue;
        clientValue = received;
        if (clientChange != null) clientChange.accept(previous, received);
    }
}
