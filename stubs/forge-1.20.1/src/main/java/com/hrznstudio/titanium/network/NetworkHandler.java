// Stand-in for Titanium (Minecraft 1.20.1): only the members this mod calls.
package com.hrznstudio.titanium.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * A mod's channel, in one JVM. Each registered message class gets an id; sending writes the
 * message to bytes, reads a fresh instance back from them (through its no-argument constructor)
 * and hands that to its handleMessage with a context naming the side:
 * sendToServer handles it on the server side, sent by the client's player
 * ({@code Minecraft.getInstance().player}, when that is a server player; else no sender);
 * sendTo handles it on the client side, with no sender.
 */
public class NetworkHandler {
    private final String modid;
    private final Map<Class<? extends Message>, Integer> ids = new LinkedHashMap<>();
    private final Map<Integer, Constructor<? extends Message>> constructors = new LinkedHashMap<>();

    public NetworkHandler(String modid) {
        this.modid = modid;
    }

    /** Registers a message class; it must have a no-argument constructor and only fields a message can carry. */
    public <REQ extends Message> void registerMessage(Class<REQ> message) {
        if (ids.containsKey(message)) {
            throw new IllegalArgumentException("Message registered twice on " + modid + ": " + message.getName());
        }
        Message.fields(message);
        try {
            Constructor<REQ> constructor = message.getDeclaredConstructor();
            constructor.setAccessible(true);
            int id = ids.size();
            ids.put(message, id);
            constructors.put(id, constructor);
        } catch (NoSuchMethodException exception) {
            throw new IllegalArgumentException("Message needs a no-argument constructor: " + message.getName(),
                    exception);
        }
    }

    public void sendToServer(Message message) {
        ServerPlayer sender = Minecraft.m_91087_().f_91074_ instanceof ServerPlayer player ? player : null;
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    public void sendTo(Message message, ServerPlayer player) {
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
    }

    private void deliver(Message message, NetworkEvent.Context context) {
        Integer id = ids.get(message.getClass());
        if (id == null) {
            throw new IllegalArgumentException("Message not registered on " + modid + ": "
                    + message.getClass().getName());
        }
        Message received;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(id);
            message.toBytes(out);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            received = constructors.get(in.readInt()).newInstance();
            received.fromBytes(in);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Cannot make message " + message.getClass().getName(), exception);
        }
        received.onMessage(context);
    }
}
