// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.network.simpleimpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

/**
 * A channel inside one JVM. Each message is written (discriminator byte, toBytes), read back into a new instance
 * (fromBytes) and handed at once to the handler registered for its class on the receiving side. sendTo delivers on
 * the client side with the player's connection; sendToServer delivers on the server side with the connection of
 * FMLCommonHandler's clientPlayer. A handler's reply goes back the other way.
 */
public class SimpleNetworkWrapper {
    private record Registration(IMessageHandler<IMessage, IMessage> handler, Class<? extends IMessage> type) {}

    private final String name;
    private final Map<Class<? extends IMessage>, Integer> discriminators = new HashMap<>();
    private final Map<Side, Map<Integer, Registration>> handlers = new HashMap<>();

    public SimpleNetworkWrapper(String name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            IMessageHandler<? super REQ, ? extends REPLY> handler, Class<REQ> type, int discriminator, Side side) {
        Integer known = discriminators.putIfAbsent(type, discriminator);
        if (known != null && known != discriminator) throw new IllegalArgumentException(type + " already has discriminator " + known);
        handlers.computeIfAbsent(side, s -> new HashMap<>())
                .put(discriminator, new Registration((IMessageHandler<IMessage, IMessage>) handler, type));
    }

    /** To the client of the given player. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        NetHandlerPlayServer connection = player.field_71135_a;
        if (connection == null || !connection.field_147371_a.func_150724_d()) return;
        IMessage reply = deliver(message, Side.CLIENT, connection);
        if (reply != null) deliver(reply, Side.SERVER, connection);
    }

    /** From this JVM's client to the server; dropped when no client plays. */
    public void sendToServer(IMessage message) {
        EntityPlayerMP player = FMLCommonHandler.instance().clientPlayer;
        if (player == null || player.field_71135_a == null || !player.field_71135_a.field_147371_a.func_150724_d()) return;
        IMessage reply = deliver(message, Side.SERVER, player.field_71135_a);
        if (reply != null) deliver(reply, Side.CLIENT, player.field_71135_a);
    }

    private IMessage deliver(IMessage message, Side side, NetHandlerPlayServer connection) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null) throw new IllegalArgumentException("Undefined message " + message.getClass() + " on channel " + name);
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeByte(discriminator);
        message.toBytes(buffer);
        int received = buffer.readUnsignedByte();
        Registration registration = handlers.getOrDefault(side, Map.of()).get(received);
        if (registration == null) return null;
        IMessage copy;
        try {
            Constructor<? extends IMessage> constructor = registration.type.getDeclaredConstructor();
            constructor.setAccessible(true);
            copy = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make message " + registration.type, e);
        }
        copy.fromBytes(buffer);
        return registration.handler.onMessage(copy, new MessageContext(connection, side));
    }
}
