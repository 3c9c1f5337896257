// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;

/** Factories for sync codecs. */
public final class SyncCodecs {
    private SyncCodecs() {}

    public static <T> SyncCodec<T> of(String name, StreamCodec.Writer<T> writer, StreamCodec.Reader<T> reader,
            UnaryOperator<T> copier, BiPredicate<T, T> equality) {
        return new SyncCodec<T>() {
            @Override public void write(ByteBuf buffer, T value) throws IOException { writer.write(buffer, value); }
            @Override public T read(ByteBuf buffer) throws IOException { return reader.read(buffer); }
            @Override public T copy(T value) { return value == null ? null : copier.apply(value); }
            @Override public boolean same(T left, T right) {
                return left == null || right == null ? left == right : equality.test(left, right);
            }
        };
    }
}
