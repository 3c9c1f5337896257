/*
 * Moves mining messages over one SimpleNetworkWrapper channel: clients send short ASCII Request
 * commands to the server, and the server sends one player an NBT payload split into AE2Part
 * messages. The network handlers do no game work themselves. They queue Runnables on bounded
 * queues, and the tick handlers drain those queues at the start of each server or client tick, so
 * the work runs on the tick thread. register must run before send, sendMass or sendAE2, because
 * they use the static channel. Both message classes leave command or bytes null when their checks
 * fail, and the handlers ignore such messages.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;

/// Carries mining power requests to the server and ME export settings back to the client.
public final class MiningPowerNetwork {

    /// Size of one encoded part sent to the client.
    static final int PART_BYTES = 12_000;
    /// Upper limit for one encoded stream.
    static final int MAX_BYTES = 1_024_000;

    /**
     * Holds both task queues. The handlers set up in register offer work to its queues, and
     * register subscribes it to the FML bus for the tick events.
     */
    private static final MiningPowerNetwork INSTANCE = new MiningPowerNetwork();
    /**
     * Null until register runs; send and sendAE2 rely on register having set it.
     */
    private static SimpleNetworkWrapper channel;
    // Server-thread work queued from network handlers.
    private final ArrayBlockingQueue<Runnable> tasks = new ArrayBlockingQueue<>(128);

    // Client-thread work queued from network handlers; both directions must remain bounded.
    private final ArrayBlockingQueue<Runnable> clientTasks = new ArrayBlockingQueue<>(128);

    private MiningPowerNetwork() {
    }

    /// Installs the channel once on each side of the server connection.
    static void register() {
        // Later calls return here, so the channel and its discriminators 0 and 1 are registered
        // only once.
        if (channel != null) {
            return;
        }
        channel = NetworkRegistry.INSTANCE.newSimpleChannel("dyson_miner");
        // Server-side Request handler. It only captures the server handler and queues the work for
        // the next server tick.
        channel.registerMessage((m, c) -> {
            // A null command means Request.fromBytes rejected the payload.
            if (m.command == null) {
                return null;
            }
            NetHandlerPlayServer handler = c.getServerHandler();
            // offer drops the task when 128 are already waiting, so the queue stays bounded; a
            // dropped command is simply lost.
            INSTANCE.tasks.offer(() -> {
                EntityPlayerMP player = handler.field_147369_b;
                // The connection may have changed by tick time. The player must still point back
                // to this same handler, the handler's field_147371_a must pass func_150724_d, and
                // the player's field_71070_bA must be a CosmicMiningContainer, which then receives
                // the command.
                if (player != null && player.field_71135_a == handler && handler.field_147371_a.func_150724_d()
                        && player.field_71070_bA instanceof CosmicMiningContainer) {
                    ((CosmicMiningContainer) player.field_71070_bA).handleCommand(player, m);
                }
            });
            return null;
        }, Request.class, 0, Side.SERVER);
        // Client-side AE2Part handler; parts whose bytes were left null by fromBytes are dropped
        // here.
        channel.registerMessage((m, c) -> {
            if (m.bytes != null) {
                INSTANCE.clientTasks.offer(() -> {
                    // The part is passed to ClientMiningAE2Snapshot only if the current client
                    // play handler is the one that received it, so parts from an earlier
                    // connection are discarded.
                    if (FMLCommonHandler.instance().getClientPlayHandler() == c.netHandler) {
                        ClientMiningAE2Snapshot.accept(m);
                    }
                });
            }
            return null;
        }, AE2Part.class, 1, Side.CLIENT);
        // Subscribes INSTANCE so that onClientTick and onServerTick drain the queues.
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    /**
     * The command must be non-null, printable ASCII, and at most 320 bytes, or the server's
     * Request.fromBytes discards it. window is written as one byte and read back as 0 to 255.
     */
    static void send(int window, int token, String value) {
        channel.sendToServer(new Request(window, token, value));
    }

    static void sendMass(int window, int token, String value) {
        // The "m:" prefix uses two of the 320 allowed bytes, which leaves at most 318 characters
        // for value.
        send(window, token, "m:" + value);
    }

    static void sendAE2(EntityPlayerMP player, int window, int token, NBTTagCompound payload) {
        try {
            // The size limits below apply to the bytes produced by
            // CompressedStreamTools.func_74798_a.
            byte[] data = CompressedStreamTools.func_74798_a(payload);
            // Empty payloads and payloads over 1,024,000 bytes are not sent, matching the total
            // range that AE2Part.fromBytes accepts.
            if (data.length == 0 || data.length > MAX_BYTES) {
                return;
            }
            // Each part carries the full length and its start offset. For example, 30,000 bytes
            // become parts at offsets 0, 12,000 and 24,000 with lengths 12,000, 12,000 and 6,000.
            for (int start = 0; start < data.length; start += PART_BYTES) {
                byte[] part = Arrays.copyOfRange(data, start, Math.min(data.length, start + PART_BYTES));
                channel.sendTo(new AE2Part(window, token, data.length, start, part), player);
            }
        } catch (IOException e) {
            // An encoding failure is only logged, and nothing is sent.
            FMLLog.warning("Could not encode mining ME export settings: %s", e.getMessage());
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Runs at most 128 tasks per client tick, the same as the queue capacity; an empty queue
        // ends the loop early.
        for (int i = 0; i < 128; i++) {
            Runnable task = clientTasks.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Runs at most 32 server tasks per tick, so a full queue of 128 takes four ticks to clear.
        for (int i = 0; i < 32; i++) {
            Runnable task = tasks.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /**
     * One slice of the encoded export payload; total and offset let the receiver place the slice
     * within the whole stream.
     */
    public static final class AE2Part implements IMessage {

        int window;
        int token;
        int total;
        int offset;
        byte[] bytes;

        public AE2Part() {
        }

        AE2Part(int window, int token, int total, int offset, byte[] bytes) {
            this.window = window;
            this.token = token;
            this.total = total;
            this.offset = offset;
            this.bytes = bytes;
        }

        public void fromBytes(ByteBuf in) {
            bytes = null;
            // Checks the size before reading anything: a 13-byte header (one window byte and three
            // ints) followed by 1 to 12,000 data bytes.
            if (in.readableBytes() < 1 + 4 + 4 + 4 + 1 || in.readableBytes() > 1 + 4 + 4 + 4 + PART_BYTES) {
                return;
            }
            window = in.readUnsignedByte();
            token = in.readInt();
            total = in.readInt();
            offset = in.readInt();
            int length = in.readableBytes();
            // Accepts only a slice whose offset is a multiple of 12,000 and whose length is what
            // sendAE2 produces for that offset. For example, total 30,000 at offset 24,000 must
            // carry exactly 6,000 bytes.
            if (total <= 0 || total > MAX_BYTES || offset < 0 || offset >= total || offset % PART_BYTES != 0
                    || length != Math.min(total - offset, PART_BYTES)) {
                return;
            }
            bytes = new byte[length];
            in.readBytes(bytes);
        }

        public void toBytes(ByteBuf out) {
            out.writeByte(window);
            out.writeInt(token);
            out.writeInt(total);
            out.writeInt(offset);
            out.writeBytes(bytes);
        }
    }

    public static final class Request implements IMessage {

        int window;
        int token;
        String command;

        public Request() {
        }

        Request(int window, int token, String command) {
            this.window = window;
            this.token = token;
            this.command = command;
        }

        public void fromBytes(ByteBuf in) {
            command = null;
            int length = in.readableBytes();
            // Drop malformed or oversized input; the text must be printable ASCII.
            if (length < 1 + 4 || length > 1 + 4 + 320) {
                return;
            }
            window = in.readUnsignedByte();
            token = in.readInt();
            // Every byte after the 5-byte header belongs to the command, so the command can be
            // empty and is at most 320 bytes long.
            byte[] bytes = new byte[in.readableBytes()];
            in.readBytes(bytes);
            for (byte value : bytes) {
                if (value < 0x20 || value > 0x7e) {
                    return;
                }
            }
            command = new String(bytes, StandardCharsets.US_ASCII);
        }

        public void toBytes(ByteBuf out) {
            out.writeByte(window);
            out.writeInt(token);
            // No length prefix is written; the receiver reads all remaining bytes as the command.
            out.writeBytes(command.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
