// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync.handlers;

import appeng.container.sync.SyncCodec;
import appeng.container.sync.SyncRegistrar;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.function.BiConsumer;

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
    private final SyncRegistrar registrar;

    public ObjectSyncHandler(String name, SyncCodec<T> codec, T initial, SyncRegistrar registrar) {
        this.name = name;
        this.codec = codec;
        this.value = codec.copy(initial);
        this.clientValue = codec.copy(initial);
        this.registrar = registrar;
    }

    public ObjectSyncHandler<T> onClientChange(BiConsumer<T, T> handler) {
        clientChange = handler;
        return this;
    }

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
        // The client side: this handler, or the same channel of the client screen's own container.
        @SuppressWarnings("unchecked")
        ObjectSyncHandler<T> client = (ObjectSyncHandler<T>) registrar.receiver(name, false);
        T previous = client.clientValue;
        client.clientValue = received;
        if (client.clientChange != null) client.clientChange.accept(previous, received);
    }
}
