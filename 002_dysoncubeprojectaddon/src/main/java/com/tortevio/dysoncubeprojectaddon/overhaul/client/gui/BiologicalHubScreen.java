/*
 * Shows a biological capture or processing block's state from server snapshot packets, lists
 * capture targets or processing outputs, and sends each button press or list click to the server
 * as an action string. updateData turns a packet into the target and output lists and then
 * refreshes button text, visibility and enabled state. A tick counter asks for a refresh every 20
 * ticks. Each send stamps a new request id, and acceptResponse applies only the reply carrying the
 * current id. Layout is defined in fixed panel units and scaled to fit the window. In joint mode
 * one packet carries both sides, and the capture and processing tabs choose which side is shown
 * and how actions are prefixed.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundBiologicalHubPacket;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * All positions in this class are panel-local units on a 540-wide panel; scaledX, scaledY and
 * scaledSize map them to screen pixels, and localMouseX and localMouseY map mouse positions back.
 */
public final class BiologicalHubScreen extends Screen {
    private static final int GUI_WIDTH = 540;
    private static final int GUI_HEIGHT = 448;
    /**
     * The joint layout is taller so the joint card drawn from y 508 with height 84 fits inside the
     * panel.
     */
    private static final int JOINT_GUI_HEIGHT = 608;
    private static final int LIST_X = 18, LIST_Y = 48, LIST_WIDTH = 238, LIST_HEIGHT = 218;
    /**
     * The list shows VISIBLE_ROWS rows per page; scroll counts whole pages, not single rows.
     */
    private static final int ROW_HEIGHT = 24, VISIBLE_ROWS = 8;
    /**
     * Static, so ids keep rising across every screen instance and a reply meant for an earlier
     * screen or click cannot match a newer requestId.
     */
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Packed block position, compared directly with the packet's blockPos so replies for other
     * blocks are ignored.
     */
    private final long blockPos;
    /**
     * Not final: switchPage flips it in joint mode, which changes the list, the details and the
     * action prefixes.
     */
    private boolean processing;
    /**
     * Starts empty, so isJoint() is false until a packet with a true "controller" flag arrives.
     */
    private CompoundTag jointData = new CompoundTag();
    /**
     * The raw joint packet is kept so switchPage can rebuild the view for the other side without
     * waiting for the server.
     */
    private ClientboundOpenBiologicalHubPacket jointPacket;
    private final List<ResourceLocation> targets = new ArrayList<>();
    private final List<OutputOption> outputOptions = new ArrayList<>();
    /**
     * The packet actually displayed; in joint mode this is the per-side snapshot rebuilt from
     * jointData, not the packet received.
     */
    private ClientboundOpenBiologicalHubPacket latestPacket;
    private record OutputOption(ItemStack stack, String amount) { }

    private Button toggleButton, ascensionButton, nextButton, takeOutputButton;
    private Button captureTabButton, processingTabButton;
    private Button assembleButton, disassembleButton, discoverProcessingButton, clearCaptureButton, clearProcessingButton;
    private Button jointToggleButton, captureToggleButton, processingToggleButton, leaveJointButton;
    private Button parallelUpgradeButton, outputUpgradeButton, energyUpgradeButton;
    private int scroll, refreshTicks;
    private long requestId;
    private float uiScale = 1.0F;
    private int panelLeft, panelTop, viewportWidth, viewportHeight;

    /**
     * The flag picks the title key and the starting page; blockPos ties every request and accepted
     * reply to one block.
     */
    public BiologicalHubScreen(long blockPos, boolean processing) {
        super(Component.m_237115_(processing
                ? "gui.dysoncubeproject.biological_processing.title"
                : "gui.dysoncubeproject.biological_catch.title"));
        this.blockPos = blockPos;
        this.processing = processing;
    }

    public long getBlockPos() { return blockPos; }

    /**
     * Rejects replies for another block, replies with id 0 and replies older than the latest send,
     * so a stale refresh cannot overwrite the result of a newer click.
     */
    public void acceptResponse(ClientboundOpenBiologicalHubPacket packet) {
        if (packet.blockPos == blockPos && packet.requestId != 0L && packet.requestId == requestId) updateData(packet);
    }

    /**
     * Rebuilds all displayed state from one packet and must run before the lists, details and
     * button states reflect new data; scroll is clamped afterwards because the lists may have
     * shrunk.
     */
    public void updateData(ClientboundOpenBiologicalHubPacket packet) {
        // A joint packet is unpacked into the snapshot of the currently selected side, and
        // everything below works on that snapshot.
        if (packet.jointData != null && packet.jointData.m_128471_("controller")) {
            this.jointPacket = packet;
            this.jointData = packet.jointData.m_6426_();
            String side = processing ? "processing" : "capture";
            // The side name matches the page, so the capture page reads jointData's "capture"
            // compound and the processing page reads "processing".
            packet = ClientboundOpenBiologicalHubPacket.fromSnapshotTag(blockPos, jointData.m_128469_(side));
            // 10 = compound tag type
            if (!jointData.m_128425_(side, Tag.TAG_COMPOUND)) packet.status = "inactive";
        }
        // Both lists are cleared before refilling, so entries from the previous packet or page
        // never remain.
        latestPacket = packet;
        targets.clear();
        outputOptions.clear();
        // targetIds is a ';'-separated list; a null or blank value leaves the list empty, and
        // entries whose parse call returns null are skipped.
        if (packet.targetIds != null && !packet.targetIds.isBlank()) {
            for (String value : packet.targetIds.split(";")) {
                ResourceLocation id = ResourceLocation.m_135820_(value);
                if (id != null) targets.add(id);
            }
        }
        // Output options are read only on the processing page and only when the checked Minecraft
        // field is non-null; otherwise the list stays empty and the "no output options" help is
        // drawn.
        if (processing && packet.outputOptions != null && packet.outputOptions.m_128425_("options", Tag.TAG_LIST)
                && Minecraft.m_91087_().f_91073_ != null) {
            ListTag options = packet.outputOptions.m_128437_("options", Tag.TAG_COMPOUND);
            for (int index = 0; index < options.size(); index++) {
                CompoundTag option = options.m_128728_(index);
                ItemStack stack = option.m_128425_("stack", Tag.TAG_COMPOUND)
                        ? ItemStack.m_41712_(option.m_128469_("stack")) : ItemStack.f_41583_;
                // Empty stacks are dropped, so a stored option reaches the list only if it yields
                // a non-empty item.
                if (!stack.m_41619_()) outputOptions.add(new OutputOption(stack, option.m_128461_("amount")));
            }
        }
        // Labels are refreshed last because they read latestPacket and jointData, which are set
        // above.
        clampScroll();
        updateButtonLabels();
    }

    @Override
    protected void m_7856_() {
        // The coordinates given here are starting values only; updateLayout replaces every
        // button's position and size in scaled screen units.
        toggleButton = m_142416_(DCPButton.create(276, 292, 118, 22, Component.m_237119_(),
                button -> send("toggle", ""), DCPUiTheme.GREEN));
        ascensionButton = m_142416_(DCPButton.create(400, 292, 122, 22, Component.m_237119_(),
                button -> send("ascension", ""), DCPUiTheme.PURPLE));
        ascensionButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "gui.dysoncubeproject.biological.ascension.description")));
        nextButton = m_142416_(DCPButton.create(276, 320, 118, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.next"), button -> send("next", ""),
                DCPUiTheme.BLUE));
        takeOutputButton = m_142416_(DCPButton.create(400, 320, 122, 22,
            Component.m_264568_("gui.dysoncubeproject.biological.take_output", "取出一组"),
                button -> send("take_output", ""), DCPUiTheme.CYAN));
        takeOutputButton.m_257544_(Tooltip.m_257550_(Component.m_264568_(
            "gui.dysoncubeproject.biological.take_output_help",
            "取出缓存中的一组到背包，未装下的留在缓存。也可用漏斗、物品管道或 AE 输入总线抽取。连接有效 ME 后自动导出；戴森盘支持整笔大数，普通盘仍受容量限制。")));
        captureTabButton = m_142416_(DCPButton.create(18, 292, 114, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.capture"), button -> switchPage(false),
                DCPUiTheme.CYAN));
        processingTabButton = m_142416_(DCPButton.create(142, 292, 114, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.processing"), button -> switchPage(true),
                DCPUiTheme.PURPLE));
        assembleButton = m_142416_(DCPButton.create(18, 320, 114, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.discover_capture"),
                button -> send("discover_capture", ""), DCPUiTheme.GREEN));
        assembleButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dysoncubeproject.biological.joint.build_help")));
        discoverProcessingButton = m_142416_(DCPButton.create(142, 320, 114, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.discover_processing"),
                button -> send("discover_processing", ""), DCPUiTheme.PURPLE));
        discoverProcessingButton.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("gui.dysoncubeproject.biological.joint.discover_help")));
        disassembleButton = m_142416_(DCPButton.create(142, 320, 114, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.disassemble"),
                button -> send("disassemble", ""), DCPUiTheme.BLUE));
        clearCaptureButton = m_142416_(DCPButton.create(18, 376, 238, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.clear_capture"),
                button -> send("clear_capture", ""), DCPUiTheme.CYAN));
        clearProcessingButton = m_142416_(DCPButton.create(276, 376, 246, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.clear_processing"),
                button -> send("clear_processing", ""), DCPUiTheme.PURPLE));
        jointToggleButton = m_142416_(DCPButton.create(400, 408, 122, 22, Component.m_237119_(),
                button -> send("joint_toggle", ""), DCPUiTheme.GREEN));
        captureToggleButton = m_142416_(DCPButton.create(276, 320, 118, 22, Component.m_237119_(),
                button -> send("capture:toggle", ""), DCPUiTheme.GREEN));
        processingToggleButton = m_142416_(DCPButton.create(400, 320, 122, 22, Component.m_237119_(),
                button -> send("processing:toggle", ""), DCPUiTheme.PURPLE));
        leaveJointButton = m_142416_(DCPButton.create(18, 320, 238, 22,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.leave"), button -> send("leave_joint", ""),
                DCPUiTheme.BLUE));
        leaveJointButton.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("gui.dysoncubeproject.biological.joint.leave_help")));
        parallelUpgradeButton = m_142416_(DCPButton.create(28, 384, 156, 22, Component.m_237119_(),
                button -> send("upgrade_parallel", ""), DCPUiTheme.CYAN));
        outputUpgradeButton = m_142416_(DCPButton.create(194, 384, 156, 22, Component.m_237119_(),
                button -> send("upgrade_output", ""), DCPUiTheme.PURPLE));
        energyUpgradeButton = m_142416_(DCPButton.create(360, 384, 152, 22, Component.m_237119_(),
                button -> send("upgrade_energy", ""), DCPUiTheme.GREEN));
        // Layout runs before labels so the buttons are placed; labels return early while
        // latestPacket is still null, leaving the buttons' initial labels and states.
        updateLayout();
        updateButtonLabels();
        m_7522_(null);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Counts ticks and sends "refresh" every 20th one; the reply goes through acceptResponse
        // like any other action.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            send("refresh", "");
        }
    }

    /**
     * Recomputes layout every frame so a window resize takes effect at once, then draws panel
     * content under a translate-and-scale transform and the buttons in plain screen coordinates.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        updateLayout();
        DCPUiTheme.drawBackdrop(guiGraphics, viewportWidth, viewportHeight);
        // Mouse positions are turned into panel units so hover tests match the scaled drawing.
        int logicalMouseX = localMouseX(mouseX);
        int logicalMouseY = localMouseY(mouseY);
        // Translates to panelLeft and panelTop and scales by uiScale, so the draw calls below can
        // use unscaled panel coordinates.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(panelLeft, panelTop, 0);
        guiGraphics.m_280168_().m_85841_(uiScale, uiScale, 1.0F);
        DCPUiTheme.drawPanel(guiGraphics, 0, 0, GUI_WIDTH, panelHeight(),
                processing ? DCPUiTheme.PURPLE : DCPUiTheme.CYAN);
        DCPUiTheme.drawFitted(guiGraphics, f_96547_,
                isJoint() ? Component.m_237115_("gui.dysoncubeproject.biological.joint.title") : m_96636_(),
                18, 10, 504, processing ? DCPUiTheme.PURPLE : DCPUiTheme.CYAN);
        drawTargetList(guiGraphics, logicalMouseX, logicalMouseY);
        drawDetails(guiGraphics);
        drawUpgrades(guiGraphics);
        if (isJoint()) drawJointDetails(guiGraphics);
        // The transform is removed before the widgets are drawn because setBounds already placed
        // them in scaled screen coordinates.
        guiGraphics.m_280168_().m_85849_();
        guiGraphics.m_280262_();
        for (Renderable renderable : f_169369_) renderable.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // The item tooltip is drawn after the widgets so it appears on top; the hover box covers
        // exactly VISIBLE_ROWS rows, so row is always 0 to 7 here.
        if (inside(logicalMouseX, logicalMouseY, LIST_X + 8, LIST_Y + 30, LIST_WIDTH - 16, VISIBLE_ROWS * ROW_HEIGHT)) {
            // Example: logical y 128 gives row (128 - 48 - 30) / 24 = 2; with scroll 1 the index
            // is 1 * 8 + 2 = 10.
            int row = (logicalMouseY - LIST_Y - 30) / ROW_HEIGHT;
            int index = scroll * VISIBLE_ROWS + row;
            // The tooltip uses raw screen mouse coordinates because the scale transform has
            // already been removed.
            if (processing && index < outputOptions.size()) guiGraphics.m_280153_(f_96547_, outputOptions.get(index).stack(), mouseX, mouseY);
            else if (!processing && index < targets.size()) {
                ItemStack stack = spawnEgg(targets.get(index));
                if (!stack.m_41619_()) guiGraphics.m_280153_(f_96547_, stack, mouseX, mouseY);
            }
        }
    }

    /**
     * Draws one page of the list for the current side; the processing and capture branches share
     * row geometry so the hit tests in the click and render methods line up with the drawn rows.
     */
    private void drawTargetList(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        DCPUiTheme.drawCard(guiGraphics, LIST_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT, DCPUiTheme.CYAN);
        Component title = Component.m_237110_(processing
                ? "gui.dysoncubeproject.biological.output_options"
                : "gui.dysoncubeproject.biological.targets", processing ? outputOptions.size() : targets.size());
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, title, LIST_X + 10, LIST_Y + 8,
                LIST_WIDTH - 20, DCPUiTheme.TEXT);
        if (processing) {
            // With no options the list shows two help texts and returns early, so no rows or page
            // counter are drawn.
            if (outputOptions.isEmpty()) {
            DCPUiTheme.drawCrispWordWrap(guiGraphics, f_96547_,
                Component.m_237115_("gui.dysoncubeproject.biological.no_output_options"),
                LIST_X + 10, LIST_Y + 40, LIST_WIDTH - 20, DCPUiTheme.TEXT_MUTED);
            DCPUiTheme.drawCrispWordWrap(guiGraphics, f_96547_,
                Component.m_264568_("gui.dysoncubeproject.biological.processing_link_help",
                "将同所有者或同团队的有效捕捉机贴邻放置，或用管道输入刷怪蛋；再在左侧选择固定产物。未选产物或能量不足不会消耗蛋。"),
                LIST_X + 10, LIST_Y + 72, LIST_WIDTH - 20, DCPUiTheme.TEXT_MUTED);
                return;
            }
            // Rows start at page scroll times VISIBLE_ROWS; the loop stops at the list end, so the
            // last page may have fewer rows.
            int first = scroll * VISIBLE_ROWS;
            for (int row = 0; row < VISIBLE_ROWS; row++) {
                int index = first + row;
                if (index >= outputOptions.size()) break;
                OutputOption option = outputOptions.get(index);
                int rowY = LIST_Y + 30 + row * ROW_HEIGHT;
                DCPUiTheme.drawSidebarItem(guiGraphics, LIST_X + 8, rowY, LIST_WIDTH - 16, ROW_HEIGHT - 2,
                        latestPacket != null && latestPacket.selectedOutput == index, DCPUiTheme.CYAN);
                guiGraphics.m_280480_(option.stack(), LIST_X + 14, rowY + 3);
                Component output = Component.m_237110_("gui.dysoncubeproject.biological.output_option",
                        option.stack().m_41786_(), option.amount());
                DCPUiTheme.drawFitted(guiGraphics, f_96547_, output, LIST_X + 38, rowY + 5,
                        LIST_WIDTH - 56, DCPUiTheme.TEXT);
            }
            // The page indicator appears only with more than one page, for example 9 options give
            // maximum (9 - 1) / 8 = 1 and show page x of 2.
            int maximum = Math.max(0, (outputOptions.size() - 1) / VISIBLE_ROWS);
            if (maximum > 0) {
                Component page = Component.m_237110_("gui.dysoncubeproject.biological.scroll", scroll + 1, maximum + 1);
                DCPUiTheme.drawRightFitted(guiGraphics, f_96547_, page, LIST_X + LIST_WIDTH - 10,
                        LIST_Y + LIST_HEIGHT - 16, LIST_WIDTH - 20, DCPUiTheme.TEXT_MUTED, false);
            }
            return;
        }
        int first = scroll * VISIBLE_ROWS;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = first + row;
            if (index >= targets.size()) break;
            ResourceLocation id = targets.get(index);
            // The capture row is highlighted by comparing the id's string form with the packet's
            // selectedTarget.
            boolean selected = latestPacket != null && id.toString().equals(latestPacket.selectedTarget);
            int rowY = LIST_Y + 30 + row * ROW_HEIGHT;
            DCPUiTheme.drawSidebarItem(guiGraphics, LIST_X + 8, rowY, LIST_WIDTH - 16, ROW_HEIGHT - 2, selected,
                    DCPUiTheme.CYAN);
            ItemStack stack = spawnEgg(id);
            guiGraphics.m_280480_(stack, LIST_X + 14, rowY + 3);
            DCPUiTheme.drawFitted(guiGraphics, f_96547_, entityName(id), LIST_X + 38, rowY + 5,
                    LIST_WIDTH - 56, DCPUiTheme.TEXT);
            // When no spawn egg exists for the entity, hovering the row overdraws the name with
            // the raw id in gold so the player can still identify it.
            if (inside(mouseX, mouseY, LIST_X + 8, rowY, LIST_WIDTH - 16, ROW_HEIGHT - 2) && stack.m_41619_()) {
                DCPUiTheme.drawFitted(guiGraphics, f_96547_, Component.m_237113_(id.toString()), LIST_X + 38,
                        rowY + 5, LIST_WIDTH - 56, DCPUiTheme.GOLD);
            }
        }
        int maximum = Math.max(0, (targets.size() - 1) / VISIBLE_ROWS);
        if (maximum > 0) {
            Component page = Component.m_237110_("gui.dysoncubeproject.biological.scroll", scroll + 1, maximum + 1);
            DCPUiTheme.drawRightFitted(guiGraphics, f_96547_, page, LIST_X + LIST_WIDTH - 10,
                    LIST_Y + LIST_HEIGHT - 16, LIST_WIDTH - 20, DCPUiTheme.TEXT_MUTED, false);
        }
    }

    /**
     * Draws the status column for the selected entity; before the first packet arrives it shows
     * only a waiting message.
     */
    private void drawDetails(GuiGraphics guiGraphics) {
        int left = 276; DCPUiTheme.drawCard(guiGraphics, left, LIST_Y, 246, 210, DCPUiTheme.BLUE);
        if (latestPacket == null) { DCPUiTheme.drawCrispString(guiGraphics, f_96547_, Component.m_237115_("gui.dysoncubeproject.biological.waiting"), left + 12, LIST_Y + 14, DCPUiTheme.TEXT_MUTED, false); return; }
        // A null or unparseable selectedTarget yields a null id, which shows an empty icon and the
        // no-input or no-target label instead of an entity name.
        ResourceLocation id = ResourceLocation.m_135820_(latestPacket.selectedTarget);
        ItemStack stack = id == null ? ItemStack.f_41583_ : spawnEgg(id); guiGraphics.m_280480_(stack, left + 12, LIST_Y + 14);
        DCPUiTheme.drawFitted(guiGraphics, f_96547_,
                id == null ? Component.m_237115_(processing ? "gui.dysoncubeproject.biological.no_input" : "gui.dysoncubeproject.biological.no_target")
                : entityName(id), left + 36, LIST_Y + 17, 198, DCPUiTheme.TEXT);
        // The rows are 18 units apart, starting 44 below the list top; each value comes straight
        // from the packet as text.
        drawLine(guiGraphics, left + 12, LIST_Y + 44, "gui.dysoncubeproject.biological.status", statusComponent(latestPacket.status));
        drawLine(guiGraphics, left + 12, LIST_Y + 62, "gui.dysoncubeproject.biological.energy", latestPacket.energy);
        drawLine(guiGraphics, left + 12, LIST_Y + 80, "gui.dysoncubeproject.biological.parallel_actual", latestPacket.parallelCapacity);
        drawLine(guiGraphics, left + 12, LIST_Y + 98, "gui.dysoncubeproject.biological.output_actual", latestPacket.outputMultiplier);
        drawLine(guiGraphics, left + 12, LIST_Y + 116, "gui.dysoncubeproject.biological.energy_batch", latestPacket.energyPerFullBatch);
        drawLine(guiGraphics, left + 12, LIST_Y + 134, "gui.dysoncubeproject.biological.output_count", latestPacket.outputCount);
        drawLine(guiGraphics, left + 12, LIST_Y + 152, "gui.dysoncubeproject.biological.ae2.status",
                Component.m_237115_(latestPacket.ae2Connected
                ? "gui.dysoncubeproject.biological.ae2.local_connected"
                : "gui.dysoncubeproject.biological.ae2.local_disconnected"));
        drawLine(guiGraphics, left + 12, LIST_Y + 170, "gui.dysoncubeproject.biological.ascension.name",
                Component.m_237115_(latestPacket.ascensionUnlocked
                ? "gui.dysoncubeproject.biological.ascension.unlocked"
                : "gui.dysoncubeproject.biological.ascension.locked"));
        drawLine(guiGraphics, left + 12, LIST_Y + 188, "gui.dysoncubeproject.biological.ascension.effects",
                Component.m_237115_("gui.dysoncubeproject.biological.ascension.effects.value"));
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, Component.m_237110_(
                "gui.dysoncubeproject.biological.interval", latestPacket.intervalTicks), left + 12, LIST_Y + 218, 222, DCPUiTheme.TEXT_MUTED);
    }

    /**
     * Joint mode is decided solely by the "controller" flag in the last joint data received.
     */
    private boolean isJoint() { return jointData.m_128471_("controller"); }
    private int panelHeight() { return isJoint() ? JOINT_GUI_HEIGHT : GUI_HEIGHT; }

    /**
     * Switching tabs resets to the first page and replays the stored joint packet, so the other
     * side appears at once; outside joint mode only the flag changes.
     */
    private void switchPage(boolean value) {
        processing = value;
        scroll = 0;
        if (jointPacket != null) updateData(jointPacket);
    }

    /**
     * Shows the shared joint structure: formed, paused or unassembled state, matched count, the
     * two member positions and shared energy, all read from jointData.
     */
    private void drawJointDetails(GuiGraphics guiGraphics) {
        DCPUiTheme.drawCard(guiGraphics, 18, 508, 504, 84, DCPUiTheme.CYAN);
        // "operational" is checked before "assembled", so a structure that is both shows as
        // formed.
        Component structure = Component.m_237115_(jointData.m_128471_("operational")
                ? "gui.dysoncubeproject.biological.joint.formed"
                : jointData.m_128471_("assembled")
                ? "gui.dysoncubeproject.biological.joint.paused"
                : "gui.dysoncubeproject.biological.joint.unassembled");
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, Component.m_237110_(
                "gui.dysoncubeproject.biological.joint.structure",
                structure, jointData.m_128451_("matched")),
                28, 518, 484, DCPUiTheme.TEXT);
        // A position is shown only when its has-flag is set; otherwise the unassigned text is
        // used, because an absent long tag would read as some default value.
        Component capture = jointData.m_128471_("hasCapturePosition")
                ? Component.m_237110_("gui.dysoncubeproject.biological.joint.capture_position",
                BlockPos.m_122022_(jointData.m_128454_("capturePosition")).m_123344_())
                : Component.m_237115_("gui.dysoncubeproject.biological.joint.capture_unassigned");
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, capture, 28, 536, 238, DCPUiTheme.TEXT_MUTED);
        Component processor = jointData.m_128471_("hasProcessingPosition")
                ? Component.m_237110_("gui.dysoncubeproject.biological.joint.processing_position",
                BlockPos.m_122022_(jointData.m_128454_("processingPosition")).m_123344_())
                : Component.m_237115_("gui.dysoncubeproject.biological.joint.processing_unassigned");
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, processor, 274, 536, 238, DCPUiTheme.TEXT_MUTED);
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, Component.m_237110_(
                "gui.dysoncubeproject.biological.joint.shared_energy",
                jointData.m_128461_("energy")), 28, 554, 484, DCPUiTheme.TEXT_MUTED);
        DCPUiTheme.drawFitted(guiGraphics, f_96547_,
                Component.m_237115_("gui.dysoncubeproject.biological.joint.cache_help"),
                28, 574, 484, DCPUiTheme.TEXT_MUTED);
    }

    /**
     * The upgrade card moves down to 412 in joint mode to make room for the joint buttons;
     * updateLayout uses the same base to place the upgrade buttons 54 below it.
     */
    private void drawUpgrades(GuiGraphics guiGraphics) {
        int baseY = isJoint() ? 412 : 350;
        DCPUiTheme.drawCard(guiGraphics, 18, baseY, 504, 88, DCPUiTheme.BLUE);
        if (latestPacket == null) return;
        DCPUiTheme.drawFitted(guiGraphics, f_96547_,
                Component.m_237110_("gui.dysoncubeproject.biological.upgrade.cost", latestPacket.upgradeCost),
                28, baseY + 10, 484, DCPUiTheme.TEXT);
        DCPUiTheme.drawFitted(guiGraphics, f_96547_,
                Component.m_237115_("gui.dysoncubeproject.biological.upgrade.help"),
                28, baseY + 31, 484, DCPUiTheme.TEXT_MUTED);
    }

    /**
     * A null value is shown as "0" rather than left blank.
     */
    private void drawLine(GuiGraphics guiGraphics, int x, int y, String labelKey, String value) { drawLine(guiGraphics, x, y, labelKey, Component.m_237113_(value == null ? "0" : value)); }

    private void drawLine(GuiGraphics guiGraphics, int x, int y, String labelKey, Component value) {
        Component text = Component.m_237110_(labelKey,value);
        DCPUiTheme.drawFitted(guiGraphics, f_96547_, text, x, y, 222, DCPUiTheme.TEXT_MUTED);
    }

    /**
     * Turns a status code into a translation key. Example:
     * "prediction_unsupported:fixed_matrix_empty" uses ...status.fixed_matrix_empty,
     * "prediction_unsupported:other" falls back to ...status.prediction_unsupported, and a null
     * status uses ...status.unknown.
     */
    private Component statusComponent(String status) {
        String value = status == null ? "unknown" : status;
        if (value.startsWith("prediction_unsupported:")) {
            String reason = value.substring("prediction_unsupported:".length());
            return reason.equals("fixed_matrix_missing") || reason.equals("fixed_matrix_empty")
                    || reason.equals("fixed_matrix_invalid")
                    ? Component.m_237115_("gui.dysoncubeproject.biological.status." + reason)
                    : Component.m_237115_("gui.dysoncubeproject.biological.status.prediction_unsupported");
        }
        return Component.m_237115_("gui.dysoncubeproject.biological.status." + value);
    }

    /**
     * Unregistered or null ids show "-"; otherwise the entity type's translated name is shown,
     * with the raw id used if the lookup returns null.
     */
    private Component entityName(ResourceLocation id) {
        if (id == null || !BuiltInRegistries.f_256780_.m_7804_(id)) return Component.m_237113_("-");
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        return type == null ? Component.m_237113_(id.toString()) : Component.m_237115_(type.m_20675_());
    }

    /**
     * Returns an empty stack when the id is unknown or no spawn egg exists for the type; callers
     * test for that empty stack to decide on tooltips and the gold id text.
     */
    private ItemStack spawnEgg(ResourceLocation id) {
        if (id == null || !BuiltInRegistries.f_256780_.m_7804_(id)) return ItemStack.f_41583_;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        SpawnEggItem egg = type == null ? null : ForgeSpawnEggItem.fromEntityType(type);
        return egg == null ? ItemStack.f_41583_ : new ItemStack(egg);
    }

    /**
     * Fits the panel into the viewport with a 12-unit margin each side and never scales above 1.
     * Example: a 480 by 300 viewport in normal mode asks for min(456/540, 276/448) = about 0.616
     * before DCPUiScale adjusts it.
     */
    private void updateLayout() {
        viewportWidth = DCPUiScale.guiScaledWidth(f_96543_);
        viewportHeight = DCPUiScale.guiScaledHeight(f_96544_);
        float requestedScale = Math.min(
                Math.max(1, viewportWidth - 24) / (float) GUI_WIDTH,
                Math.max(1, viewportHeight - 24) / (float) panelHeight());
        uiScale = DCPUiScale.responsiveScale(Math.min(1.0F, requestedScale));
        // Centres the scaled panel; the button positions below depend on panelLeft, panelTop and
        // uiScale, so those must be set first.
        panelLeft = (viewportWidth - Math.round(GUI_WIDTH * uiScale)) / 2;
        panelTop = (viewportHeight - Math.round(panelHeight() * uiScale)) / 2;
        // Later setBounds calls for the same button overwrite earlier ones, so the joint-aware
        // calls for ascensionButton and takeOutputButton decide their final places.
        setBounds(toggleButton, 276, LIST_Y + 244, 118, 22);
        setBounds(ascensionButton, 400, LIST_Y + 244, 122, 22);
        setBounds(nextButton, 276, LIST_Y + 272, 118, 22);
        setBounds(takeOutputButton, 400, LIST_Y + 272, 122, 22);
        setBounds(captureTabButton, 18, LIST_Y + 244, 114, 22);
        setBounds(processingTabButton, 142, LIST_Y + 244, 114, 22);
        setBounds(assembleButton, 18, LIST_Y + 272, 114, 22);
        setBounds(discoverProcessingButton, 142, LIST_Y + 272, 114, 22);
        setBounds(disassembleButton, 358, LIST_Y + 328, 164, 22);
        setBounds(clearCaptureButton, 18, LIST_Y + 328, 160, 22);
        setBounds(clearProcessingButton, 188, LIST_Y + 328, 160, 22);
        setBounds(jointToggleButton, 18, LIST_Y + 300, 114, 22);
        // In joint mode the ascension and take-output buttons move to the row below the tabs,
        // sharing it with jointToggleButton.
        setBounds(ascensionButton, isJoint() ? 142 : 400, isJoint() ? LIST_Y + 300 : LIST_Y + 244, 122, 22);
        setBounds(takeOutputButton, isJoint() ? 276 : 400, isJoint() ? LIST_Y + 300 : LIST_Y + 272, 122, 22);
        setBounds(captureToggleButton, 276, LIST_Y + 272, 118, 22);
        setBounds(processingToggleButton, 400, LIST_Y + 272, 122, 22);
        setBounds(leaveJointButton, 18, LIST_Y + 272, 238, 22);
        // Upgrade buttons sit 54 units below the upgrade card's top, matching the base used in
        // drawUpgrades.
        int upgradeY = (isJoint() ? 412 : 350) + 54;
        setBounds(parallelUpgradeButton, 28, upgradeY, 156, 22);
        setBounds(outputUpgradeButton, 194, upgradeY, 156, 22);
        setBounds(energyUpgradeButton, 360, upgradeY, 152, 22);
    }

    /**
     * Ignores buttons not yet created, so updateLayout can run before the creation code has made
     * them; size is kept at least 1 pixel by scaledSize.
     */
    private void setBounds(Button button, int localX, int localY, int localWidth, int localHeight) {
        if (button == null) return;
        button.m_264152_(scaledX(localX), scaledY(localY));
        button.m_93674_(scaledSize(localWidth));
        button.setHeight(scaledSize(localHeight));
    }

    /**
     * Sets text, visibility and enabled state from the latest snapshot and joint flags; it does
     * nothing until a packet arrives, and it runs again after every updateData.
     */
    private void updateButtonLabels() {
        if (latestPacket == null) return;
        // Outside joint mode the page is always available; in joint mode the current side's
        // availability flag gates upgrades, ascension and output taking.
        boolean pageAvailable = !isJoint() || jointData.m_128471_(
                processing ? "processingAvailable" : "captureAvailable");
        updateUpgradeButton(parallelUpgradeButton, "parallel", latestPacket.parallelLevel, pageAvailable);
        updateUpgradeButton(outputUpgradeButton, "output", latestPacket.outputLevel, pageAvailable);
        updateUpgradeButton(energyUpgradeButton, "energy", latestPacket.energyLevel, pageAvailable);
        if (toggleButton != null) toggleButton.m_93666_(Component.m_237115_(
                latestPacket.running ? "gui.dysoncubeproject.biological.stop" : "gui.dysoncubeproject.biological.start"));
        if (ascensionButton != null) {
            ascensionButton.f_93623_ = pageAvailable && latestPacket.ascensionUnlocked;
            ascensionButton.m_93666_(Component.m_237115_(latestPacket.ascension
                    ? "gui.dysoncubeproject.biological.ascension_on"
                    : latestPacket.ascensionUnlocked
                    ? "gui.dysoncubeproject.biological.ascension_off"
                    : "gui.dysoncubeproject.biological.ascension_locked"));
        }
        // This visibility is overwritten further down with a rule that also hides the button in
        // joint mode; the later assignment decides.
        if (nextButton != null) nextButton.f_93624_ = !processing;
        // These buttons exist only for joint control and are hidden whenever the block is not the
        // joint controller; some are narrowed further below.
        for (Button button : new Button[] {captureTabButton, processingTabButton, assembleButton,
                discoverProcessingButton, disassembleButton, clearCaptureButton, clearProcessingButton,
                jointToggleButton, captureToggleButton, processingToggleButton}) {
            if (button != null) button.f_93624_ = isJoint();
        }
        // A tab stays visible but disabled when its side is not available in the joint data.
        if (captureTabButton != null) captureTabButton.f_93623_ = jointData.m_128471_("captureAvailable");
        if (processingTabButton != null) processingTabButton.f_93623_ = jointData.m_128471_("processingAvailable");
        if (toggleButton != null) toggleButton.f_93624_ = !isJoint();
        if (nextButton != null) nextButton.f_93624_ = !isJoint() && !processing;
        if (ascensionButton != null) ascensionButton.f_93624_ = true;
        if (takeOutputButton != null) {
            takeOutputButton.f_93624_ = true;
            takeOutputButton.f_93623_ = pageAvailable;
        }
        if (disassembleButton != null) disassembleButton.f_93624_ = isJoint() && jointData.m_128471_("linked");
        if (assembleButton != null) assembleButton.f_93624_ = isJoint();
        if (discoverProcessingButton != null) discoverProcessingButton.f_93624_ = isJoint();
        if (clearCaptureButton != null) clearCaptureButton.f_93624_ = isJoint() && jointData.m_128471_(
                "hasCapturePosition");
        if (clearProcessingButton != null) clearProcessingButton.f_93624_ = isJoint() && jointData.m_128471_(
                "hasProcessingPosition");
        // The leave button is offered only on a block that is not itself the controller but
        // reports being bound to a joint.
        if (leaveJointButton != null) leaveJointButton.f_93624_ = !isJoint() && latestPacket.jointBound;
        if (assembleButton != null) assembleButton.f_93623_ = jointData.m_128471_("controllerActive");
        if (discoverProcessingButton != null) discoverProcessingButton.f_93623_ = jointData.m_128471_("controllerActive");
        if (disassembleButton != null) disassembleButton.f_93623_ = true;
        // The joint start and stop button needs both an active controller and a ready assembly.
        if (jointToggleButton != null) jointToggleButton.f_93623_ = jointData.m_128471_("controllerActive") && jointData.m_128471_("assemblyReady");
        if (captureToggleButton != null) captureToggleButton.f_93623_ = jointData.m_128471_("captureAvailable");
        if (processingToggleButton != null) processingToggleButton.f_93623_ = jointData.m_128471_("processingAvailable");
        if (jointToggleButton != null) jointToggleButton.m_93666_(Component.m_237115_(
                jointData.m_128471_("running") ? "gui.dysoncubeproject.biological.joint.stop"
                        : "gui.dysoncubeproject.biological.joint.start"));
        if (captureToggleButton != null) captureToggleButton.m_93666_(Component.m_237115_(
                jointData.m_128469_("capture").m_128471_("running")
                        ? "gui.dysoncubeproject.biological.joint.capture_stop"
                        : "gui.dysoncubeproject.biological.joint.capture_start"));
        if (processingToggleButton != null) processingToggleButton.m_93666_(Component.m_237115_(
                jointData.m_128469_("processing").m_128471_("running")
                        ? "gui.dysoncubeproject.biological.joint.processing_stop"
                        : "gui.dysoncubeproject.biological.joint.processing_start"));
    }

    /**
     * Upgrades are enabled only when the page is available and the packet reports the upgrade
     * affordable; the label shows the level through NumberUtils' display format.
     */
    private void updateUpgradeButton(Button button, String type, String level, boolean pageAvailable) {
        if (button == null) return;
        button.f_93623_ = pageAvailable && latestPacket.upgradeAffordable;
        button.m_93666_(Component.m_237110_("gui.dysoncubeproject.biological.upgrade." + type,
                NumberUtils.getDisplayAmount(level)));
        button.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "gui.dysoncubeproject.biological.upgrade." + type + ".help")));
    }

    /**
     * Each send takes a fresh id from the shared sequence, so any reply to an earlier request,
     * including a pending refresh, is then rejected by acceptResponse.
     */
    private void send(String action, String targetId) {
        requestId = REQUEST_SEQUENCE.incrementAndGet();
        DysonCubeProject.sendToServer(new ServerboundBiologicalHubPacket(blockPos, jointAction(action),
                targetId, requestId));
    }

    /**
     * Maps the click into panel units and handles left clicks on list rows before passing anything
     * else to the superclass, so the buttons still receive their clicks.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        updateLayout();
        int logicalMouseX = localMouseX(mouseX);
        int logicalMouseY = localMouseY(mouseY);
        // On the processing page a row click selects that output index; the selected target is
        // passed along so the server gets the current input together with the index.
        if (processing && button == 0 && inside(logicalMouseX, logicalMouseY, LIST_X + 8, LIST_Y + 30,
                LIST_WIDTH - 16, VISIBLE_ROWS * ROW_HEIGHT)) {
            int row = (logicalMouseY - LIST_Y - 30) / ROW_HEIGHT;
            int index = scroll * VISIBLE_ROWS + row;
            if (row >= 0 && row < VISIBLE_ROWS && index >= 0 && index < outputOptions.size()) {
                // The click is consumed even when no packet has arrived yet, in which case nothing
                // is sent.
                if (latestPacket != null) send("select_output", latestPacket.selectedTarget, index);
                return true;
            }
        }
        if (!processing && button == 0 && inside(logicalMouseX, logicalMouseY, LIST_X + 8, LIST_Y + 30,
                LIST_WIDTH - 16, VISIBLE_ROWS * ROW_HEIGHT)) {
            int row = (logicalMouseY - LIST_Y - 30) / ROW_HEIGHT;
            int index = scroll * VISIBLE_ROWS + row;
            // On the capture page a row click sends "select" with the entity id string; clicks
            // past the last row fall through to the superclass.
            if (row >= 0 && row < VISIBLE_ROWS && index >= 0 && index < targets.size()) { send("select", targets.get(index).toString()); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Wheel input over the list card moves one page per notch: a positive delta goes back a page,
     * a negative one goes forward.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        updateLayout();
        int logicalMouseX = localMouseX(mouseX);
        int logicalMouseY = localMouseY(mouseY);
        if (inside(logicalMouseX, logicalMouseY, LIST_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT) && delta != 0) {
            scroll += delta > 0 ? -1 : 1;
            clampScroll();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Keeps scroll between 0 and the last page index. Example: 17 entries give (17 - 1) / 8 = 2,
     * so pages 0 to 2; with 0 entries (0 - 1) / 8 truncates to 0 in Java and scroll stays 0.
     */
    private void clampScroll() {
        int total = processing ? outputOptions.size() : targets.size();
        scroll = Math.max(0, Math.min(scroll, Math.max(0, (total - 1) / VISIBLE_ROWS)));
    }

    /**
     * Example: panelLeft 105 and uiScale 0.5 put local x 276 at 105 + 138 = 243 on screen.
     */
    private int scaledX(int localX) {
        return panelLeft + Math.round(localX * uiScale);
    }

    private int scaledY(int localY) {
        return panelTop + Math.round(localY * uiScale);
    }

    private int scaledSize(int localSize) {
        return Math.max(1, Math.round(localSize * uiScale));
    }

    /**
     * Inverse of scaledX: screen x 243 with panelLeft 105 and uiScale 0.5 maps back to (243 - 105)
     * / 0.5 = 276.
     */
    private int localMouseX(double mouseX) {
        return Math.round((float) ((mouseX - panelLeft) / uiScale));
    }

    private int localMouseY(double mouseY) {
        return Math.round((float) ((mouseY - panelTop) / uiScale));
    }

    /**
     * Half-open box test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Same as the two-argument send but also carries a list index, used for output selection.
     */
    private void send(String action, String targetId, int index) { requestId = REQUEST_SEQUENCE.incrementAndGet(); DysonCubeProject.sendToServer(new ServerboundBiologicalHubPacket(blockPos, jointAction(action), targetId, requestId, index)); }

    /**
     * In joint mode, actions are prefixed with the current side unless they already name one, are
     * refresh, or are joint-wide actions such as discover_, clear_, disassemble and joint_toggle.
     * Example: "toggle" on the processing page becomes "processing:toggle", while "capture:toggle"
     * is sent unchanged.
     */
    private String jointAction(String action) {
        if (!isJoint() || action.contains(":") || "refresh".equals(action) || action.startsWith("discover_")
                || action.startsWith("clear_") || "disassemble".equals(action) || "joint_toggle".equals(action)) {
            return action;
        }
        return (processing ? "processing:" : "capture:") + action;
    }

    @Override public boolean m_7043_() { return false; }
}
