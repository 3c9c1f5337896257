// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/** Codec factories. */
public final class StreamCodecs {
    private static final StreamCodec<Integer> INT = of("int", ByteBuf::writeInt, ByteBuf::readInt);
    private static final StreamCodec<String> STRING = of("string", ByteBufUtils::writeUTF8String, ByteBufUtils::readUTF8String);

    private StreamCodecs() {}

    public static <T> StreamCodec<T> of(String name, StreamCodec.Writer<T> writer, StreamCodec.Reader<T> reader) {
        return new StreamCodec<T>() {
            @Override public void write(ByteBuf buffer, T value) throws IOException { writer.write(buffer, value); }
            @Override public T read(ByteBuf buffer) throws IOException { return reader.read(buffer); }
        };
    }

    public static StreamCodec<Integer> intValue() { return INT; }

    public static StreamCodec<String> string() { return STRING; }
}
