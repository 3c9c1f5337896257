/*
 * Carries a cosmic heart plan from client to server on the "dyson_heart" channel in parts of at
 * most PART_SIZE characters. fromBytes leaves plan null for any part whose size, offset or
 * characters fall outside its limits, and the handler drops such parts. Accepted parts are queued
 * and drained on the server tick, which hands each to the player's open DysonHubContainer.
 * register must run before send, which uses the channel it creates.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

/** Client-to-server channel that sends a cosmic heart plan in bounded parts and handles them on the server tick. */
public final class CosmicHeartNetwork {
    /**
     * Matches the 16,000-byte limit in fromBytes, since each ASCII character is one byte.
     */
    private static final int PART_SIZE = 16_000;
    private static final CosmicHeartNetwork INSTANCE = new CosmicHeartNetwork();
    /**
     * The null check in register makes repeated calls do nothing.
     */
    private static SimpleNetworkWrapper channel;
    /**
     * Filled by the network handler and drained by tickServer; offer returns false once 256 tasks
     * wait, so further parts are not queued.
     */
    private final ArrayBlockingQueue<Runnable> tasks = new ArrayBlockingQueue<Runnable>(256);

    private CosmicHeartNetwork() {
    }

    public static void register() {
        if (channel != null) return;
        channel = NetworkRegistry.INSTANCE.newSimpleChannel("dyson_heart");
        channel.registerMessage((PlanPart message, MessageContext context) -> {
            if (message.plan == null) return null;
            NetHandlerPlayServer connection = context.getServerHandler();
            INSTANCE.tasks.offer(() -> {
                EntityPlayerMP player = connection.field_147369_b;
                // The task rechecks that the player is still bound to this connection, that the
                // connection passes its check, and that a DysonHubContainer is open, since any of
                // these may change while it waits.
                if (player != null && player.field_71135_a == connection
                        && connection.field_147371_a.func_150724_d()
                        && player.field_71070_bA instanceof DysonHubContainer) {
                    ((DysonHubContainer) player.field_71070_bA).receiveRewardPart(player, message);
                }
            });
            return null;
        }, PlanPart.class, 0, Side.SERVER);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    static void send(int window, long revision, long token, String plan) {
        // A 40,000-character plan yields parts at offsets 0, 16,000 and 32,000, the last holding
        // 8,000 characters with last set; an empty plan sends nothing.
        for (int offset = 0; offset < plan.length(); offset += PART_SIZE) {
            int end = Math.min(offset + PART_SIZE, plan.length());
            channel.sendToServer(new PlanPart(window, revision, token, offset,
                    end == plan.length(), plan.substring(offset, end)));
        }
    }

    @SubscribeEvent
    public void tickServer(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // At most 16 tasks run per tick; the rest wait for later ticks.
        for (int index = 0; index < 16; index++) {
            Runnable task = tasks.poll();
            if (task == null) return;
            task.run();
        }
    }

    public static final class PlanPart implements IMessage {
        int window;
        long revision;
        long token;
        int offset;
        boolean last;
        String plan;

        public PlanPart() {
        }

        PlanPart(int window, long revision, long token, int offset, boolean last, String plan) {
            this.window = window;
            this.revision = revision;
            this.token = token;
            this.offset = offset;
            this.last = last;
            this.plan = plan;
        }

        @Override
        public void fromBytes(ByteBuf bytes) {
            plan = null;
            // The header is 22 bytes (window byte, two longs, an int, a boolean), so a part must
            // carry 1 to 16,000 plan bytes.
            if (bytes.readableBytes() <= 22 || bytes.readableBytes() > 16_022) return;
            // Window travels as one byte and is read back as 0 to 255.
            window = bytes.readUnsignedByte();
            revision = bytes.readLong();
            token = bytes.readLong();
            offset = bytes.readInt();
            last = bytes.readBoolean();
            if (offset < 0 || offset > CosmicHeart.MAX_INPUT * CosmicHeart.Rule.values().length + 6) return;
            byte[] text = new byte[bytes.readableBytes()];
            bytes.readBytes(text);
            // Only printable ASCII is accepted; anything else leaves the plan unset.
            for (byte symbol : text) {
                if (symbol < 32 || symbol > 126) return;
            }
            plan = new String(text, StandardCharsets.US_ASCII);
        }

        @Override
        public void toBytes(ByteBuf bytes) {
            // Field order must match fromBytes.
            bytes.writeByte(window).writeLong(revision).writeLong(token).writeInt(offset)
                    .writeBoolean(last);
            bytes.writeBytes(plan.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
