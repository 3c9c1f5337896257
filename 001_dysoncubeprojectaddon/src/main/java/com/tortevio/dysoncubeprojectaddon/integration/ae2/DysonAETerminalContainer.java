/*
 * Backs an Applied Energistics ME terminal GUI and carries the extra data it needs over named sync
 * channels. The server samples exact item and fluid amounts at most every 10 ticks, encodes them
 * into a bounded byte snapshot, and the client decodes it into a lookup map. Client methods send
 * workbench previews, submits, order-page requests, crafting-CPU order actions and cooking-order
 * probes; matching server handlers check that this container is still the player's open and usable
 * one, then reply on a response channel. Workbench submits are bound to a server-held review from
 * the last ready preview, and CPU actions to the last page listed.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.security.ISecurityGrid;
import appeng.api.networking.security.PlayerSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerOpenContext;
import appeng.container.PrimaryGui;
import appeng.container.implementations.ContainerMEMonitorable;
import appeng.container.sync.ActionHandler;
import appeng.container.sync.StreamCodecs;
import appeng.container.sync.SyncCodecs;
import appeng.container.sync.handlers.ObjectSyncHandler;
import appeng.me.cache.NetworkMonitor;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.tortevio.dysoncubeprojectaddon.DysonIntegrationSettings;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Several fields are used on one side only: the reviewed* and cpuOrdersGrid/cpuOrdersTick state
 * lives on the server, while the last* reply fields and clientAmounts are filled on the client by
 * the response handlers.
 */
final class DysonAETerminalContainer extends ContainerMEMonitorable {

    private static final Logger LOGGER = LogManager.getLogger("Dyson Workbench");
    private final DysonAETerminal terminal;
    private final TileEntity host;
    private final ForgeDirection side;
    private final ObjectSyncHandler<byte[]> exactSync;
    private final ActionHandler<DysonWorkbenchPreview.Query> workbenchQuery;
    private final ActionHandler<DysonWorkbenchPreview> workbenchResponse;
    private final ActionHandler<Integer> workbenchSubmit;
    private final ActionHandler<String> workbenchStatus;
    private final ActionHandler<Integer> workbenchList;
    private final ActionHandler<DysonWorkbenchOrderPage> workbenchPage;
    private final ActionHandler<String> workbenchOrderAction;
    private final ActionHandler<Integer> cpuOrdersRequest;
    private final ActionHandler<DysonCpuOrderPage> cpuOrdersResponse;
    private final ActionHandler<String> cpuOrdersAction;
    private final ActionHandler<Integer> cookingOrdersRequest;
    private final ActionHandler<Integer> cookingOrdersResponse;
    // Last reply: the request serial shifted left by one, low bit set when the
    // AE network is accessible.
    private int cookingOrdersReply;
    // Serial of the last cooking-orders request sent by this client.
    private int cookingOrdersSerial;
    /**
     * Starting at -10 lets the first probe pass the 10-tick gap: a player tick of 0 gives 0 -
     * (-10) = 10, which is not below 10.
     */
    private int lastCookingOrdersTick = -10;

    /**
     * Written on the client by the response handler and on the server by listCpuOrders, where it
     * is the page any CPU action is checked against.
     */
    private DysonCpuOrderPage cpuOrdersPage;
    private IGrid cpuOrdersGrid;
    private int cpuOrdersTick;
    private DysonWorkbenchPreview lastWorkbenchPreview;
    // Review is server-owned and bound to the reviewed query. A client submit
    // carries only the query serial.
    private DysonWorkbenchPreview.Query reviewedQuery;
    private DysonWorkbenchPlanner.Evaluation reviewedPlan;
    private UUID reviewedId;
    private long reviewedAt;
    private String lastWorkbenchStatus = "";
    private DysonWorkbenchOrderPage lastWorkbenchPage;
    private int workbenchSerial;
    /**
     * Long.MIN_VALUE means no preview has been computed yet; previewWorkbench checks it
     * explicitly, so now - lastWorkbenchQuery is never taken against the sentinel, where it would
     * overflow.
     */
    private long lastWorkbenchQuery = Long.MIN_VALUE;
    /**
     * Replaced as a whole on each snapshot change; it is never mutated after decode returns it.
     */
    private Map<IAEStack<?>, DysonStorageAmount> clientAmounts = Collections.emptyMap();
    /**
     * Any world time is at least Long.MIN_VALUE, so the first server update always builds a
     * snapshot.
     */
    private long nextUpdate = Long.MIN_VALUE;
    // Upper bound for the encoded amount snapshot.
    private static final int SYNC_BYTES = 160 * 1024;

    DysonAETerminalContainer(
            InventoryPlayer player,
            DysonAETerminal terminal,
            TileEntity host,
            ForgeDirection side) {
        super(player, terminal);
        this.terminal = terminal;
        this.host = host;
        this.side = side;
        // The open context records the host's world, coordinates and side, so the container can be
        // reopened at the same terminal.
        ContainerOpenContext context = new ContainerOpenContext(terminal);
        context.setWorld(host.func_145831_w());
        context.setX(host.field_145851_c);
        context.setY(host.field_145848_d);
        context.setZ(host.field_145849_e);
        context.setSide(side);
        setOpenContext(context);
        setPrimaryGui(createPrimaryGui());
        // Server-to-client channels store replies in the client fields read by the accessors
        // below; client-to-server channels route into the private server handlers. The codec
        // compares arrays with Arrays.equals, so a snapshot with identical bytes counts as
        // unchanged.
        exactSync = syncRegistrar()
                .objectS2C(
                        "dysonExactAmounts",
                        SyncCodecs.of(
                                "DysonTerminalAmounts",
                                (buffer, snapshot) -> DysonAETerminalContainer.writeSnapshot(buffer, snapshot),
                                DysonAETerminalContainer::readSnapshot,
                                snapshot -> snapshot.clone(),
                                Arrays::equals),
                        new byte[0])
                .onClientChange((previous, next) -> clientAmounts = decode(next));
        workbenchResponse = syncRegistrar().actionS2C(
                "dysonWorkbenchResponse", DysonWorkbenchPreview.RESPONSE)
                .onClientAction(preview -> lastWorkbenchPreview = preview);
        workbenchQuery = syncRegistrar().actionC2S(
                "dysonWorkbenchQuery", DysonWorkbenchPreview.QUERY)
                .onServerAction(this::previewWorkbench);
        workbenchSubmit = syncRegistrar().actionC2S(
                "dysonWorkbenchSubmit", StreamCodecs.intValue())
                .onServerAction(this::submitWorkbench);
        workbenchStatus = syncRegistrar().actionS2C(
                "dysonWorkbenchStatus", StreamCodecs.string())
                .onClientAction(status -> lastWorkbenchStatus = status);
        workbenchPage = syncRegistrar().actionS2C(
                "dysonWorkbenchPage", DysonWorkbenchOrderPage.CODEC)
                .onClientAction(page -> lastWorkbenchPage = page);
        workbenchList = syncRegistrar().actionC2S("dysonWorkbenchList", StreamCodecs.intValue())
                .onServerAction(this::listOrders);
        workbenchOrderAction = syncRegistrar().actionC2S(
                "dysonWorkbenchOrderAction", StreamCodecs.string())
                .onServerAction(this::actOnOrder);
        cpuOrdersResponse = syncRegistrar().actionS2C(
                "dysonCpuOrdersResponse", DysonCpuOrderPage.CODEC)
                .onClientAction(page -> cpuOrdersPage = page);
        cpuOrdersRequest = syncRegistrar().actionC2S(
                "dysonCpuOrdersRequest", StreamCodecs.intValue())
                .onServerAction(this::listCpuOrders);
        cpuOrdersAction = syncRegistrar().actionC2S(
                "dysonCpuOrdersAction", StreamCodecs.string())
                .onServerAction(this::actOnCpuOrder);
        cookingOrdersResponse = syncRegistrar().actionS2C(
                "dysonCookingOrdersResponse", StreamCodecs.intValue())
                .onClientAction(value -> cookingOrdersReply = value);
        cookingOrdersRequest = syncRegistrar().actionC2S(
                "dysonCookingOrdersRequest", StreamCodecs.intValue())
                .onServerAction(this::listCookingOrders);
    }

    /**
     * Pre-increments, so serials start at 1 and match the range the server accepts.
     */
    int requestCookingOrders() {
        int serial = ++cookingOrdersSerial;
        cookingOrdersRequest.send(serial);
        return serial;
    }

    int cookingOrdersReply() {
        return cookingOrdersReply;
    }

    /**
     * Server side. The serial must be 1..1073741823 (2^30 - 1) so that shifting it left by one
     * still gives a positive int; requests under 10 player ticks apart are dropped without a
     * reply. Example: serial 5 on an active network replies (5 << 1) | 1 = 11; if inactive, 10.
     */
    private void listCookingOrders(int declared) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!isCurrent(player) || declared <= 0 || declared > 1_073_741_823
                || player.field_70173_aa - lastCookingOrdersTick < 10) {
            return;
        }
        lastCookingOrdersTick = player.field_70173_aa;
        IGridNode node = getNetworkNode();
        boolean can =
                DysonIntegrationSettings.isAeNetworkEnabled()
                && node != null
                && node.isActive();
        cookingOrdersResponse.send((declared << 1) | (can ? 1 : 0));
    }

    void requestCpuOrders(int page) {
        cpuOrdersRequest.send(page);
    }

    DysonCpuOrderPage cpuOrdersPage() {
        return cpuOrdersPage;
    }

    /**
     * Client side. The message is the 36-character snapshot, '|', one action character, then the
     * row id, which is the layout the server handler parses by fixed offsets.
     */
    void actOnCpuOrder(DysonCpuOrderPage page, DysonCpuOrderPage.Row row, char action) {
        cpuOrdersAction.send(page.snapshot + "|" + action + row.id);
    }

    /**
     * Returns null unless the node is active and the grid's security cache grants CRAFT to the
     * player, so every CPU read or action is gated by that permission.
     */
    private IGrid cpuOrderGrid(EntityPlayer player) {
        IGridNode node = getNetworkNode();
        if (!isCurrent(player) || node == null || !node.isActive()) return null;

        IGrid grid = node.getGrid();
        ISecurityGrid security =
                grid == null ? null : grid.getCache(ISecurityGrid.class);
        return security == null || !security.hasPermission(player, SecurityPermissions.CRAFT)
                ? null
                : grid;
    }

    /**
     * Server side. The grid, possibly null, and the tick are stored together with the page, and
     * the pair is what later actions must match.
     */
    private void listCpuOrders(int page) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!isCurrent(player)) return;

        cpuOrdersGrid = cpuOrderGrid(player);
        cpuOrdersTick = player.field_70173_aa;
        cpuOrdersPage = DysonCpuOrderPage.readGrid(cpuOrdersGrid, page);
        cpuOrdersResponse.send(cpuOrdersPage);
    }

    /**
     * Length bounds follow the layout: more than 38 characters means the row id has at least one
     * character, and fewer than 130 caps it at 91. Index 36 is the separator, 37 the action, 38
     * onward the craft id.
     */
    private void actOnCpuOrder(String message) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!isCurrent(player) || cpuOrdersPage == null
                || message.length() <= 38 || message.length() >= 36 + 1 + 2 + 91) return;

        int page = cpuOrdersPage.index;
        IGrid grid = cpuOrderGrid(player);
        // The snapshot binds the action to the list last shown to the player on
        // the same grid, within a short time window.
        if (grid == null || grid != cpuOrdersGrid
                || player.field_70173_aa < cpuOrdersTick
                || player.field_70173_aa - cpuOrdersTick > 100) {
            listCpuOrders(page);
            return;
        }
        if (cpuOrdersPage.snapshot.length() != 36
                || !message.startsWith(cpuOrdersPage.snapshot + "|")) {
            listCpuOrders(page);
            return;
        }

        char action = message.charAt(37);
        String craftId = message.substring(38);
        // The id must appear on the page the player saw, and the CPU must still run that job with
        // the same paused state as the row. A row that changed since listing matches no CPU and
        // nothing is done.
        for (DysonCpuOrderPage.Row row : cpuOrdersPage.rows) {
            if (!row.id.equals(craftId)) continue;
            ICraftingGrid crafting = grid.getCache(ICraftingGrid.class);
            for (ICraftingCPU candidate : crafting.getCpus()) {
                if (!(candidate instanceof CraftingCPUCluster)) continue;
                CraftingCPUCluster cpu = (CraftingCPUCluster) candidate;
                ICraftingLink job = DysonCpuOrderPage.activeLink(cpu, grid);
                if (job == null || !craftId.equals(job.getCraftingID())
                        || cpu.isSuspended() != row.paused) continue;
                // 'c' cancels; 'p' only suspends a running row and 'r' only resumes a paused one,
                // so a repeated click cannot toggle the state back.
                if (action == 'c') cpu.cancel();
                else if ((action == 'p' && !row.paused)
                        || (action == 'r' && row.paused)) {
                    cpu.setSuspended(!row.paused);
                    cpu.markDirty();
                }
                break;
            }
            break;
        }
        // Relisting after an action also renews the snapshot and tick, so the next action must be
        // made against the updated list.
        listCpuOrders(page);
    }

    /**
     * Returns the serial the client must pass to submitPreview once a ready preview for it
     * arrives.
     */
    int requestWorkbenchPreview(String output, String amount, int page) {
        int requestSerial = ++workbenchSerial;
        workbenchQuery.send(new DysonWorkbenchPreview.Query(
                requestSerial, page, output, amount));
        return requestSerial;
    }

    DysonWorkbenchPreview workbenchPreview() {
        return lastWorkbenchPreview;
    }

    void submitPreview(int serial) {
        // Cleared until the server replies with a status.
        lastWorkbenchStatus = "";
        workbenchSubmit.send(serial);
    }

    /**
     * Nulling the page lets the caller tell that a reply for this index has not come yet.
     */
    void requestOrderPage(int index) {
        lastWorkbenchPage = null;
        workbenchList.send(index);
    }

    void requestOrderAction(UUID orderId, char action) {
        lastWorkbenchStatus = "";
        // One action character followed by the 36-character UUID string gives the fixed
        // 37-character message actOnOrder expects.
        workbenchOrderAction.send(Character.toString(action) + orderId);
    }

    String workbenchStatus() {
        return lastWorkbenchStatus;
    }

    DysonWorkbenchOrderPage workbenchPage() {
        return lastWorkbenchPage;
    }

    /**
     * Server side. Previews are limited to one per 10 world ticks; a busy reply leaves any earlier
     * review in place. Only a "ready" preview becomes the review, under a fresh random id and the
     * current time; any other status clears it, so a later submit reports "stale".
     */
    private void previewWorkbench(DysonWorkbenchPreview.Query query) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (player.field_70170_p.field_72995_K || player.field_71070_bA != this || !func_75145_c(player)) return;
        if (!DysonIntegrationSettings.isAeNetworkEnabled()) {
            reviewedQuery = null;
            reviewedPlan = null;
            reviewedId = null;
            workbenchResponse.send(
                    DysonWorkbenchPreview.status(query.serial, "network"));
            return;
        }

        long now = player.field_70170_p.func_82737_E();
        if (lastWorkbenchQuery != Long.MIN_VALUE
                && now - lastWorkbenchQuery < 10L) {
            workbenchResponse.send(
                    DysonWorkbenchPreview.status(query.serial, "busy"));
            return;
        }
        lastWorkbenchQuery = now;

        DysonWorkbenchPlanner.Evaluation evaluation = DysonWorkbenchPlanner.evaluate(
                getNetworkNode(), itemMonitor(), playerSource(), query);
        DysonWorkbenchPreview preview = evaluation.preview;
        if ("ready".equals(preview.status)) {
            reviewedQuery = query;
            reviewedPlan = evaluation;
            reviewedId = UUID.randomUUID();
            reviewedAt = now;
        } else {
            reviewedQuery = null;
            reviewedPlan = null;
            reviewedId = null;
        }
        workbenchResponse.send(preview);
    }

    /**
     * Server side. The serial must equal the reviewed query's serial and the review must be at
     * most 200 world ticks old; otherwise "stale". The review is not cleared here, so the same
     * serial can be sent again within that window.
     */
    private void submitWorkbench(int serial) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!isCurrent(player)) return;
        if (!DysonIntegrationSettings.isAeNetworkEnabled()) {
            workbenchStatus.send("network");
            return;
        }
        if (reviewedQuery == null || reviewedPlan == null || reviewedPlan.plan == null
                || reviewedQuery.serial != serial
                || player.field_70170_p.func_82737_E() - reviewedAt
                > 200L) {
            workbenchStatus.send("stale");
            return;
        }
        DysonWorkbenchExecution execution = DysonWorkbenchExecution.open(
                getNetworkNode(), itemMonitor(), playerSource());
        if (execution == null) {
            // The review stays available for a retry.
            workbenchStatus.send("network");
            return;
        }
        String identity = terminal.orderIdentity();
        // An order already submitted for this review reports its status instead
        // of being submitted again.
        DysonWorkbenchOrders.Order exact = execution.owned(reviewedId, identity);
        if (exact != null) {
            workbenchStatus.send(DysonWorkbenchExecution.status(exact));
            return;
        }
        // Re-check the reviewed plan against the current network before submitting.
        String fresh = DysonWorkbenchPlanner.checkReviewed(getNetworkNode(), reviewedPlan);
        if (!fresh.isEmpty()) {
            workbenchStatus.send(fresh);
            return;
        }
        // Persist the terminal's order identity before the order refers to it.
        try {
            terminal.checkpointOrderIdentity();
        } catch (IllegalStateException saveFailed) {
            LOGGER.warn(
                    "Could not save the terminal before submitting a workbench order",
                    saveFailed);
            workbenchStatus.send("network");
            return;
        }
        workbenchStatus.send(execution.submit(reviewedId, identity, reviewedPlan.plan));
    }

    private void listOrders(int index) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!isCurrent(player)) return;
        // Pending orders are filtered by both the player's UUID and this terminal's order
        // identity, then cut to the requested page.
        DysonWorkbenchOrders data = DysonWorkbenchOrders.get(player.field_70170_p);
        workbenchPage.send(DysonWorkbenchOrderPage.of(
                index, data.pending(player.func_110124_au(), terminal.orderIdentity())));
    }

    /**
     * Server side. Exactly 37 characters: an action character and a parseable UUID. 'v' confirms a
     * review, while 'r' and 'c' call recover with the cancel flag true only for 'c'.
     */
    private void actOnOrder(String message) {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!isCurrent(player) || message.length() != 37) return;
        char action = message.charAt(0);
        if (action != 'r' && action != 'c' && action != 'v') return;
        UUID orderId;
        try {
            orderId = UUID.fromString(message.substring(1));
        } catch (IllegalArgumentException malformed) {
            return;
        }
        DysonWorkbenchExecution execution = DysonWorkbenchExecution.open(
                getNetworkNode(), itemMonitor(), playerSource());
        if (execution == null) {
            workbenchStatus.send("network");
            return;
        }
        String identity = terminal.orderIdentity();
        workbenchStatus.send(action == 'v'
                ? execution.confirmReview(orderId, identity)
                : execution.recover(orderId, identity, action == 'c'));
    }

    /**
     * Server side only, and only while this is the player's open container and it still passes
     * func_75145_c; every server handler starts with this check.
     */
    private boolean isCurrent(EntityPlayer player) {
        return !player.field_70170_p.field_72995_K && player.field_71070_bA == this && func_75145_c(player);
    }

    /**
     * Null when the action source is not a player.
     */
    private PlayerSource playerSource() {
        return getActionSource() instanceof PlayerSource ? (PlayerSource) getActionSource() : null;
    }

    /**
     * Null when the item inventory is not a NetworkMonitor; the cast is unchecked, as item stacks
     * are assumed for this inventory.
     */
    private NetworkMonitor<IAEItemStack> itemMonitor() {
        if (!(terminal.getItemInventory() instanceof NetworkMonitor)) return null;
        @SuppressWarnings("unchecked")
        NetworkMonitor<IAEItemStack> monitor =
                (NetworkMonitor<IAEItemStack>) terminal.getItemInventory();
        return monitor;
    }

    public PrimaryGui createPrimaryGui() {
        // Reopening from the primary GUI goes through DysonAETerminal.open for the same host and
        // side instead of reusing this container.
        return new PrimaryGui(null, terminal.getPrimaryGuiIcon(), host, side) {
            public void open(EntityPlayer guiPlayer) {
                DysonAETerminal.open(guiPlayer, DysonAETerminalContainer.this.host, side);
            }
        };
    }

    /**
     * Besides the base check, the player must own this container and the terminal now found at
     * host and side must be this very instance, so a removed or replaced terminal fails it.
     */
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return super.func_75145_c(player)
                && player == getInventoryPlayer().field_70458_d
                && DysonAETerminal.find(player, host, side) == terminal;
    }

    /**
     * Server side, a failed interaction check marks the container invalid and returns before the
     * base sync runs. A missing or inactive node forces a rebuild on every call with an empty map,
     * so the client drops its amounts at once rather than up to 10 ticks later.
     */
    @Override
    public void func_75142_b() {
        EntityPlayer player = getInventoryPlayer().field_70458_d;
        if (!player.field_70170_p.field_72995_K) {
            if (!func_75145_c(player)) {
                setValidContainer(false);
                return;
            }
            IGridNode node = getNetworkNode();
            long time = player.field_70170_p.func_82737_E();
            if (time >= nextUpdate || node == null || !node.isActive()) {
                nextUpdate = time + 10;
                Map<IAEStack<?>, DysonStorageAmount> snapshot = new LinkedHashMap<>();
                if (node != null && node.isActive()) {
                    if (terminal.getItemInventory() instanceof NetworkMonitor) {
                        DysonTerminalAmounts.collect(
                                (NetworkMonitor) terminal.getItemInventory(), snapshot);
                    }
                    if (terminal.getFluidInventory() instanceof NetworkMonitor) {
                        DysonTerminalAmounts.collect(
                                (NetworkMonitor) terminal.getFluidInventory(), snapshot);
                    }
                }
                exactSync.set(encode(snapshot));
            }
        }
        super.func_75142_b();
    }

    BigInteger exactAmount(IAEStack<?> row) {
        DysonStorageAmount amount = storageAmount(row);
        return amount == null ? null : amount.asInteger();
    }

    DysonStorageAmount storageAmount(IAEStack<?> row) {
        return clientAmounts.get(row);
    }

    /**
     * The length prefix is a var-int of at most three bytes, matching readSnapshot.
     */
    static void writeSnapshot(ByteBuf data, byte[] snapshot) {
        ByteBufUtils.writeVarInt(data, snapshot.length, 3);
        data.writeBytes(snapshot);
    }

    /**
     * Rejects lengths over SYNC_BYTES or beyond the readable bytes before allocating, so a bad
     * prefix cannot force a large array.
     */
    static byte[] readSnapshot(ByteBuf data) throws IOException {
        int length = ByteBufUtils.readVarInt(data, 3);
        if (length < 0 || length > SYNC_BYTES || length > data.readableBytes()) {
            throw new IOException(
                    "Invalid Dyson terminal snapshot length: " + length);
        }
        byte[] snapshot = new byte[length];
        data.readBytes(snapshot);
        return snapshot;
    }

    /**
     * Each row is a zero-size template stack, with requestable count 0 and not craftable, then a
     * var-int length and that many big-endian two's-complement bytes. BigInteger.toByteArray
     * always returns at least one byte, so length 0 is free to mark an NBT-encoded non-integer
     * amount. Each row is written in place and rolled back by resetting the writer index.
     */
    static byte[] encode(Map<IAEStack<?>, DysonStorageAmount> amounts) {
        ByteBuf data = Unpooled.buffer();
        try {
            for (Map.Entry<IAEStack<?>, DysonStorageAmount> entry : amounts.entrySet()) {
                int row = data.writerIndex();
                BigInteger exact = entry.getValue().asInteger();
                try {
                    IAEStack<?> template = entry.getKey().copy();
                    template.setStackSize(0);
                    template.setCountRequestable(0);
                    template.setCraftable(false);
                    IAEStack.writeToPacketGeneric(data, template);
                    if (exact == null) {
                        // A zero length marks an amount that is not an integer;
                        // it follows as NBT.
                        ByteBufUtils.writeVarInt(data, 0, 3);
                        NBTTagCompound value = new NBTTagCompound();
                        entry.getValue().write(value, "amount");
                        ByteBufUtils.writeTag(data, value);
                    } else {
                        byte[] integer = exact.toByteArray();
                        // An integer this large could never fit, so the row is dropped and later
                        // rows are still tried.
                        if (integer.length >= SYNC_BYTES) {
                            data.writerIndex(row);
                            continue;
                        }
                        ByteBufUtils.writeVarInt(data, integer.length, 3);
                        data.writeBytes(integer);
                    }
                    // A row that pushes the buffer past SYNC_BYTES is rolled back, but the loop
                    // goes on, so smaller rows after it can still fit.
                    if (data.writerIndex() > SYNC_BYTES) {
                        data.writerIndex(row);
                    }
                } catch (IOException skippedTransientRow) {
                    // Drop only the row that failed to encode.
                    data.writerIndex(row);
                }
            }
            byte[] encoded = new byte[data.readableBytes()];
            data.readBytes(encoded);
            return encoded;
        } finally {
            data.release();
        }
    }

    /**
     * All-or-nothing: a null stack, a bad length, a missing tag, a zero or negative amount, or a
     * read past the end yields an empty map rather than a partial one. An empty array decodes to
     * an empty map.
     */
    static Map<IAEStack<?>, DysonStorageAmount> decode(byte[] encoded) {
        Map<IAEStack<?>, DysonStorageAmount> amounts = new LinkedHashMap<>();
        ByteBuf data = Unpooled.wrappedBuffer(encoded);
        try {
            while (data.isReadable()) {
                IAEStack<?> stack =
                        IAEStack.fromPacketGeneric(data);
                int length = ByteBufUtils.readVarInt(data, 3);
                if (stack == null || length < 0 || length > data.readableBytes()) return Collections.emptyMap();
                DysonStorageAmount amount;
                if (length == 0) {
                    NBTTagCompound value = ByteBufUtils.readTag(data);
                    if (value == null) return Collections.emptyMap();
                    amount = DysonStorageAmount.read(value, "amount");
                } else {
                    byte[] number = new byte[length];
                    data.readBytes(number);
                    amount = DysonStorageAmount.integer(new BigInteger(number));
                }
                if (amount.signum() <= 0) return Collections.emptyMap();
                amounts.put(stack, amount);
            }
            return amounts;
        } catch (IOException | IndexOutOfBoundsException | ArithmeticException malformed) {
            return Collections.emptyMap();
        } finally {
            data.release();
        }
    }
}
