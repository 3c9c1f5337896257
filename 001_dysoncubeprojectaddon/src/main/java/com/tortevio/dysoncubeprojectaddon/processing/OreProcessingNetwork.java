/*
 * Carries the hub's rule and linked-view traffic between client and server on one simple channel
 * with four message types. Request and LinkedRequest go to the server, and Snapshot and
 * LinkedSnapshot go to the client. Handlers run on network threads, so each one only decodes and
 * checks a message, then queues a task; the tick handlers later run the queued tasks on the game
 * thread. A server task acts only while the sender's connection is still that player's live, open
 * connection and the player's open container is an OreProcessingContainer. A client task acts only
 * if the packet came through the current client handler. Strings travel as length-prefixed
 * printable ASCII.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;

public final class OreProcessingNetwork {

    /**
     * Action codes for Request, and fromBytes rejects any action above RESET.
     */
    static final int VIEW = 0, SET = 1, RESET = 2;
    /**
     * Upper length for the processed count text carried in a Snapshot.
     */
    private static final int MAX_PROCESSED_TEXT = 16384;

    private static final OreProcessingNetwork INSTANCE = new OreProcessingNetwork();
    private static SimpleNetworkWrapper channel;

    // Messages arrive on Netty threads; tasks cross only a bounded queue.
    private final ArrayBlockingQueue<Runnable> serverTasks = new ArrayBlockingQueue<Runnable>(128);
    /**
     * When a queue already holds 128 tasks, offer returns false and the new task is dropped
     * without notice.
     */
    private final ArrayBlockingQueue<Runnable> clientTasks = new ArrayBlockingQueue<Runnable>(128);

    private OreProcessingNetwork() {
    }

    static void register() {
        // Makes register idempotent: a second call returns early and keeps the channel already
        // created.
        if (channel != null) return;
        channel = NetworkRegistry.INSTANCE.newSimpleChannel("dyson_ore_hub");
        // Discriminators 0 to 3 choose the decoder, so both sides must register the same ids.
        // Invalid messages are dropped at once, and returning null sends no reply.
        channel.registerMessage((request, ctx) -> {
            if (!request.valid) return null;
            // The handler is captured now, but its player is read only when the task runs, so the
            // checks below see the state as of that tick.
            final NetHandlerPlayServer handler = ctx.getServerHandler();
            INSTANCE.serverTasks.offer(() -> {
                EntityPlayerMP player = handler.field_147369_b;
                // Skips the task when the handler is no longer the player's connection, the
                // channel is closed, or the player has switched to another container since
                // sending.
                if (player != null && player.field_71135_a == handler
                        && handler.field_147371_a.func_150724_d()
                        && player.field_71070_bA instanceof OreProcessingContainer) {
                    ((OreProcessingContainer) player.field_71070_bA).acceptRuleRequest(player, request);
                }
            });
            return null;
        }, Request.class, 0, Side.SERVER);
        channel.registerMessage((snapshot, ctx) -> {
            if (!snapshot.valid) return null;
            INSTANCE.clientTasks.offer(() -> {
                // A snapshot from an earlier connection, for example one queued before a
                // reconnect, no longer matches the current handler and is ignored.
                if (FMLCommonHandler.instance().getClientPlayHandler() == ctx.netHandler) {
                    ClientOreProcessingGui.receiveRuleSnapshot(snapshot);
                }
            });
            return null;
        }, Snapshot.class, 1, Side.CLIENT);
        channel.registerMessage((request, ctx) -> {
            if (!request.valid) return null;
            NetHandlerPlayServer handler = ctx.getServerHandler();
            INSTANCE.serverTasks.offer(() -> {
                EntityPlayerMP player = handler.field_147369_b;
                if (player != null && player.field_71135_a == handler
                        && handler.field_147371_a.func_150724_d()
                        && player.field_71070_bA instanceof OreProcessingContainer) {
                    ((OreProcessingContainer) player.field_71070_bA).acceptLinkedRequest(player, request);
                }
            });
            return null;
        }, LinkedRequest.class, 2, Side.SERVER);
        channel.registerMessage((snapshot, ctx) -> {
            // LinkedSnapshot has no valid flag; a null data field marks a failed decode.
            if (snapshot.data == null) return null;
            INSTANCE.clientTasks.offer(() -> {
                if (FMLCommonHandler.instance().getClientPlayHandler() == ctx.netHandler) {
                    ClientOreProcessingGui.receiveLinkedSnapshot(snapshot);
                }
            });
            return null;
        }, LinkedSnapshot.class, 3, Side.CLIENT);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    static void sendRequest(Request request) {
        channel.sendToServer(request);
    }

    /**
     * Before register has run, channel is null and the snapshot is simply not sent.
     */
    static void sendSnapshot(EntityPlayerMP player, Snapshot snapshot) {
        if (channel != null) channel.sendTo(snapshot, player);
    }

    static void sendLinkedRequest(LinkedRequest request) {
        if (channel != null) channel.sendToServer(request);
    }

    static void sendLinkedSnapshot(EntityPlayerMP player, LinkedSnapshot snapshot) {
        if (channel != null) channel.sendTo(snapshot, player);
    }

    @SubscribeEvent
    public void tickServer(TickEvent.ServerTickEvent event) {
        // Tick events fire in both START and END phases, so filtering on START drains the queue
        // once per tick.
        if (event.phase == TickEvent.Phase.START) runQueued(serverTasks);
    }

    @SubscribeEvent
    public void tickClient(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) runQueued(clientTasks);
    }

    private static void runQueued(ArrayBlockingQueue<Runnable> tasks) {
        // At most 32 tasks run per tick, and any tasks left over wait for the next tick. The loop
        // stops early once the queue is empty.
        for (int i = 0; i < 32; i++) {
            Runnable task = tasks.poll();
            if (task == null) return;
            task.run();
        }
    }

    private static void writeAscii(ByteBuf buffer, String value) {
        // Characters outside US-ASCII are encoded as '?' by getBytes. The 2-byte length prefix
        // matches readUnsignedShort in readAscii.
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        buffer.writeShort(bytes.length);
        buffer.writeBytes(bytes);
    }

    private static String readAscii(ByteBuf buffer, int maxChars) {
        // Returns null on each failure: a missing prefix, a length above maxChars, fewer bytes
        // left than the prefix claims, or any byte outside 0x20 to 0x7E. For example, a prefix of
        // 5 with 3 bytes left gives null. Bytes already read stay consumed, so callers mark the
        // whole message invalid instead of resyncing.
        if (buffer.readableBytes() < 2) return null;
        int length = buffer.readUnsignedShort();
        if (length > maxChars || buffer.readableBytes() < length) return null;
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        for (byte value : bytes) {
            if (value < 0x20 || value > 0x7E) return null;
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Server reply describing one rule: its mode ordinal, limit text and processed count, tagged
     * with the token, window and selection of the request it answers.
     */
    public static final class Snapshot implements IMessage {

        int token, window, selection, mode;
        boolean rejected, response;
        String itemId, limit, processed;
        boolean valid;

        public Snapshot() {
        }

        /**
         * A null rule is sent as mode 0, an empty limit and processed "0". The success argument is
         * stored in response.
         */
        Snapshot(int token, int window, int selection, String itemId,
                OreProcessingSmeltSettings.Rule rule, boolean success, boolean rejected) {
            this.token = token;
            this.window = window;
            this.selection = selection;
            this.itemId = itemId;
            mode = rule == null ? 0 : rule.mode.ordinal();
            limit = rule == null ? "" : rule.limitText;
            processed = rule == null ? "0" : rule.processed.toString();
            this.rejected = rejected;
            this.response = success;
            valid = true;
        }

        /**
         * Checks valid first, so the short-circuit never calls equals on a null itemId left by a
         * failed decode. A null liveItemId makes equals return false.
         */
        boolean matches(int expectedToken, int expectedWindow, int expectedSelection,
                String liveItemId) {
            return valid && token == expectedToken && window == expectedWindow
                    && selection == expectedSelection && itemId.equals(liveItemId);
        }

        @Override
        public void fromBytes(ByteBuf buffer) {
            // Cleared first so that any early return leaves the message rejected.
            valid = false;
            if (buffer.readableBytes() < 15) return; // one int + five bytes + three string lengths
            token = buffer.readInt();
            window = buffer.readUnsignedByte();
            selection = buffer.readUnsignedByte();
            mode = buffer.readUnsignedByte();
            rejected = buffer.readBoolean();
            response = buffer.readBoolean();
            itemId = readAscii(buffer, OreProcessingSmeltSettings.MAX_ID_LENGTH);
            limit = readAscii(buffer, OreProcessingSmeltSettings.MAX_AMOUNT_DIGITS);
            processed = readAscii(buffer, MAX_PROCESSED_TEXT);
            // Token 0 is rejected, so it can never be echoed back as a live token. Trailing bytes
            // are rejected, and selection and mode must fit INPUT_COUNT and the Mode ordinals;
            // unsigned reads are never negative.
            valid = token != 0 && itemId != null && !itemId.isEmpty()
                    && limit != null && processed != null && !buffer.isReadable()
                    && selection < OreProcessingHubTile.INPUT_COUNT
                    && mode < OreProcessingSmeltSettings.Mode.values().length;
        }

        @Override
        public void toBytes(ByteBuf buffer) {
            // Field order must mirror fromBytes exactly. Each writeByte keeps only the low 8 bits,
            // so a window of 300 is read back as 44.
            buffer.writeInt(token);
            buffer.writeByte(window);
            buffer.writeByte(selection);
            buffer.writeByte(mode);
            buffer.writeBoolean(rejected);
            buffer.writeBoolean(response);
            writeAscii(buffer, itemId);
            writeAscii(buffer, limit);
            writeAscii(buffer, processed);
        }
    }

    /**
     * Client request to view, set or reset the rule for one input selection, carrying the token
     * and window the client is showing.
     */
    public static final class Request implements IMessage {

        int token, window, selection, action, mode;
        String itemId, limit;
        boolean valid;

        public Request() {
        }

        Request(int token, int window, int selection, int action, int mode,
                String itemId, String limit) {
            this.token = token;
            this.window = window;
            this.selection = selection;
            this.action = action;
            this.mode = mode;
            this.itemId = itemId;
            this.limit = limit;
            valid = true;
        }

        @Override
        public void fromBytes(ByteBuf buffer) {
            // As in Snapshot, an early return leaves valid false.
            valid = false;
            if (buffer.readableBytes() < 12) return; // one int + four bytes + two string lengths
            token = buffer.readInt();
            window = buffer.readUnsignedByte();
            selection = buffer.readUnsignedByte();
            action = buffer.readUnsignedByte();
            mode = buffer.readUnsignedByte();
            itemId = readAscii(buffer, OreProcessingSmeltSettings.MAX_ID_LENGTH);
            limit = readAscii(buffer, OreProcessingSmeltSettings.MAX_AMOUNT_DIGITS);
            // Requires a nonzero token, a nonempty item id, a readable limit, no trailing bytes, a
            // selection below INPUT_COUNT and an action of at most RESET.
            valid = token != 0 && itemId != null && !itemId.isEmpty() && limit != null
                    && !buffer.isReadable()
                    && selection < OreProcessingHubTile.INPUT_COUNT && action <= RESET;
        }

        @Override
        public void toBytes(ByteBuf buffer) {
            buffer.writeInt(token);
            buffer.writeByte(window);
            buffer.writeByte(selection);
            buffer.writeByte(action);
            buffer.writeByte(mode);
            writeAscii(buffer, itemId);
            writeAscii(buffer, limit);
        }
    }

    /**
     * Server view data for the linked screen: a window id and one NBT compound.
     */
    public static final class LinkedSnapshot implements IMessage {

        int window;
        NBTTagCompound data;

        public LinkedSnapshot() {
        }

        LinkedSnapshot(int window, NBTTagCompound data) {
            this.window = window;
            this.data = data;
        }

        @Override
        public void fromBytes(ByteBuf buffer) {
            data = null;
            // A snapshot is one capped NBT payload.
            if (buffer.readableBytes() < 3 || buffer.readableBytes() > 24576) return;
            // The minimum of 3 bytes covers the window byte plus the tag's 2-byte length prefix.
            window = buffer.readUnsignedByte();
            NBTTagCompound decoded = ByteBufUtils.readTag(buffer);
            // Data is kept only if the tag consumed every remaining byte; otherwise it stays null
            // and the client handler drops the message.
            if (!buffer.isReadable()) data = decoded;
        }

        @Override
        public void toBytes(ByteBuf buffer) {
            buffer.writeByte(window);
            ByteBufUtils.writeTag(buffer, data);
        }
    }

    public static final class LinkedRequest implements IMessage {

        /**
         * Action codes for the linked screen, and fromBytes rejects any code above SET_CATEGORY
         * (10).
         */
        static final int VIEW = 0, BUY = 1, ALLOCATE = 2, MAXIMIZE = 3, EVENLY = 4,
                SMART = 5, SET_RULE = 6, SET_ALL = 7, TAKE_PRODUCT = 8,
                RESET_RULE = 9, SET_CATEGORY = 10;
        /**
         * Grid sizes used by the paging helpers below.
         */
        static final int PRODUCT_COLUMNS = 8, PRODUCT_VISIBLE_ROWS = 4,
                RULE_VISIBLE_ROWS = 6;

        int window, action, option, ruleOffset, productRow;
        String selection, value;
        boolean valid;

        public LinkedRequest() {
        }

        LinkedRequest(int window, int action, int option, int ruleOffset, int productRow,
                String selection, String value) {
            this.window = window;
            this.action = action;
            this.option = option;
            this.ruleOffset = ruleOffset;
            this.productRow = productRow;
            this.selection = selection;
            this.value = value;
            valid = true;
        }

        @Override
        public void fromBytes(ByteBuf buffer) {
            valid = false;
            // The minimum of 15 bytes is three single bytes plus two 4-byte ints plus two 2-byte
            // string prefixes (3 + 8 + 4).
            if (buffer.readableBytes() < 15) return;
            window = buffer.readUnsignedByte();
            action = buffer.readUnsignedByte();
            option = buffer.readUnsignedByte();
            ruleOffset = buffer.readInt();
            productRow = buffer.readInt();
            selection = readAscii(buffer, 256);
            value = readAscii(buffer, 256);
            // The offsets are read as signed ints, so negative values are rejected here. The
            // action must not exceed SET_CATEGORY, both strings must decode, and no bytes may be
            // left over.
            valid = action <= SET_CATEGORY && ruleOffset >= 0
                    && productRow >= 0 && selection != null && value != null
                    && !buffer.isReadable();
        }

        @Override
        public void toBytes(ByteBuf buffer) {
            buffer.writeByte(window);
            buffer.writeByte(action);
            buffer.writeByte(option);
            buffer.writeInt(ruleOffset);
            buffer.writeInt(productRow);
            writeAscii(buffer, selection);
            writeAscii(buffer, value);
        }

        static int totalProductRows(int items) {
            // Rounds up by rows of 8 and counts at least one row: 0 items give 1, 8 give 1, 9 give
            // 2 and 17 give 3.
            return items == 0 ? 1 : (items - 1) / PRODUCT_COLUMNS + 1;
        }

        static int lastProductRow(int totalRows) {
            // Index of the first row when the view is scrolled to the bottom: 6 rows give 2, and 3
            // rows give 0 because all of them fit.
            return Math.max(0, totalRows - PRODUCT_VISIBLE_ROWS);
        }

        static int lastRuleOffset(int items) {
            // Largest starting offset that still fills the 6 visible rule rows: 10 items give 4,
            // and 4 items give 0.
            return Math.max(0, items - RULE_VISIBLE_ROWS);
        }
    }
}
