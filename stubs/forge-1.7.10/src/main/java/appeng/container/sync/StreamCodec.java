// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/** Writes and reads one value of a sync channel. */
public interface StreamCodec<T> {
    void write(ByteBuf buffer, T value) throws IOException;

    T read(ByteBuf buffer) throws IOException;

    /** Writer part of a codec. */
    @FunctionalInterface
    interface Writer<T> {
        void write(ByteBuf buffer, T value) throws IOException;
    }

    /** Reader part of a codec. */
    @FunctionalInterface
    interface Reader<T> {
        T read(ByteBuf buffer) throws IOException;
    }
}
