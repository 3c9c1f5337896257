// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A one-way action channel of a container. {@link #send} writes the value with the codec and hands what is read back
 * to the handler of the receiving side (client to server: the server action; server to client: the client action),
 * in this JVM. A value that does not read back is dropped.
 */
public final class ActionHandler<T> {
    private final String name;
    private final StreamCodec<T> codec;
    private final boolean toServer;
    private final SyncRegistrar registrar;
    private Consumer<T> handler;

    ActionHandler(String name, StreamCodec<T> codec, boolean toServer, SyncRegistrar registrar) {
        this.name = name;
        this.codec = codec;
        this.toServer = toServer;
        this.registrar = registrar;
    }

    public ActionHandler<T> onServerAction(Consumer<T> action) {
        if (toServer) handler = action;
        return this;
    }

    public ActionHandler<T> onClientAction(Consumer<T> action) {
        if (!toServer) handler = action;
        return this;
    }

    @SuppressWarnings("unchecked")
    public void send(T value) {
        Consumer<T> handler = ((ActionHandler<T>) registrar.receiver(name, toServer)).handler;
        if (handler == null) return;
        T received;
        ByteBuf buffer = Unpooled.buffer();
        try {
            codec.write(buffer, value);
            received = codec.read(buffer);
        } catch (IOException | RuntimeException malformed) {
            return;
        } finally {
            buffer.release();
        }
        handler.accept(received);
    }
}
