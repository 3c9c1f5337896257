/*
 * Shows and edits one ore processing hub, identified by its block position, from snapshots sent by
 * the server. updateData turns the latest snapshot packet into rule and product row lists. Every
 * render first recomputes the scale and every widget's bounds, toggles widget visibility for the
 * current navigation page, then draws that page in the fixed panel-local coordinates under a pose
 * scale. Clicks and scrolls are mapped back into the same local coordinates before hit tests.
 * Every action and a once-a-second refresh go through send, which stamps a new request id. receive
 * applies only replies tagged with the latest id or with no id at all.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenOreProcessingHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundOreProcessingHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingSmeltSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Ore processing hub screen: the three upgrade stages, status, the processing cell and the
 * product grid on the main page; the per-item smelt rules on the settings page; and a picker of
 * the player's inventory for inserting a processing cell. All drawing uses the fixed logical panel
 * of OreProcessingHubUiLayout, scaled and centred. Every action goes to the server, whose reply
 * refreshes the screen.
 */
public class OreProcessingHubScreen extends Screen {
    /** Shared so request ids keep increasing across reopened screens. */
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Action names sent to the server. Indexes line up with STAGE_NAMES, stageButtons and the
     * level chosen in drawMain: 0 parallel, 1 output, 2 energy.
     */
    private static final String[] STAGES = {"parallel", "output", "energy"};
    private static final String[] STAGE_NAMES = {"Parallel", "Output", "Energy"};
    /**
     * selectedMode indexes this array and is sent as the slot argument of the rule actions. A
     * rule's mode string is mapped back to an index with indexOf.
     */
    private static final String[] MODES = {"OFF", "ALL", "LIMITED"};
    private static final int ACCENT = -10168856;
    private static final int TEXT = -1511181;
    private static final int MUTED = -6640972;
    /**
     * The hub these requests target. receive also compares it to decide whether a snapshot belongs
     * to this screen.
     */
    private final long blockPos;
    /**
     * Holds which page is open (main, settings or cell picker). Rendering, input and widget
     * visibility all branch on it.
     */
    private final OreProcessingHubNavigation navigation = new OreProcessingHubNavigation();
    private final List<RuleRow> rules = new ArrayList<>();
    private final List<ProductRow> products = new ArrayList<>();
    /**
     * Null until the first snapshot arrives. Drawing, the buy button and send's revision all check
     * it before use.
     */
    private ClientboundOpenOreProcessingHubPacket latestPacket;
    /**
     * An empty stack means no cell is inserted. Clicking the cell slot then opens the picker
     * instead of requesting the cell back.
     */
    private ItemStack processingCell = ItemStack.f_41583_;
    /**
     * An empty id means no rule is selected, which keeps Save and Reset inactive in updateButtons.
     */
    private String selectedRule = "";
    private String selectedProduct = "";
    private int selectedMode;
    /**
     * settingsOffset is the first visible row of the filtered rule list. productPage is the
     * product grid page. refreshTicks counts ticks toward the next poll.
     */
    private int settingsOffset, productPage, refreshTicks;
    /**
     * Id of the most recently sent request. A reply carrying any other non-zero id is ignored.
     */
    private long requestId;
    /**
     * Scale and panel origin are recomputed by updateLayout at the start of every render, click
     * and scroll.
     */
    private float uiScale = 1.0F;
    private int panelLeft, panelTop;
    private Button evenButton, smartButton, buyButton, settingsButton, backButton, pickerBackButton;
    private Button allRulesButton, tagRulesButton, saveButton, resetButton;
    private final Button[] stageButtons = new Button[STAGES.length];
    private final Button[] modeButtons = new Button[MODES.length];
    private EditBox searchBox, tagBox, limitBox;

    /**
     * One smelt rule as received. mode is normally a MODES name, and limit and processed stay as
     * the server's text.
     */
    private record RuleRow(String id, String stock, String mode, String limit, String processed) { }

    private record ProductRow(String id, ItemStack stack, String amount) { }

    public OreProcessingHubScreen(long blockPos) {
        super(Component.m_264568_("gui.dysoncubeproject.ore_processing.title", "Ore Processing Hub"));
        this.blockPos = blockPos;
    }

    /**
     * Client side of the snapshot packet: refreshes the open screen of the same block, or opens one
     * for a reply that is not tied to a request (a late reply never reopens a closed screen).
     */
    public static void receive(ClientboundOpenOreProcessingHubPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof OreProcessingHubScreen screen && screen.blockPos == packet.blockPos) {
            // A reply to an older request is dropped, so a slow response cannot overwrite state
            // produced by a newer action. An id of 0 marks an unsolicited push, which is always
            // applied.
            if (packet.requestId == 0L || packet.requestId == screen.requestId) screen.updateData(packet);
            return;
        }
        // Only an untagged snapshot opens a screen, and that screen is
        // OreProcessingHubLDLib2Screen, not this class.
        if (packet.requestId == 0L) minecraft.m_91152_(new OreProcessingHubLDLib2Screen(packet));
    }

    /** Rebuilds the rule and product lists from a snapshot. */
    public void updateData(ClientboundOpenOreProcessingHubPacket packet) {
        latestPacket = packet;
        rules.clear();
        // Rows are read as a list of compounds. If there are no rows, the rule list simply ends up
        // empty.
        ListTag ruleRows = packet.rules.m_128437_("rows", Tag.TAG_COMPOUND);
        for (int i = 0; i < ruleRows.size(); i++) {
            CompoundTag row = ruleRows.m_128728_(i);
            // describe() gives "MODE,limit,processed".
            String[] rule = row.m_128461_("rule").split(",", 3);
            // The split limit of 3 keeps any further commas inside processed. For example,
            // "LIMITED,64,12" gives mode LIMITED, limit "64" and processed "12", and a bare "OFF"
            // gives limit "" and processed "0".
            rules.add(new RuleRow(row.m_128461_("id"), row.m_128461_("stock"), rule[0],
                    rule.length > 1 ? rule[1] : "", rule.length > 2 ? rule[2] : "0"));
        }
        products.clear();
        ListTag productRows = packet.products.m_128437_("rows", Tag.TAG_COMPOUND);
        for (int i = 0; i < productRows.size(); i++) {
            CompoundTag row = productRows.m_128728_(i);
            String id = row.m_128461_("id");
            // The item stack is resolved once per snapshot here, so the product grid does not look
            // items up every frame.
            products.add(new ProductRow(id, DCPUiTheme.resolveItemStack(ResourceLocation.m_135820_(id)),
                    row.m_128461_("amount")));
        }
        // An empty compound tag means no cell is inserted. Otherwise the stack is read from the
        // tag.
        processingCell = packet.processingCell.m_128456_() ? ItemStack.f_41583_
                : ItemStack.m_41712_(packet.processingCell);
        // Pulls the page back into range when the product list shrinks. For example, if the user
        // was on page 3 and only one page of products remains, the page becomes 0.
        productPage = Math.max(0, Math.min(productPage, lastProductPage()));
        updateButtons();
    }

    @Override
    protected void m_7856_() {
        // Every widget is created at 0,0 with size 1. updateLayout gives each one its real scaled
        // bounds right after, and again on every frame.
        for (int i = 0; i < OreProcessingHubUiLayout.STAGE_COUNT; i++) {
            String stage = STAGES[i];
            // Shift-click spends every remaining point on the stage.
            stageButtons[i] = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                    "gui.dysoncubeproject.ore_processing.upgrade", "+1"),
                    button -> send(Screen.m_96638_() ? stage + "_max" : stage, 0, "", ""), ACCENT));
        }
        // Evenly and smart allocation are decided by the server. The client only names the action.
        evenButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.allocate_evenly", "Allocate evenly"),
                button -> send("allocate_evenly", 0, "", ""), ACCENT));
        smartButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.allocate_smart", "Allocate smart"),
                button -> send("allocate_smart", 0, "", ""), ACCENT));
        // Starts with an empty label. updateButtons fills in the price and enables or disables the
        // button once a snapshot is available.
        buyButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_237119_(),
                button -> send("buy_replacement_qi", 0, "", ""), DCPUiTheme.PURPLE));
        settingsButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.settings", "Smelt rules"),
                button -> navigation.openSettings(), ACCENT));
        backButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.back", "Back"), button -> navigation.returnToMain(), MUTED));
        // A separate back button for the picker lets each page place its own. Both return to the
        // main page.
        pickerBackButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.back", "Back"), button -> navigation.returnToMain(), MUTED));
        allRulesButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.all_rules", "Set all"),
                button -> send("set_all_smelt_rules", selectedMode, "", limitBox.m_94155_()), ACCENT));
        tagRulesButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.tag_rules", "Set tag"),
                button -> send("set_tag_smelt_rules", selectedMode, tagBox.m_94155_().trim(), limitBox.m_94155_()),
                ACCENT));
        for (int i = 0; i < MODES.length; i++) {
            // Copies the index into a final local, so each lambda records its own mode.
            int mode = i;
            modeButtons[i] = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                    "gui.dysoncubeproject.ore_processing.mode." + MODES[i].toLowerCase(Locale.ROOT), MODES[i]),
                    button -> selectedMode = mode, ACCENT));
        }
        saveButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.save", "Save rule"),
                button -> send("set_smelt_rule", selectedMode, selectedRule, limitBox.m_94155_()), ACCENT));
        resetButton = m_142416_(DCPButton.create(0, 0, 1, 1, Component.m_264568_(
                "gui.dysoncubeproject.ore_processing.reset", "Reset count"),
                button -> send("reset_smelt_count", 0, selectedRule, ""), MUTED));
        searchBox = m_142416_(new EditBox(f_96547_, 0, 0, 1, 1, Component.m_237119_()));
        tagBox = m_142416_(new EditBox(f_96547_, 0, 0, 1, 1, Component.m_237119_()));
        limitBox = m_142416_(new EditBox(f_96547_, 0, 0, 1, 1, Component.m_237119_()));
        // All three boxes share the same maximum length, including the search and tag boxes.
        for (EditBox box : new EditBox[] {searchBox, tagBox, limitBox}) {
            box.m_94199_(OreProcessingSmeltSettings.MAX_AMOUNT_LENGTH);
        }
        // Any edit to the search text jumps the list back to its first row, so a narrower filter
        // never leaves the view scrolled past the end.
        searchBox.m_94151_(text -> settingsOffset = 0);
        // Layout and visibility are applied before the first frame, so hidden widgets never flash
        // at 0,0.
        updateLayout();
        updateButtons();
        // Only asks for a snapshot when none is held, so a re-init of the same screen, such as
        // after a resize, keeps its data. -1 is the unused slot value.
        if (latestPacket == null) send("refresh", -1, "", "");
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Polls once a second; each poll takes a new request id.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            // Because send replaces requestId, a poll sent before an action's reply arrives makes
            // that reply be ignored. The poll's own reply then carries the newer state.
            send("refresh", -1, "", "");
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Done every frame, so a window or GUI scale change moves the widgets before anything is
        // drawn.
        updateLayout();
        updateButtons();
        DCPUiTheme.drawBackdrop(graphics, DCPUiScale.guiScaledWidth(f_96543_), DCPUiScale.guiScaledHeight(f_96544_));
        // Mouse position in panel-local coordinates, used only to find the hovered stack for the
        // tooltip.
        int x = localX(mouseX);
        int y = localY(mouseY);
        // Pushes a pose, moves to the panel origin and scales. Everything drawn by the page
        // methods uses logical panel coordinates.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(panelLeft, panelTop, 0);
        graphics.m_280168_().m_85841_(uiScale, uiScale, 1.0F);
        DCPUiTheme.drawPanel(graphics, 0, 0, OreProcessingHubUiLayout.MAIN_WIDTH,
                OreProcessingHubUiLayout.MAIN_HEIGHT, ACCENT);
        DCPUiTheme.drawFitted(graphics, f_96547_, m_96636_(), 18, 10, 340, ACCENT);
        if (navigation.isSettingsOpen()) drawSettings(graphics);
        else if (navigation.isProcessingCellPickerOpen()) drawPicker(graphics);
        else drawMain(graphics);
        // The pose is popped before drawing widgets, because setBounds already placed them in
        // screen coordinates. Drawing them under the scale would scale them twice.
        graphics.m_280168_().m_85849_();
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        ItemStack hovered = hoveredStack(x, y);
        // The tooltip comes last and uses the raw mouse position, so it draws above widgets and
        // outside the scaled panel.
        if (!hovered.m_41619_()) graphics.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    private void drawMain(GuiGraphics graphics) {
        // Reads the snapshot field once, so the whole page draws from the same snapshot.
        ClientboundOpenOreProcessingHubPacket packet = latestPacket;
        for (int i = 0; i < OreProcessingHubUiLayout.STAGE_COUNT; i++) {
            int left = OreProcessingHubUiLayout.STAGE_X + i * OreProcessingHubUiLayout.STAGE_SPACING;
            DCPUiTheme.drawCard(graphics, left, OreProcessingHubUiLayout.STAGE_Y, OreProcessingHubUiLayout.STAGE_WIDTH,
                    OreProcessingHubUiLayout.STAGE_HEIGHT, ACCENT);
            // Without a snapshot, the stage cards are drawn empty and the rest of the page still
            // lays out.
            if (packet == null) continue;
            String level = i == 0 ? packet.parallelLevel : i == 1 ? packet.outputLevel : packet.energyLevel;
            // The value line is per stage. For example, an output multiplier of "2" shows as "x2"
            // and an energy cost of 500 shows as "500 FE".
            String value = i == 0 ? packet.parallelCapacity : i == 1 ? "x" + packet.outputMultiplier
                    : packet.energyPerInput + " FE";
            DCPUiTheme.drawFitted(graphics, f_96547_, label("stage." + STAGES[i], STAGE_NAMES[i]).m_130946_(" Lv " + level),
                    left + OreProcessingHubUiLayout.STAGE_LABEL_X, OreProcessingHubUiLayout.STAGE_Y + 6,
                    OreProcessingHubUiLayout.STAGE_LABEL_WIDTH, TEXT);
            DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(value),
                    left + OreProcessingHubUiLayout.STAGE_LABEL_X, OreProcessingHubUiLayout.STAGE_Y + 18,
                    OreProcessingHubUiLayout.STAGE_LABEL_WIDTH, MUTED);
        }
        DCPUiTheme.drawCard(graphics, 18, OreProcessingHubUiLayout.STATUS_Y, 434, OreProcessingHubUiLayout.STATUS_HEIGHT,
                ACCENT);
        if (packet != null) {
            // Six status lines at 12-pixel spacing. Each label falls back to its English text when
            // no translation exists.
            String[] lines = {
                    label("status", "Status").getString() + ": "
                            + label("status." + packet.status, packet.status).getString(),
                    label("energy", "Energy").getString() + ": " + packet.availableEnergy + " FE",
                    label("pending", "Pending").getString() + ": " + packet.pending,
                    label("last_batch", "Last batch").getString() + ": " + packet.lastBatch + " / "
                            + packet.lastEnergy + " FE",
                    label("total", "Processed").getString() + ": " + packet.totalProcessed,
                    label("points", "Upgrade points").getString() + ": " + packet.upgradePoints};
            for (int i = 0; i < lines.length; i++) {
                DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(lines[i]), 26,
                        OreProcessingHubUiLayout.STATUS_Y + 6 + i * 12, OreProcessingHubUiLayout.STATUS_TEXT_WIDTH, TEXT);
            }
        }
        DCPUiTheme.drawFitted(graphics, f_96547_, label("processing_cell", "Cell"),
                OreProcessingHubUiLayout.PROCESSING_CELL_LABEL_X, OreProcessingHubUiLayout.PROCESSING_CELL_LABEL_Y,
                90, MUTED);
        DCPUiTheme.drawCard(graphics, OreProcessingHubUiLayout.PROCESSING_CELL_X, OreProcessingHubUiLayout.PROCESSING_CELL_Y,
                OreProcessingHubUiLayout.PROCESSING_CELL_SIZE, OreProcessingHubUiLayout.PROCESSING_CELL_SIZE, ACCENT);
        if (!processingCell.m_41619_()) {
            graphics.m_280480_(processingCell, OreProcessingHubUiLayout.PROCESSING_CELL_X + 14,
                    OreProcessingHubUiLayout.PROCESSING_CELL_Y + 14);
        }
        // The header count comes from the tag's count field, not from the size of the parsed row
        // list.
        int count = latestPacket == null ? 0 : latestPacket.products.m_128451_("count");
        DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(label("products", "Products").getString()
                + ": " + count), 18, OreProcessingHubUiLayout.PRODUCT_SUMMARY_Y, 190, TEXT);
        int perPage = OreProcessingHubUiLayout.GRID_COLUMNS * OreProcessingHubUiLayout.GRID_ROWS;
        for (int slot = 0; slot < perPage; slot++) {
            // % and * bind left to right, so this is (slot % columns) * size. For example, slot =
            // columns + 2 lands in column 2 of row 1.
            int cellX = OreProcessingHubUiLayout.GRID_X + slot % OreProcessingHubUiLayout.GRID_COLUMNS
                    * OreProcessingHubUiLayout.CELL_SIZE;
            int cellY = OreProcessingHubUiLayout.GRID_Y + slot / OreProcessingHubUiLayout.GRID_COLUMNS
                    * OreProcessingHubUiLayout.CELL_SIZE;
            // Page p shows products p*perPage through p*perPage + perPage - 1. Slots past the end
            // are drawn as empty cells.
            int index = productPage * perPage + slot;
            ProductRow product = index < products.size() ? products.get(index) : null;
            DCPUiTheme.drawSidebarItem(graphics, cellX, cellY, OreProcessingHubUiLayout.CELL_SIZE - 2,
                    OreProcessingHubUiLayout.CELL_SIZE - 2, product != null && product.id().equals(selectedProduct),
                    ACCENT);
            if (product != null) graphics.m_280480_(product.stack(), cellX + 3, cellY + 3);
        }
        DCPUiTheme.drawCard(graphics, OreProcessingHubUiLayout.DETAIL_X, OreProcessingHubUiLayout.DETAIL_Y,
                OreProcessingHubUiLayout.DETAIL_WIDTH, OreProcessingHubUiLayout.DETAIL_HEIGHT, ACCENT);
        // The selection is looked up across all products, so the detail card still shows it after
        // paging away.
        ProductRow selected = products.stream().filter(row -> row.id().equals(selectedProduct)).findFirst().orElse(null);
        Component detail = selected == null
                ? label("product_help", "Click a product to select it, click again to take one stack.")
                : Component.m_237113_(selected.id() + "\n" + selected.amount());
        DCPUiTheme.drawCrispWordWrap(graphics, f_96547_, detail, OreProcessingHubUiLayout.DETAIL_X + 8,
                OreProcessingHubUiLayout.DETAIL_Y + 8, OreProcessingHubUiLayout.DETAIL_WIDTH - 16, TEXT);
    }

    private void drawSettings(GuiGraphics graphics) {
        OreProcessingHubUiLayout.SettingsLayout layout = settingsLayout();
        List<RuleRow> visible = filteredRules();
        // Clamps the scroll offset every frame, because the search filter can shrink the list
        // below the current offset.
        settingsOffset = Math.max(0, Math.min(settingsOffset, OreProcessingHubUiLayout.maxSettingsOffset(visible.size())));
        DCPUiTheme.drawCard(graphics, OreProcessingHubUiLayout.SETTINGS_LIST_X, layout.listY(),
                OreProcessingHubUiLayout.SETTINGS_ROW_WIDTH, layout.listHeight(), ACCENT);
        for (int row = 0; row < OreProcessingHubUiLayout.SETTINGS_VISIBLE_ROWS; row++) {
            int index = settingsOffset + row;
            if (index >= visible.size()) break;
            RuleRow rule = visible.get(index);
            int rowY = layout.rowY(row);
            DCPUiTheme.drawSidebarItem(graphics, OreProcessingHubUiLayout.SETTINGS_LIST_X, rowY,
                    OreProcessingHubUiLayout.SETTINGS_ROW_WIDTH, layout.rowHeight() - 2,
                    rule.id().equals(selectedRule), ACCENT);
            // Unlike products, rule icons are resolved from the id on every frame.
            graphics.m_280480_(DCPUiTheme.resolveItemStack(ResourceLocation.m_135820_(rule.id())),
                    OreProcessingHubUiLayout.SETTINGS_LIST_X + 4, rowY + 4);
            DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(rule.id()),
                    OreProcessingHubUiLayout.SETTINGS_LIST_X + 24, rowY + 3, 170, TEXT);
            DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(rule.mode() + " " + rule.stock()),
                    OreProcessingHubUiLayout.SETTINGS_LIST_X + 24, rowY + 14, 170, MUTED);
        }
        // The selection is looked up in the filtered list only. If the filter hides it, the prompt
        // is shown, though selectedRule and Save still refer to it.
        RuleRow rule = visible.stream().filter(row -> row.id().equals(selectedRule)).findFirst().orElse(null);
        Component identity = rule == null ? label("select_rule", "Select an item on the left.")
                : Component.m_237113_(rule.id());
        DCPUiTheme.drawFitted(graphics, f_96547_, identity, OreProcessingHubUiLayout.SETTINGS_DETAIL_X,
                layout.identityY(), OreProcessingHubUiLayout.SETTINGS_DETAIL_WIDTH, TEXT);
        DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(label("limit", "Limit").getString()
                + " (" + MODES[selectedMode] + ")"), OreProcessingHubUiLayout.SETTINGS_DETAIL_X,
                layout.limitLabelY(), OreProcessingHubUiLayout.SETTINGS_DETAIL_WIDTH, MUTED);
        if (rule != null) {
            DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(label("processed", "Processed").getString()
                    + ": " + rule.processed() + "  " + label("stock", "Stock").getString() + ": " + rule.stock()),
                    OreProcessingHubUiLayout.SETTINGS_DETAIL_X, layout.infoY(),
                    OreProcessingHubUiLayout.SETTINGS_DETAIL_WIDTH, MUTED);
        }
        // A negative bulkChanged means the snapshot carries no bulk result to report.
        if (latestPacket != null && latestPacket.bulkChanged >= 0) {
            DCPUiTheme.drawFitted(graphics, f_96547_, Component.m_237113_(label("bulk_changed", "Rules set")
                    .getString() + ": " + latestPacket.bulkChanged), OreProcessingHubUiLayout.SETTINGS_DETAIL_X,
                    layout.infoY() + 12, OreProcessingHubUiLayout.SETTINGS_DETAIL_WIDTH, MUTED);
        }
    }

    private void drawPicker(GuiGraphics graphics) {
        // The client player may be absent. pickerStack returns an empty stack in that case, so the
        // grid still draws.
        Player player = Minecraft.m_91087_().f_91074_;
        int slots = OreProcessingHubUiLayout.PICKER_GRID_COLUMNS * OreProcessingHubUiLayout.PICKER_GRID_ROWS;
        for (int visual = 0; visual < slots; visual++) {
            int slotX = OreProcessingHubUiLayout.PICKER_GRID_X + visual % OreProcessingHubUiLayout.PICKER_GRID_COLUMNS
                    * OreProcessingHubUiLayout.PICKER_SLOT_SPACING;
            int slotY = OreProcessingHubUiLayout.PICKER_GRID_Y + visual / OreProcessingHubUiLayout.PICKER_GRID_COLUMNS
                    * OreProcessingHubUiLayout.PICKER_SLOT_SPACING;
            // Visual grid positions map to player inventory indexes through the layout, so the
            // grid order need not match the inventory order.
            ItemStack stack = pickerStack(player, OreProcessingHubUiLayout.playerInventoryIndexForVisualSlot(visual));
            // Only supported processing cells are highlighted, matching the stacks a click will
            // accept.
            DCPUiTheme.drawSidebarItem(graphics, slotX, slotY, OreProcessingHubUiLayout.PICKER_SLOT_SIZE,
                    OreProcessingHubUiLayout.PICKER_SLOT_SIZE, isProcessingCell(stack), ACCENT);
            if (!stack.m_41619_()) graphics.m_280480_(stack, slotX + 9, slotY + 9);
        }
        DCPUiTheme.drawCrispWordWrap(graphics, f_96547_, label("picker_help",
                "Click a Dyson storage cell to insert it; the hub processes its ores before the mining hub's."),
                OreProcessingHubUiLayout.PICKER_HELP_X, OreProcessingHubUiLayout.PICKER_HELP_Y,
                OreProcessingHubUiLayout.PICKER_HELP_WIDTH, MUTED);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Recomputes the layout so hit tests use the same scale and origin the last frame was
        // drawn with.
        updateLayout();
        int x = localX(mouseX);
        int y = localY(mouseY);
        if (button == 0 && !navigation.isSubpageOpen()) {
            if (inside(x, y, OreProcessingHubUiLayout.PROCESSING_CELL_X, OreProcessingHubUiLayout.PROCESSING_CELL_Y,
                    OreProcessingHubUiLayout.PROCESSING_CELL_SIZE, OreProcessingHubUiLayout.PROCESSING_CELL_SIZE)) {
                // An empty slot opens the picker. A filled one asks the server to hand the cell
                // back.
                if (processingCell.m_41619_()) navigation.openProcessingCellPicker();
                else send("take_processing_cell", -1, "", "");
                return true;
            }
            int index = productIndexAt(x, y);
            if (index >= 0 && index < products.size()) {
                String id = products.get(index).id();
                // The first click on a product only selects it. A second click on the already
                // selected product requests an extraction.
                if (id.equals(selectedProduct)) send("extract", -1, id, "");
                selectedProduct = id;
                return true;
            }
        }
        if (button == 0 && navigation.isProcessingCellPickerOpen()) {
            int slot = OreProcessingHubUiLayout.playerInventoryIndexAt(x, y);
            if (slot >= 0 && isProcessingCell(pickerStack(Minecraft.m_91087_().f_91074_, slot))) {
                // Sends the player inventory index as the slot and returns to the main page
                // straight away, without waiting for the reply.
                send("insert_processing_cell", slot, "", "");
                navigation.returnToMain();
                return true;
            }
        }
        if (button == 0 && navigation.isSettingsOpen()) {
            OreProcessingHubUiLayout.SettingsLayout layout = settingsLayout();
            if (inside(x, y, OreProcessingHubUiLayout.SETTINGS_LIST_X, layout.listY(),
                    OreProcessingHubUiLayout.SETTINGS_ROW_WIDTH, layout.listHeight())) {
                // Row under the cursor plus the scroll offset. For example, with a 22-pixel row
                // height, a click 50 pixels below listY at offset 3 picks index 3 + 2 = 5.
                int index = settingsOffset + (y - layout.listY()) / layout.rowHeight();
                List<RuleRow> visible = filteredRules();
                if (index >= 0 && index < visible.size()) {
                    RuleRow rule = visible.get(index);
                    selectedRule = rule.id();
                    // indexOf returns -1 for an unknown mode name, which max turns into 0 (OFF).
                    selectedMode = Math.max(0, List.of(MODES).indexOf(rule.mode()));
                    limitBox.m_94144_(rule.limit());
                }
                // Returns true even for an empty row, so a click inside the list never falls
                // through to the widgets.
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        updateLayout();
        int x = localX(mouseX);
        int y = localY(mouseY);
        // On the settings page, the wheel scrolls the rule list wherever the pointer is.
        if (navigation.isSettingsOpen()) {
            settingsOffset = OreProcessingHubNavigation.scrollOffset(settingsOffset, delta, filteredRules().size(),
                    OreProcessingHubUiLayout.SETTINGS_VISIBLE_ROWS);
            return true;
        }
        if (!navigation.isSubpageOpen() && inside(x, y, OreProcessingHubUiLayout.GRID_X, OreProcessingHubUiLayout.GRID_Y,
                OreProcessingHubUiLayout.gridRenderedWidth(), OreProcessingHubUiLayout.gridRenderedHeight())) {
            // The grid is scrolled one page at a time, over lastProductPage() + 1 pages.
            productPage = OreProcessingHubNavigation.scrollOffset(productPage, delta, lastProductPage() + 1, 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape on a subpage goes back to the main page instead of closing.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && navigation.escape()) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running behind the screen, which the once-a-second polling depends on.
        return false;
    }

    private void send(String action, int slot, String value, String limit) {
        // The shared counter never repeats an id, even across reopened screens. The new id becomes
        // the only one whose replies updateData will accept.
        requestId = REQUEST_SEQUENCE.incrementAndGet();
        ServerboundOreProcessingHubPacket packet = new ServerboundOreProcessingHubPacket(blockPos, action, slot,
                value, limit);
        packet.requestId = requestId;
        // Sends the purchase revision from the last snapshot, or 0 before any snapshot arrives.
        packet.revision = latestPacket == null ? 0L : latestPacket.purchaseRevision;
        DysonCubeProject.sendToServer(packet);
    }

    private void updateButtons() {
        boolean main = !navigation.isSubpageOpen();
        boolean settings = navigation.isSettingsOpen();
        for (Button button : stageButtons) {
            if (button != null) button.f_93624_ = main;
        }
        for (Button button : new Button[] {evenButton, smartButton, buyButton, settingsButton}) {
            if (button != null) button.f_93624_ = main;
        }
        if (backButton != null) backButton.f_93624_ = settings;
        if (pickerBackButton != null) pickerBackButton.f_93624_ = navigation.isProcessingCellPickerOpen();
        for (Button button : new Button[] {allRulesButton, tagRulesButton, saveButton, resetButton}) {
            if (button != null) button.f_93624_ = settings;
        }
        for (int i = 0; i < modeButtons.length; i++) {
            if (modeButtons[i] == null) continue;
            modeButtons[i].f_93624_ = settings;
            // The button for the current mode is made inactive, which marks it as the selected
            // one.
            modeButtons[i].f_93623_ = selectedMode != i;
        }
        for (EditBox box : new EditBox[] {searchBox, tagBox, limitBox}) {
            if (box != null) box.f_93624_ = settings;
        }
        if (saveButton != null) saveButton.f_93623_ = !selectedRule.isEmpty();
        if (resetButton != null) resetButton.f_93623_ = !selectedRule.isEmpty();
        // Without a snapshot, the buy button keeps its empty label and its previous active state.
        if (buyButton != null && latestPacket != null) {
            buyButton.f_93623_ = latestPacket.purchaseAffordable;
            buyButton.m_93666_(Component.m_237113_(label("buy", "Buy replacement Qi point").getString()
                    + " (" + latestPacket.purchaseCost + " FE)"));
        }
    }

    private void updateLayout() {
        int viewportWidth = DCPUiScale.guiScaledWidth(f_96543_);
        int viewportHeight = DCPUiScale.guiScaledHeight(f_96544_);
        // Fits the logical panel into the scaled viewport with a 24-pixel margin, then passes that
        // scale through responsiveScale.
        uiScale = DCPUiScale.responsiveScale(DCPUiScale.fitScale(viewportWidth, viewportHeight,
                OreProcessingHubUiLayout.MAIN_WIDTH, OreProcessingHubUiLayout.MAIN_HEIGHT, 24));
        // Centres the scaled panel. For example, a 400-wide viewport with a 300-wide panel at
        // scale 1 gives panelLeft 50.
        panelLeft = (viewportWidth - Math.round(OreProcessingHubUiLayout.MAIN_WIDTH * uiScale)) / 2;
        panelTop = (viewportHeight - Math.round(OreProcessingHubUiLayout.MAIN_HEIGHT * uiScale)) / 2;
        for (int i = 0; i < stageButtons.length; i++) {
            setBounds(stageButtons[i], OreProcessingHubUiLayout.STAGE_X + i * OreProcessingHubUiLayout.STAGE_SPACING
                    + 80, OreProcessingHubUiLayout.STAGE_Y + 50, 42, 18);
        }
        setBounds(evenButton, 18, 268, 214, 22);
        setBounds(smartButton, 238, 268, 214, 22);
        setBounds(buyButton, OreProcessingHubUiLayout.REPLACEMENT_QI_BUTTON_X, OreProcessingHubUiLayout.REPLACEMENT_QI_BUTTON_Y,
                OreProcessingHubUiLayout.REPLACEMENT_QI_BUTTON_WIDTH, OreProcessingHubUiLayout.REPLACEMENT_QI_BUTTON_HEIGHT);
        setBounds(settingsButton, OreProcessingHubUiLayout.MAIN_SETTINGS_BUTTON_X,
                OreProcessingHubUiLayout.MAIN_SETTINGS_BUTTON_Y, OreProcessingHubUiLayout.MAIN_SETTINGS_BUTTON_WIDTH,
                OreProcessingHubUiLayout.MAIN_SETTINGS_BUTTON_HEIGHT);
        setBounds(backButton, OreProcessingHubUiLayout.SETTINGS_BACK_X, OreProcessingHubUiLayout.SETTINGS_BACK_Y,
                OreProcessingHubUiLayout.SETTINGS_BACK_WIDTH, 22);
        setBounds(pickerBackButton, OreProcessingHubUiLayout.PICKER_BACK_X, OreProcessingHubUiLayout.PICKER_BACK_Y,
                OreProcessingHubUiLayout.PICKER_BACK_WIDTH, 22);
        OreProcessingHubUiLayout.SettingsLayout layout = settingsLayout();
        int detailX = OreProcessingHubUiLayout.SETTINGS_DETAIL_X;
        int detailWidth = OreProcessingHubUiLayout.SETTINGS_DETAIL_WIDTH;
        setBounds(searchBox, OreProcessingHubUiLayout.SETTINGS_LIST_X, OreProcessingHubUiLayout.SETTINGS_SEARCH_Y,
                OreProcessingHubUiLayout.SETTINGS_ROW_WIDTH, 18);
        setBounds(allRulesButton, OreProcessingHubUiLayout.SETTINGS_BULK_ALL_X, OreProcessingHubUiLayout.SETTINGS_BULK_Y,
                OreProcessingHubUiLayout.SETTINGS_BULK_ALL_WIDTH, layout.controlHeight());
        setBounds(tagRulesButton, OreProcessingHubUiLayout.SETTINGS_BULK_TAG_X, OreProcessingHubUiLayout.SETTINGS_BULK_Y,
                OreProcessingHubUiLayout.SETTINGS_BULK_TAG_WIDTH, layout.controlHeight());
        setBounds(tagBox, detailX, layout.tagInputY(), detailWidth, 18);
        // Three buttons with two 4-pixel gaps. For example, a detail width of 200 gives (200 - 8)
        // / 3 = 64 per button, at offsets 0, 68 and 136.
        int modeWidth = (detailWidth - 8) / MODES.length;
        for (int i = 0; i < modeButtons.length; i++) {
            setBounds(modeButtons[i], detailX + i * (modeWidth + 4), layout.modeY(), modeWidth, layout.controlHeight());
        }
        setBounds(limitBox, detailX, layout.limitInputY(), detailWidth, 18);
        // Save and Reset split the detail width into two halves with a 4-pixel gap between them.
        setBounds(saveButton, detailX, layout.saveY(), detailWidth / 2 - 2, layout.controlHeight());
        setBounds(resetButton, detailX + detailWidth / 2 + 2, layout.saveY(), detailWidth / 2 - 2, layout.controlHeight());
    }

    private OreProcessingHubUiLayout.SettingsLayout settingsLayout() {
        // The settings row positions depend on both the current scale and the font's line height,
        // so they are rebuilt whenever either is used.
        return OreProcessingHubUiLayout.settingsLayout(uiScale, f_96547_.f_92710_, true);
    }

    private List<RuleRow> filteredRules() {
        // The filter is a case-insensitive substring match on the id. An empty filter returns the
        // rule list itself, unfiltered.
        String filter = searchBox == null ? "" : searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (filter.isEmpty()) return rules;
        return rules.stream().filter(rule -> rule.id().toLowerCase(Locale.ROOT).contains(filter)).toList();
    }

    private int productIndexAt(int x, int y) {
        if (!inside(x, y, OreProcessingHubUiLayout.GRID_X, OreProcessingHubUiLayout.GRID_Y,
                OreProcessingHubUiLayout.gridRenderedWidth(), OreProcessingHubUiLayout.gridRenderedHeight())) {
            return -1;
        }
        int column = (x - OreProcessingHubUiLayout.GRID_X) / OreProcessingHubUiLayout.CELL_SIZE;
        int row = (y - OreProcessingHubUiLayout.GRID_Y) / OreProcessingHubUiLayout.CELL_SIZE;
        // Equals page*perPage + row*columns + column, the same slot order drawMain uses, so a
        // click hits the product drawn under it.
        return (productPage * OreProcessingHubUiLayout.GRID_ROWS + row) * OreProcessingHubUiLayout.GRID_COLUMNS + column;
    }

    private int lastProductPage() {
        int perPage = OreProcessingHubUiLayout.GRID_COLUMNS * OreProcessingHubUiLayout.GRID_ROWS;
        // With 0 products the last page is 0, and with exactly perPage products it is still 0.
        // perPage + 1 products gives 1.
        return Math.max(0, (products.size() - 1) / perPage);
    }

    private ItemStack hoveredStack(int x, int y) {
        // Tooltips appear only on the main page. Subpages return an empty stack, which render
        // skips.
        if (navigation.isSubpageOpen()) return ItemStack.f_41583_;
        if (inside(x, y, OreProcessingHubUiLayout.PROCESSING_CELL_X, OreProcessingHubUiLayout.PROCESSING_CELL_Y,
                OreProcessingHubUiLayout.PROCESSING_CELL_SIZE, OreProcessingHubUiLayout.PROCESSING_CELL_SIZE)) {
            return processingCell;
        }
        int index = productIndexAt(x, y);
        return index >= 0 && index < products.size() ? products.get(index).stack() : ItemStack.f_41583_;
    }

    private static ItemStack pickerStack(Player player, int slot) {
        // A missing player or an out-of-range slot gives an empty stack instead of reading the
        // inventory.
        return player == null || slot < 0 || slot >= player.m_150109_().m_6643_() ? ItemStack.f_41583_
                : player.m_150109_().m_8020_(slot);
    }

    private static boolean isProcessingCell(ItemStack stack) {
        // Checks the item's registry id string against the layout's list of supported cells. An
        // empty stack is never treated as a cell.
        return !stack.m_41619_() && OreProcessingHubUiLayout.isSupportedProcessingCell(
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
    }

    private static MutableComponent label(String key, String fallback) {
        // All ore processing keys share this prefix. The fallback text is shown when no
        // translation exists.
        return Component.m_264568_("gui.dysoncubeproject.ore_processing." + key, fallback);
    }

    private void setBounds(Button button, int localX, int localY, int localWidth, int localHeight) {
        if (button == null) return;
        // Maps local to screen coordinates as origin + round(local * scale). Width and height
        // never drop below 1, even at tiny scales.
        button.m_264152_(panelLeft + Math.round(localX * uiScale), panelTop + Math.round(localY * uiScale));
        button.m_93674_(Math.max(1, Math.round(localWidth * uiScale)));
        button.setHeight(Math.max(1, Math.round(localHeight * uiScale)));
    }

    private void setBounds(EditBox box, int localX, int localY, int localWidth, int localHeight) {
        if (box == null) return;
        box.m_264152_(panelLeft + Math.round(localX * uiScale), panelTop + Math.round(localY * uiScale));
        box.m_93674_(Math.max(1, Math.round(localWidth * uiScale)));
        box.setHeight(Math.max(1, Math.round(localHeight * uiScale)));
    }

    private int localX(double mouseX) {
        // The inverse of setBounds' mapping, rounded to the nearest local pixel.
        return Math.round((float) ((mouseX - panelLeft) / uiScale));
    }

    private int localY(double mouseY) {
        return Math.round((float) ((mouseY - panelTop) / uiScale));
    }

    private static boolean inside(int x, int y, int left, int top, int width, int height) {
        // A half-open rectangle: the left and top edges are inside, the right and bottom edges are
        // not, so neighbouring cells never share a pixel.
        return x >= left && y >= top && x < left + width && y < top + height;
    }
}
