/*
 * Client screen where the player sets, for one cosmic mining hub, which mined items, processed
 * items and fluids are exported to AE2 storage cells, with an optional limit and target cell for
 * each. A ClientboundOpenCosmicMiningHubPacket arrives whole or is rebuilt from snapshot parts by
 * the CosmicMiningHubSnapshotClientState it shares with a parent hub screen. updateData decodes
 * the packet's semicolon-separated id lists, comma-separated rule strings and encoded cell targets
 * into three tabbed resource lists and a cell picker. Clicks become
 * ServerboundCosmicMiningHubPacket sends, each tagged with a request id. Leaving the screen sends
 * a tracked refresh and switches back only when a snapshot carrying that id returns. Drawing and
 * hit-testing both work in a fixed 460x378 design space that the viewport maps onto the window.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundCosmicMiningHubSnapshotPartPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.OreProcessingExportSettings;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

/**
 * The screen runs in two modes chosen by choosingCell: the resource view (tabs, list, details) and
 * a full-panel cell picker. Every input handler first calls updateLayout, so screen-to-design
 * conversions use the current window size rather than the one seen at the last draw.
 */
public final class CosmicMiningAE2Screen extends Screen {

    /**
     * Panel size in design units. The panel is drawn under the scaled transform, so its on-screen
     * size is WIDTH*scale by HEIGHT*scale.
     */
    private static final int WIDTH = 460;
    private static final int HEIGHT = 378;

    private final Screen parent;
    /**
     * Hub position in the packed long form the packets carry. It never changes for this screen, is
     * sent with every serverbound packet, and is compared in updateData so only snapshots for this
     * hub can complete a pending return.
     */
    private final long blockPos;
    /**
     * Shared with the parent when the parent is a CosmicMiningHubScreen, so both screens see the
     * same snapshot reassembly and request-id sequence.
     */
    private final CosmicMiningHubSnapshotClientState snapshotState;
    /**
     * Ordered, duplicate-free id lists, one per tab, rebuilt by updateData. Mined ids come first
     * from resource items, then mined export items, then lightning rule ids, then any rule keys
     * not already present.
     */
    private final List<ResourceLocation> itemIds = new ArrayList<>();
    private final List<ResourceLocation> processedItemIds = new ArrayList<>();
    private final List<ResourceLocation> fluidIds = new ArrayList<>();
    /**
     * Per-tab rules keyed by resource id. They are cleared and re-read on every snapshot, and
     * saveRule also writes into them ahead of the server's reply so the UI reflects a save at
     * once.
     */
    private final Map<ResourceLocation, Rule> itemRules = new LinkedHashMap<>();
    private final Map<ResourceLocation, Rule> processedItemRules = new LinkedHashMap<>();
    private final Map<ResourceLocation, Rule> fluidRules = new LinkedHashMap<>();
    /**
     * Cell targets the server reported as available. They fill the picker, and cellLabel uses them
     * to mark a rule's stored target as unavailable when it is missing here.
     */
    private final List<AE2StorageCellTarget> storageCells = new ArrayList<>();
    private final CosmicMiningAE2CellPicker cellPicker = new CosmicMiningAE2CellPicker();
    /**
     * One list per tab. Each keeps its own query, scroll offset and selection, so switching tabs
     * brings back what the player left there.
     */
    private final CosmicMiningAE2ResourceList<ResourceLocation> minedList =
            new CosmicMiningAE2ResourceList<>(CosmicMiningAE2Layout.VISIBLE_ROWS);
    private final CosmicMiningAE2ResourceList<ResourceLocation> processedList =
            new CosmicMiningAE2ResourceList<>(CosmicMiningAE2Layout.VISIBLE_ROWS);
    private final CosmicMiningAE2ResourceList<ResourceLocation> fluidList =
            new CosmicMiningAE2ResourceList<>(CosmicMiningAE2Layout.VISIBLE_ROWS);

    /**
     * Translation key to text, read from every namespace's en_us and zh_cn files, so search can
     * match either language regardless of the client's current one.
     */
    private final Map<String, String> englishNames = new LinkedHashMap<>();
    private final Map<String, String> chineseNames = new LinkedHashMap<>();

    /**
     * Most recent snapshot; render reads the connection flag and legacy conflict count from it.
     */
    private ClientboundOpenCosmicMiningHubPacket packet;
    private EditBox amountBox;
    private EditBox searchBox;
    private EditBox cellSearchBox;
    /**
     * amountDirty records that the player typed in the amount box, which stops snapshot refreshes
     * from overwriting the draft. syncingAmount is raised around programmatic writes so the box's
     * responder does not count them as edits.
     */
    private boolean amountDirty;
    private boolean syncingAmount;
    /**
     * left, top and scale come from the viewport and are recomputed at the start of each draw and
     * each input event.
     */
    private int left;
    private int top;
    private float scale = 1.0F;
    private CosmicMiningAE2Layout.Viewport viewport;
    private SourceTab sourceTab = SourceTab.MINED_ITEMS;
    /**
     * Counts tick calls between refresh sends; it shares one counter between the 5-call return
     * retry and the 20-call periodic refresh.
     */
    private int refreshTicks;
    /**
     * When true, the whole panel shows the cell picker for the selected resource instead of the
     * resource view.
     */
    private boolean choosingCell;
    /**
     * Horizontal scroll state for each single-line text box. Each box needs its own state because
     * offsets are kept across frames.
     */
    private final ScrollLine instructionScroll = new ScrollLine();
    private final ScrollLine connectionScroll = new ScrollLine();
    private final ScrollLine resourceNameScroll = new ScrollLine();
    private final ScrollLine resourceIdScroll = new ScrollLine();
    private final ScrollLine cellTargetScroll = new ScrollLine();
    /**
     * Tracks the refresh request that must come back before the screen returns to parent. While it
     * is pending, all other sends are suppressed.
     */
    private final SnapshotReturnTracker returnTracker = new SnapshotReturnTracker();
    /**
     * The ScrollLine whose thumb is being dragged, and how far into the thumb the pointer grabbed
     * it, so the thumb does not jump under the cursor.
     */
    private ScrollLine draggingScroll;
    private int draggingGrabOffset;
    private boolean draggingResourceList;
    private boolean draggingResourceScrollbar;
    private int resourceScrollbarGrabOffset;
    /**
     * Set while the cell picker's scrollbar track is being dragged; cleared on release.
     */
    private boolean draggingCellPicker;

    /**
     * updateData runs here, before any widgets exist, so the lists and rules are ready for the
     * first build. syncAmount and updateWidgetLayout return early until the boxes are created.
     */
    public CosmicMiningAE2Screen(Screen parent, ClientboundOpenCosmicMiningHubPacket packet) {
        super(Component.m_237115_("gui.dysoncubeproject.cosmic_mining.ae2.title"));
        this.parent = parent;
        this.packet = packet;
        this.blockPos = packet.blockPos;
        // Without a hub parent, a fresh state is built from a string taken off the current client
        // instance and from blockPos.
        this.snapshotState = parent instanceof CosmicMiningHubScreen hub
                ? hub.getSnapshotState()
                : new CosmicMiningHubSnapshotClientState(
                        Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString(),
                        blockPos);
        updateData(packet);
    }

    public long getBlockPos() {
        return blockPos;
    }

    public CosmicMiningHubSnapshotClientState getSnapshotState() {
        return snapshotState;
    }

    /**
     * Only a non-null result from accept is applied; a null result leaves the screen unchanged.
     */
    public void acceptSnapshotPart(ClientboundCosmicMiningHubSnapshotPartPacket part) {
        var snapshot = snapshotState.accept(part);
        if (snapshot != null) {
            updateData(snapshot);
        }
    }

    /**
     * Rebuilds every derived structure from p in dependency order: id lists, rules, cell targets,
     * picker, rule ids merged into lists, then the search lists. The previous selection is
     * captured first so scroll offsets and the amount draft are reset only if the selection
     * actually changed. The parent hub also receives p, so it stays current while this screen is
     * open.
     */
    public void updateData(ClientboundOpenCosmicMiningHubPacket p) {
        ResourceLocation previousSelection = this.selected();
        this.packet = p;
        if (parent instanceof CosmicMiningHubScreen hub) {
            hub.updateData(p);
        }
        itemIds.clear();
        processedItemIds.clear();
        fluidIds.clear();
        addIds(itemIds, p.resourceItems);
        addIds(itemIds, p.minedExportItems);
        // Lightning tiers parsed from the packet contribute extra mined-item ids, added after the
        // export items and skipped if already present.
        var lightning = CosmicMiningLightningPreview.parse(
                p.resourceLightning,
                p.lightningInventory
        );
        for (var id : lightning.itemRuleIds(p.legacyLightningInventory)) {
            if (!itemIds.contains(id)) {
                itemIds.add(id);
            }
        }
        addIds(processedItemIds, p.processedResourceItems);
        addIds(fluidIds, p.resourceFluids);
        addIds(fluidIds, p.fluidExportItems);
        itemRules.clear();
        processedItemRules.clear();
        fluidRules.clear();
        readRules(p.ae2ItemRules, itemRules);
        readRules(p.ae2ProcessedItemRules, processedItemRules);
        readRules(p.ae2FluidRules, fluidRules);
        storageCells.clear();
        // Entries are separated by ';'. Any entry that AE2StorageCellTarget.decode rejects with
        // null is dropped.
        if (p.ae2StorageCells != null) {
            for (String encoded : p.ae2StorageCells.split(";")) {
                AE2StorageCellTarget target = AE2StorageCellTarget.decode(encoded);
                if (target != null) {
                    storageCells.add(target);
                }
            }
        }
        rebuildCellPicker();
        // Ids that have rules are merged in after the produced ids, so a resource with a saved
        // rule stays listed and editable even if the snapshot no longer reports it as produced.
        addRuleIds(itemIds, itemRules);
        addRuleIds(processedItemIds, processedItemRules);
        addRuleIds(fluidIds, fluidRules);
        rebuildResourceLists();
        selectionChanged(previousSelection);
        // An unsaved draft in the amount box survives refreshes; otherwise the box follows the
        // selected rule's limit.
        if (!amountDirty) {
            syncAmount();
        }
        // Completes a return: only a snapshot for this hub whose requestId the tracker
        // acknowledges switches the client back to parent.
        if (p.blockPos == blockPos && returnTracker.acknowledge(p.requestId)) {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }

    /**
     * Recreates the three edit boxes at their design bounds and restores state the old boxes held:
     * the amount draft if it was dirty, the current tab's query and the picker's query.
     */
    @Override
    protected void m_7856_() {
        updateLayout();
        // The draft is read from the previous box before it is replaced, so typed text is not lost
        // when the boxes are rebuilt.
        String draft = amountBox == null ? "" : amountBox.m_94155_();
        var amount = CosmicMiningAE2Layout.AMOUNT;
        amountBox = new EditBox(f_96547_, amount.x(), amount.y(), amount.width(), amount.height(),
                text("limit_label"));
        amountBox.m_94199_(OreProcessingExportSettings.MAX_AMOUNT_DIGITS);
        // Accepts only digits, e, E, '+', '-' and '.', so exponent forms can be typed. Whether the
        // text is a usable amount is decided later by validInput.
        amountBox.m_94153_(value -> value.matches("[0-9eE+\\-.]*"));
        amountBox.m_257771_(text("unlimited"));
        // Any change not made inside a syncingAmount bracket marks the draft dirty.
        amountBox.m_94151_(value -> {
            if (!syncingAmount) {
                amountDirty = true;
            }
        });
        m_142416_(amountBox);
        var search = CosmicMiningAE2Layout.SEARCH;
        searchBox = new EditBox(f_96547_, search.x(), search.y(), search.width(), search.height(),
                text("search"));
        searchBox.m_94199_(128);
        searchBox.m_257771_(text("search"));
        searchBox.m_94144_(resourceList().query());
        searchBox.m_94151_(this::searchChanged);
        m_142416_(searchBox);
        var cellSearch = CosmicMiningAE2CellPickerLayout.SEARCH;
        cellSearchBox = new EditBox(f_96547_, cellSearch.x(), cellSearch.y(), cellSearch.width(), cellSearch.height(),
                text("search"));
        cellSearchBox.m_94199_(128);
        cellSearchBox.m_257771_(text("search"));
        // Typing in the picker search feeds the picker's query directly; the picker owns filtering
        // and its own offset.
        cellSearchBox.m_94151_(cellPicker::setQuery);
        cellSearchBox.m_94144_(cellPicker.query());
        m_142416_(cellSearchBox);
        // The name maps are loaded before the lists are rebuilt, because the search entries copy
        // their English and Chinese alternates from these maps. The build that ran in the
        // constructor had no names yet.
        loadSearchNames("en_us", englishNames);
        loadSearchNames("zh_cn", chineseNames);
        rebuildResourceLists();
        rebuildCellPicker();
        m_7522_(null);
        // A dirty draft is written back under syncingAmount so restoring it does not count as an
        // edit; otherwise the box is reloaded from the selected rule.
        if (amountDirty) {
            syncingAmount = true;
            amountBox.m_94144_(draft);
            syncingAmount = false;
        } else {
            syncAmount();
        }
    }

    /**
     * Refits the design panel to the current window and moves the boxes to match. It runs at the
     * start of each draw and each input handler.
     */
    private void updateLayout() {
        viewport = CosmicMiningAE2Layout.fit(f_96543_, f_96544_);
        scale = viewport.scale();
        left = viewport.left();
        top = viewport.top();
        updateWidgetLayout();
    }

    private void updateWidgetLayout() {
        // Returns early until all three boxes and a viewport exist, as during construction.
        if (amountBox == null || searchBox == null || cellSearchBox == null || viewport == null) return;
        positionWidget(searchBox, CosmicMiningAE2Layout.SEARCH);
        positionWidget(cellSearchBox, CosmicMiningAE2CellPickerLayout.SEARCH);
        positionWidget(amountBox, CosmicMiningAE2Layout.AMOUNT);
        // Sets each box's f_93624_ flag: the search box when not picking, the cell search box only
        // when picking, and the amount box only outside the picker with a resource selected.
        searchBox.f_93624_ = !choosingCell;
        cellSearchBox.f_93624_ = choosingCell;
        amountBox.f_93624_ = !choosingCell && selected() != null;
    }

    /**
     * Maps design bounds to screen coordinates. Example: left 100, scale 0.5 and bounds x 244
     * place the box at 100 + 122 = 222. Width and height are at least 1, so very small scales
     * cannot produce a zero-sized box.
     */
    private void positionWidget(EditBox widget, CosmicMiningAE2Layout.Bounds bounds) {
        widget.m_264152_(left + Math.round(bounds.x() * scale), top + Math.round(bounds.y() * scale));
        widget.m_93674_(Math.max(1, Math.round(bounds.width() * scale)));
        widget.setHeight(Math.max(1, Math.round(bounds.height() * scale)));
    }

    /**
     * Same mapping for the picker's separate Bounds type.
     */
    private void positionWidget(EditBox widget, CosmicMiningAE2CellPickerLayout.Bounds bounds) {
        widget.m_264152_(left + Math.round(bounds.x() * scale), top + Math.round(bounds.y() * scale));
        widget.m_93674_(Math.max(1, Math.round(bounds.width() * scale)));
        widget.setHeight(Math.max(1, Math.round(bounds.height() * scale)));
    }

    /**
     * Converts a screen coordinate to design space through the viewport, for hit-testing against
     * layout constants.
     */
    private int localX(double screenX) {
        return viewport.localX(screenX);
    }

    private int localY(double screenY) {
        return viewport.localY(screenY);
    }

    /**
     * While a return is pending, every 5th call resends the same return refresh and the periodic
     * refresh is skipped. Otherwise every 20th call asks the server for a plain refresh.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (returnTracker.isPending()) {
            if (++refreshTicks >= 5) {
                refreshTicks = 0;
                sendReturnRefresh();
            }
            return;
        }
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            send("refresh", "", -1, "");
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout is refit on every frame, so resizing takes effect without rebuilding widgets.
        updateLayout();
        DCPUiTheme.drawBackdrop(graphics, f_96543_, f_96544_);
        // Everything drawn before the matching call on graphics.m_280168_() uses design
        // coordinates shifted by left/top and multiplied by scale. Widgets are drawn after it
        // because positionWidget already placed them in screen coordinates.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        DCPUiTheme.drawPanel(graphics, 0, 0, WIDTH, HEIGHT, DCPUiTheme.CYAN);

        // Picker mode draws only the picker and its widgets, then returns before any resource-view
        // drawing.
        if (choosingCell) {
            drawCellPicker(graphics);
            graphics.m_280168_().m_85849_();
            updateWidgetLayout();
            for (Renderable renderable : f_169369_) {
                renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
            return;
        }

        updateWidgetLayout();
        drawFitted(graphics, m_96636_(), 14, 9, 350, DCPUiTheme.CYAN);
        drawButton(graphics, 376, 7, 70, 22, text("back"), DCPUiTheme.CYAN);
        drawScrollableLine(graphics, text("grid_label"), 14, 30, 432, 20,
                instructionScroll, DCPUiTheme.TEXT_MUTED, true);

        // The cell target line and the choose-cell button appear only with a selection. The click
        // handler tests the same 14,81,158,22 rectangle under the same condition.
        if (selected() != null) {
            drawScrollableLine(graphics, cellLabel(selectedRule().cellTarget()), 14, 55, 432, 22,
                    cellTargetScroll, DCPUiTheme.TEXT, true);
            drawButton(graphics, 14, 81, 158, 22, text("choose_cell"), DCPUiTheme.CYAN);
        }
        // Shown only when the server reports conflicts; m_6375_ checks the same count and the same
        // 348,82,98,22 rectangle before sending the combine action.
        if (packet.ae2LegacyTargetConflicts > 0) {
            drawButton(graphics, 348, 82, 98, 22, text("combine_legacy"), DCPUiTheme.GOLD);
        }
        // Connection status text, with the conflict count appended when there is one. It is green
        // when connected and gold otherwise.
        Component connection = text(packet.ae2TargetConnected
                ? "local_network_connected" : "local_network_disconnected");
        if (packet.ae2LegacyTargetConflicts > 0) {
            connection = connection.m_6881_()
                    .m_130946_("  ")
                    .m_7220_(text("legacy_target_conflicts", packet.ae2LegacyTargetConflicts));
        }
        drawScrollableLine(graphics, connection, 14, 105, 432, 18, connectionScroll,
                packet.ae2TargetConnected ? DCPUiTheme.GREEN : DCPUiTheme.GOLD, true);
        drawButton(graphics, CosmicMiningAE2Layout.TAB_ITEMS, text("tab_items"),
                sourceTab == SourceTab.MINED_ITEMS ? DCPUiTheme.CYAN : DCPUiTheme.BORDER);
        drawButton(graphics, CosmicMiningAE2Layout.TAB_PROCESSED,
                text("tab_processed"), sourceTab == SourceTab.PROCESSED_ITEMS ? DCPUiTheme.CYAN : DCPUiTheme.BORDER);
        drawButton(graphics, CosmicMiningAE2Layout.TAB_FLUIDS, text("tab_fluids"),
                sourceTab == SourceTab.FLUIDS ? DCPUiTheme.CYAN : DCPUiTheme.BORDER);

        // Draws at most VISIBLE_ROWS rows starting at the list offset. A small green square marks
        // resources whose rule is enabled.
        List<ResourceLocation> ids = resourceList().filtered();
        int scroll = resourceList().offset();
        Map<ResourceLocation, Rule> rules = selectedRules();
        drawButton(graphics, CosmicMiningAE2Layout.CLEAR, text("clear_search"), DCPUiTheme.CYAN);
        for (int i = 0; i < CosmicMiningAE2Layout.VISIBLE_ROWS && scroll + i < ids.size(); i++) {
            ResourceLocation id = ids.get(scroll + i);
            int rowY = CosmicMiningAE2Layout.rowY(i);
            DCPUiTheme.drawSidebarItem(graphics, 14, rowY, CosmicMiningAE2Layout.ROW_WIDTH, 20, id.equals(selected()), DCPUiTheme.CYAN);
            Rule rule = rules.get(id);
            if (rule != null && rule.enabled()) {
                graphics.m_280509_(20, rowY + 7, 25, rowY + 12, DCPUiTheme.GREEN);
            }
            drawSourceIcon(graphics, id, 30, rowY + 2);
            DCPUiTheme.drawClippedString(graphics, f_96547_, sourceName(id), 51, rowY + 4, 155, 12, DCPUiTheme.TEXT);
        }
        drawResourceScrollbar(graphics);
        // An empty view says whether there is nothing at all (total 0) or whether the search
        // filtered everything out.
        if (ids.isEmpty()) {
            drawWrapped(graphics, text(resourceList().total() == 0 ? "no_resources" : "no_results"),
                    18, CosmicMiningAE2Layout.LIST.y() + 8, 194, DCPUiTheme.TEXT_MUTED);
        }
        drawFitted(graphics, text("filtered_count", ids.size(), resourceList().total()),
                14, 346, 204, DCPUiTheme.TEXT_MUTED);
        drawDetails(graphics, rules);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();

        // Widgets draw after the transform ends. The row tooltip and the apply-all help are drawn
        // last so they sit on top.
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderResourceTooltip(graphics, mouseX, mouseY);
        // The apply-all hover test converts the mouse to design space because APPLY_ALL is a
        // design-space rectangle.
        if (selected() != null
                && CosmicMiningAE2Layout.APPLY_ALL.contains(localX(mouseX), localY(mouseY))) {
            graphics.m_280557_(f_96547_, text("apply_all_help"), mouseX, mouseY);
        }
    }

    /**
     * Draws the right-hand panel for the selected resource, or a prompt when nothing is selected.
     * A resource without a rule shows as disabled, with an empty limit, "0" transferred and an
     * empty cell target (shown as auto).
     */
    private void drawDetails(GuiGraphics graphics, Map<ResourceLocation, Rule> rules) {
        ResourceLocation selected = selected();
        if (selected == null) {
            drawWrapped(graphics, text("select_resource"),
                    244, 156, 202, DCPUiTheme.TEXT_MUTED);
            return;
        }
        Rule rule = rules.getOrDefault(selected, new Rule(false, "", "0", ""));
        var nameBounds = CosmicMiningAE2Layout.NAME;
        drawScrollableLine(graphics, sourceName(selected), nameBounds.x(), nameBounds.y(),
                nameBounds.width(), nameBounds.height(), resourceNameScroll, DCPUiTheme.CYAN, true);
        var idBounds = CosmicMiningAE2Layout.ID;
        drawScrollableLine(graphics, Component.m_237113_(selected.toString()), idBounds.x(), idBounds.y(),
                idBounds.width(), idBounds.height(), resourceIdScroll, DCPUiTheme.TEXT_MUTED, true);
        drawButton(graphics, CosmicMiningAE2Layout.ENABLED,
                text("resource_enabled", Component.m_237115_(rule.enabled() ? "options.on" : "options.off")),
                rule.enabled() ? DCPUiTheme.GREEN : DCPUiTheme.BORDER);
        drawFitted(graphics, text("limit_label"), CosmicMiningAE2Layout.LIMIT_LABEL, DCPUiTheme.TEXT_MUTED);
        drawFitted(graphics, text("limit_help"), CosmicMiningAE2Layout.HELP, DCPUiTheme.TEXT_MUTED);
        drawButton(graphics, CosmicMiningAE2Layout.SAVE, text("save"), DCPUiTheme.CYAN);
        drawButton(graphics, CosmicMiningAE2Layout.RESET, text("reset"), DCPUiTheme.GOLD);
        drawButton(graphics, CosmicMiningAE2Layout.APPLY_ALL,
                text(sourceTab == SourceTab.FLUIDS ? "apply_all_fluids" : "apply_all_items"), DCPUiTheme.CYAN);
        drawFitted(graphics, text("transferred",
                NumberUtils.getAeCompactAmount(rule.transferred())),
                CosmicMiningAE2Layout.TRANSFERRED, DCPUiTheme.TEXT);
        // An empty limit string means no limit and shows as "unlimited"; any other value is
        // formatted as a compact amount.
        drawFitted(graphics, text("remaining_limit",
                        rule.limit().isEmpty() ? text("unlimited") : NumberUtils.getAeCompactAmount(rule.limit())),
                CosmicMiningAE2Layout.REMAINING, DCPUiTheme.TEXT_MUTED);
    }

    /**
     * Thumb size and position come from CosmicMiningAE2Layout helpers using the filtered count and
     * the list offset. The thumb is drawn in the border colour when the list cannot scroll.
     */
    private void drawResourceScrollbar(GuiGraphics graphics) {
        var track = CosmicMiningAE2Layout.LIST_TRACK;
        int total = resourceList().filtered().size();
        int thumbHeight = CosmicMiningAE2Layout.scrollbarThumbHeight(
                track.height(), total, CosmicMiningAE2Layout.VISIBLE_ROWS);
        int thumbY = CosmicMiningAE2Layout.scrollbarThumbY(track.y(), track.height(), thumbHeight,
                resourceList().offset(), resourceList().maxOffset());
        graphics.m_280509_(track.x(), track.y(), track.x() + track.width(), track.y() + track.height(),
                0xFF111820);
        graphics.m_280637_(track.x(), track.y(), track.width(), track.height(), DCPUiTheme.BORDER);
        graphics.m_280509_(track.x() + 1, thumbY, track.x() + track.width() - 1, thumbY + thumbHeight,
                resourceList().maxOffset() == 0 ? DCPUiTheme.BORDER : DCPUiTheme.CYAN);
    }

    /**
     * Centres the thumb on the pointer: fraction = (mouseY - track.y - thumb/2) / travel. Example:
     * track y 100, height 200, thumb 50 gives travel 150; mouse y 150 gives 25/150 ≈ 0.167. The
     * fraction is passed unclamped, and a zero travel gives 0.
     */
    private void scrollResourceListFromTrack(int mouseY) {
        var track = CosmicMiningAE2Layout.LIST_TRACK;
        int thumbHeight = CosmicMiningAE2Layout.scrollbarThumbHeight(
                track.height(), resourceList().filtered().size(), CosmicMiningAE2Layout.VISIBLE_ROWS);
        int travel = Math.max(0, track.height() - thumbHeight);
        double fraction = travel == 0 ? 0.0 : (mouseY - track.y() - thumbHeight / 2.0) / travel;
        resourceList().scrollToFraction(fraction);
    }

    /**
     * Finds the hovered row as (y - list.y) / ROW_STEP and ignores the gap below each 20-unit row.
     * The tooltip's x is fixed at design x 226, to the right of the list, while its y follows the
     * mouse.
     */
    private void renderResourceTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int localMouseX = localX(mouseX);
        int localMouseY = localY(mouseY);
        var list = CosmicMiningAE2Layout.LIST;
        if (!list.contains(localMouseX, localMouseY)) return;
        int row = (localMouseY - list.y()) / CosmicMiningAE2Layout.ROW_STEP;
        if (row < 0 || row >= CosmicMiningAE2Layout.VISIBLE_ROWS
                || localMouseY >= CosmicMiningAE2Layout.rowY(row) + 20) return;
        int index = resourceList().offset() + row;
        List<ResourceLocation> ids = resourceList().filtered();
        if (index >= ids.size()) return;
        ResourceLocation id = ids.get(index);
        int tooltipX = left + Math.round(226.0F * scale);
        graphics.m_280666_(f_96547_, List.of(sourceName(id), Component.m_237113_(id.toString())),
                tooltipX, mouseY);
    }

    /**
     * Draws one clipped, horizontally scrollable line and records its geometry in state. Mouse
     * handlers later read those fields, so dragging and wheel scrolling use what was last drawn.
     * The visible width is the box minus 10. Example: width 432 gives 422 visible; a 500-wide text
     * gives maximum 78, and offset is clamped into 0..78.
     */
    private void drawScrollableLine(GuiGraphics graphics, Component component,
                                    int x, int y, int width, int height,
                                    ScrollLine state, int color, boolean drawScrollbar) {
        String value = component.getString();
        int textWidth = f_96547_.m_92895_(value);
        int viewportWidth = Math.max(1, width - 10);
        state.contentWidth = textWidth;
        state.trackX = x;
        state.trackWidth = width;
        state.maximum = Math.max(0, textWidth - viewportWidth);
        state.offset = Mth.m_14045_(state.offset, 0, state.maximum);

        graphics.m_280509_(x, y, x + width, y + height, 0xFF111820);
        graphics.m_280637_(x, y, width, height, DCPUiTheme.BORDER);
        // The finally call closes the clip opened by DCPUiTheme.enableScissor even if drawing the
        // text throws, so later draws are not clipped.
        DCPUiTheme.enableScissor(graphics, x + 5, y + 3, viewportWidth, height - 5);
        try {
            graphics.m_280614_(f_96547_, component, x + 5 - state.offset, y + 5, color, false);
        } finally {
            graphics.m_280618_();
        }
        if (!drawScrollbar) return;
        // The 2-unit scrollbar sits on the bottom edge of the box; beginScrollbarDrag's hit strips
        // are computed from this same position.
        int trackY = y + height - 2;
        graphics.m_280509_(x, trackY, x + width, trackY + 2, 0xFF29353D);
        int thumbWidth = scrollbarThumbWidth(width, textWidth, viewportWidth);
        int thumbTravel = width - thumbWidth;
        // With nothing to scroll the thumb stays at x; otherwise it moves across thumbTravel in
        // proportion to offset/maximum.
        int thumbX = state.maximum == 0
                ? x
                : x + Math.round(thumbTravel * (state.offset / (float) state.maximum));
        graphics.m_280509_(thumbX, trackY, thumbX + thumbWidth, trackY + 2, DCPUiTheme.CYAN);
    }

    /**
     * Thumb width is proportional to visible/content width, at least 14 and at most the track
     * width. Example: 432 * 422 / 500 ≈ 364.6, rounded to 365.
     */
    private int scrollbarThumbWidth(int width, int contentWidth, int viewportWidth) {
        if (contentWidth <= 0) return width;
        return Math.min(width, Math.max(14, Math.round(width * viewportWidth
                / (float) contentWidth)));
    }

    /**
     * The list for the active tab; selection, query, offset and filtering are all read through it.
     */
    private CosmicMiningAE2ResourceList<ResourceLocation> resourceList() {
        return switch (sourceTab) {
            case MINED_ITEMS -> minedList;
            case PROCESSED_ITEMS -> processedList;
            case FLUIDS -> fluidList;
        };
    }

    private ResourceLocation selected() {
        return resourceList().selected();
    }

    /**
     * Resets per-selection state for the new tab and shows that tab's own query in the search box.
     * The picker is not closed here because tab clicks are only handled outside picker mode.
     */
    private void changeTab(SourceTab tab) {
        if (sourceTab == tab) return;
        sourceTab = tab;
        m_7522_(null);
        amountDirty = false;
        resourceNameScroll.offset = 0;
        resourceIdScroll.offset = 0;
        cellTargetScroll.offset = 0;
        searchBox.m_94144_(resourceList().query());
        syncAmount();
    }

    /**
     * Filtering can change which entry counts as selected, so the selection is compared before and
     * after the query is applied.
     */
    private void searchChanged(String query) {
        ResourceLocation previous = selected();
        resourceList().setQuery(query);
        selectionChanged(previous);
    }

    /**
     * Does nothing if the selection is unchanged. Otherwise it drops the draft and scroll offsets
     * and leaves the picker when nothing is selected, since the picker needs a resource to target.
     */
    private void selectionChanged(ResourceLocation previous) {
        if (Objects.equals(previous, selected())) return;
        amountDirty = false;
        resourceNameScroll.offset = 0;
        resourceIdScroll.offset = 0;
        cellTargetScroll.offset = 0;
        if (selected() == null) choosingCell = false;
        syncAmount();
    }

    private void rebuildResourceLists() {
        minedList.replace(searchEntries(itemIds, SourceTab.MINED_ITEMS));
        processedList.replace(searchEntries(processedItemIds, SourceTab.PROCESSED_ITEMS));
        fluidList.replace(searchEntries(fluidIds, SourceTab.FLUIDS));
    }

    /**
     * Builds picker entries from storageCells. The label is the stack's name, or the raw item id
     * when the resolved stack reports m_41619_. English and Chinese names are looked up by the
     * stack's description id.
     */
    private void rebuildCellPicker() {
        List<CosmicMiningAE2CellPicker.Entry> entries = new ArrayList<>();
        for (AE2StorageCellTarget target : storageCells) {
            ResourceLocation itemId = ResourceLocation.m_135820_(target.itemId());
            ItemStack stack = DCPUiTheme.resolveItemStack(itemId);
            String descriptionId = stack.m_41619_() ? "" : stack.m_41778_();
            entries.add(new CosmicMiningAE2CellPicker.Entry(
                    target,
                    stack.m_41619_() ? target.itemId() : stack.m_41786_().getString(),
                    englishNames.getOrDefault(descriptionId, ""),
                    chineseNames.getOrDefault(descriptionId, "")));
        }
        cellPicker.replace(entries);
    }

    /**
     * Builds search entries for one tab. The translation key comes from the fluid type, the
     * lightning tier (mined tab only), or the item stack. A fluid that does not resolve, or
     * resolves to Fluids.f_76191_, and an item whose stack reports m_41619_, get an empty key.
     */
    private List<CosmicMiningAE2ResourceList.Entry<ResourceLocation>> searchEntries(
            List<ResourceLocation> ids,
            SourceTab tab
    ) {
        List<CosmicMiningAE2ResourceList.Entry<ResourceLocation>> entries = new ArrayList<>();
        for (ResourceLocation id : ids) {
            String key;
            if (tab == SourceTab.FLUIDS) {
                Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(id);
                key = fluid != null && fluid != Fluids.f_76191_
                        ? fluid.getFluidType().getDescriptionId() : "";
            } else if (tab == SourceTab.MINED_ITEMS
                    && PlanetaryLightning.Tier.byId(id) != null) {
                key = PlanetaryLightning.Tier.byId(id).descriptionId();
            } else {
                ItemStack stack = DCPUiTheme.resolveItemStack(id);
                key = stack.m_41619_() ? "" : stack.m_41778_();
            }
            entries.add(new CosmicMiningAE2ResourceList.Entry<>(
                    id,
                    sourceName(id, tab).getString(),
                    englishNames.getOrDefault(key, ""),
                    chineseNames.getOrDefault(key, "")));
        }
        return entries;
    }

    /**
     * Gathers lang/<language>.json from every namespace and every resource stack entry. A later
     * file in the returned order overwrites an earlier value for the same key. Non-primitive
     * values are ignored.
     */
    private void loadSearchNames(String language, Map<String, String> names) {
        names.clear();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (String namespace : resources.m_7187_()) {
            var entry = new ResourceLocation(namespace, "lang/" + language + ".json");
            for (Resource resource : resources.m_213829_(entry)) {
                try (BufferedReader reader = resource.m_215508_()) {
                    JsonObject translations = JsonParser.parseReader(reader).getAsJsonObject();
                    translations.entrySet().forEach(translation -> {
                        if (translation.getValue().isJsonPrimitive()) {
                            names.put(translation.getKey(),
                                    translation.getValue().getAsString());
                        }
                    });
                } catch (IOException | RuntimeException ignored) {
                    // Language files that cannot be read or parsed are skipped.
                }
            }
        }
    }

    /**
     * Appends rule keys not already in target, keeping the map's insertion order.
     */
    private static void addRuleIds(List<ResourceLocation> target, Map<ResourceLocation, Rule> rules) {
        for (ResourceLocation id : rules.keySet()) {
            if (!target.contains(id)) target.add(id);
        }
    }

    private void drawFitted(GuiGraphics graphics, Component component,
                            CosmicMiningAE2Layout.Bounds bounds, int color) {
        drawFitted(graphics, component, bounds.x(), bounds.y(), bounds.width(), color);
    }

    /**
     * Draws a single line; if it is wider than width, it keeps the longest prefix that fits in
     * width minus the ellipsis width (at least 1) and appends "…".
     */
    private void drawFitted(GuiGraphics graphics, Component component,
                            int x, int y, int width, int color) {
        String value = component.getString();
        if (f_96547_.m_92895_(value) > width) {
            value = f_96547_.m_92834_(value, Math.max(1, width - f_96547_.m_92895_("…"))) + "…";
        }
        graphics.m_280056_(f_96547_, value, x, y, color, false);
    }

    /**
     * Wraps to width and advances 11 units per line; nothing limits how far the lines extend
     * downward.
     */
    private void drawWrapped(GuiGraphics graphics, Component component,
                             int x, int y, int width, int color) {
        for (FormattedCharSequence line : f_96547_.m_92923_(component, width)) {
            graphics.m_280649_(f_96547_, line, x, y, color, false);
            // Font line height plus two pixels of spacing.
            y += 9 + 2;
        }
    }

    private Map<ResourceLocation, Rule> selectedRules() {
        return switch (sourceTab) {
            case MINED_ITEMS -> itemRules;
            case PROCESSED_ITEMS -> processedItemRules;
            case FLUIDS -> fluidRules;
        };
    }

    /**
     * Button look: dark fill, border in color, and the label inset 5 units and fitted to width -
     * 10 in the same colour.
     */
    private void drawButton(GuiGraphics graphics, int x, int y, int width, int height,
                            Component label, int color) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF20292F);
        graphics.m_280637_(x, y, width, height, color);
        drawFitted(graphics, label, x + 5, y + 6, width - 10, color);
    }

    private void drawButton(GuiGraphics graphics, CosmicMiningAE2Layout.Bounds bounds,
                            Component label, int color) {
        drawButton(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), label, color);
    }

    private void drawButton(GuiGraphics graphics, CosmicMiningAE2CellPickerLayout.Bounds bounds,
                            Component label, int color) {
        drawButton(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), label, color);
    }

    /**
     * Hit-tests in design coordinates in a fixed priority order, and the first match consumes the
     * event. The back button is shared by both modes: it closes the picker if open, otherwise it
     * starts the return handshake instead of switching screens directly.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        updateLayout();
        int mx = localX(mouseX);
        int my = localY(mouseY);
        ResourceLocation selected = selected();

        if (button == 0 && inside(mx, my, 376, 7, 70, 22)) {
            if (choosingCell) {
                choosingCell = false;
                m_7522_(null);
            } else {
                returnToParent();
            }
            return true;
        }

        // Picker mode handles only its own controls; a click on any row slot is consumed even when
        // that slot has no entry.
        if (choosingCell) {
            var auto = CosmicMiningAE2CellPickerLayout.AUTO;
            if (button == 0 && auto.contains(mx, my)) {
                // Auto selection sends the kind-specific action from actionFor with an empty
                // encoded target.
                selectCell(new CosmicMiningAE2CellPicker.Selection(
                        CosmicMiningAE2CellPicker.actionFor(resourceKind()), ""));
                return true;
            }
            var clear = CosmicMiningAE2CellPickerLayout.CLEAR;
            if (button == 0 && clear.contains(mx, my)) {
                cellSearchBox.m_94144_("");
                m_7522_(cellSearchBox);
                cellSearchBox.m_93692_(true);
                return true;
            }
            if (button == 0 && beginCellPickerDrag(mx, my)) return true;
            for (int index = 0; button == 0 && index < CosmicMiningAE2CellPicker.VISIBLE_ROWS; index++) {
                if (inside(mx, my, CosmicMiningAE2CellPickerLayout.LIST.x(),
                        CosmicMiningAE2CellPickerLayout.rowY(index),
                        CosmicMiningAE2CellPickerLayout.LIST.width(), CosmicMiningAE2CellPickerLayout.ROW_HEIGHT)) {
                    var selection = cellPicker.selectionAt(
                            index, resourceKind());
                    if (selection != null) selectCell(selection);
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Opens the picker for the selected resource and moves focus from the amount box to the
        // cell search box.
        if (button == 0 && selected != null
                && inside(mx, my, 14, 81, 158, 22)) {
            choosingCell = true;
            amountBox.m_93692_(false);
            m_7522_(cellSearchBox);
            cellSearchBox.m_93692_(true);
            return true;
        }
        if (button == 0 && beginScrollbarDrag(mx, my, instructionScroll, 14, 48, 432)) return true;
        if (button == 0 && beginScrollbarDrag(mx, my, connectionScroll, 14, 121, 432)) return true;
        if (button == 0 && selected != null
                && beginScrollbarDrag(mx, my, cellTargetScroll, 14, 75, 432)) return true;
        // The list track only starts a drag when the list can scroll; the first position is
        // applied at once.
        if (button == 0 && CosmicMiningAE2Layout.LIST_TRACK.contains(mx, my)
                && resourceList().maxOffset() > 0) {
            draggingResourceList = true;
            scrollResourceListFromTrack(my);
            return true;
        }
        var nameBounds = CosmicMiningAE2Layout.NAME;
        if (button == 0 && selected != null
                && beginScrollbarDrag(mx, my, resourceNameScroll, nameBounds.x(),
        nameBounds.y() + nameBounds.height() - 2, nameBounds.width())) return true;
        var idBounds = CosmicMiningAE2Layout.ID;
        if (button == 0 && selected != null
                && beginScrollbarDrag(mx, my, resourceIdScroll, idBounds.x(),
        idBounds.y() + idBounds.height() - 2, idBounds.width())) return true;
        // Asks the server to merge legacy target conflicts; the button only exists while the count
        // is positive.
        if (button == 0 && packet.ae2LegacyTargetConflicts > 0
                && inside(mx, my, 348, 82, 98, 22)) {
            send("ae2_combine_legacy_conflicts", "", -1, "");
            return true;
        }
        if (button == 0 && CosmicMiningAE2Layout.TAB_ITEMS.contains(mx, my)) {
            changeTab(SourceTab.MINED_ITEMS);
            return true;
        }
        if (button == 0 && CosmicMiningAE2Layout.TAB_PROCESSED.contains(mx, my)) {
            changeTab(SourceTab.PROCESSED_ITEMS);
            return true;
        }
        if (button == 0 && CosmicMiningAE2Layout.TAB_FLUIDS.contains(mx, my)) {
            changeTab(SourceTab.FLUIDS);
            return true;
        }

        // Remaining left-button targets: clear search, list rows, then the detail buttons, which
        // all need a selection.
        if (button == 0) {
            if (CosmicMiningAE2Layout.CLEAR.contains(mx, my)) {
                searchBox.m_94144_("");
                m_7522_(searchBox);
                searchBox.m_93692_(true);
                return true;
            }
            List<ResourceLocation> ids = resourceList().filtered();
            int scroll = resourceList().offset();
            for (int i = 0; i < CosmicMiningAE2Layout.VISIBLE_ROWS && scroll + i < ids.size(); i++) {
                if (inside(mx, my, 14, CosmicMiningAE2Layout.rowY(i), 204, 20)) {
                    // Selects the clicked row, then compares with the selection captured at the
                    // top, so only a real change resets the draft.
                    resourceList().select(ids.get(scroll + i));
                    selectionChanged(selected);
                    return true;
                }
            }
            // The enable button saves with the flag inverted and the current amount text. An
            // invalid amount blocks the toggle too.
            if (selected != null && CosmicMiningAE2Layout.ENABLED.contains(mx, my)) {
                Rule rule = selectedRule();
                saveRule(!rule.enabled());
                return true;
            }
            // Save keeps the current enabled flag and sends only the new amount.
            if (selected != null && CosmicMiningAE2Layout.SAVE.contains(mx, my)) {
                saveRule(selectedRule().enabled());
                return true;
            }
            // Applies the enabled flag and amount to every resource of the kind. The processed tab
            // also sends the item variant, and the flag travels in the slot argument as 1 or 0.
            if (selected != null && CosmicMiningAE2Layout.APPLY_ALL.contains(mx, my)) {
                if (validInput()) {
                    send(sourceTab == SourceTab.FLUIDS ? "ae2_all_fluid_rules" : "ae2_all_item_rules",
                            "", selectedRule().enabled() ? 1 : 0, amountBox.m_94155_());
                }
                return true;
            }
            // Reset sends only the resource id with the tab's action; the rule is not changed
            // locally until a snapshot arrives.
            if (selected != null && CosmicMiningAE2Layout.RESET.contains(mx, my)) {
                String action = switch (sourceTab) {
                    case MINED_ITEMS -> "ae2_reset_item";
                    case PROCESSED_ITEMS -> "ae2_reset_processed_item";
                    case FLUIDS -> "ae2_reset_fluid";
                };
                send(action, selected.toString(), -1, "");
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Wheel scrolling in design coordinates: picker list or track in picker mode, otherwise the
     * text lines and then the resource list. A positive delta moves up by one row, or by 24 units
     * for text lines.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double deltaY) {
        updateLayout();
        int mouseLocalX = localX(mouseX);
        int mouseLocalY = localY(mouseY);
        if (choosingCell) {
            if (deltaY != 0.0 && (CosmicMiningAE2CellPickerLayout.LIST.contains(
                    mouseLocalX, mouseLocalY)
                    || CosmicMiningAE2CellPickerLayout.TRACK.contains(
                    mouseLocalX, mouseLocalY))) {
                cellPicker.scroll(deltaY > 0.0 ? -1 : 1);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, deltaY);
        }
        if (deltaY != 0.0 && selected() != null
                && inside(mouseLocalX, mouseLocalY, 14, 55, 432, 22)) {
            scrollLine(cellTargetScroll, deltaY);
            return true;
        }
        if (deltaY != 0.0 && inside(mouseLocalX, mouseLocalY, 14, 30, 432, 22)) {
            scrollLine(instructionScroll, deltaY);
            return true;
        }
        if (deltaY != 0.0 && inside(mouseLocalX, mouseLocalY, 14, 105, 432, 18)) {
            scrollLine(connectionScroll, deltaY);
            return true;
        }
        if (deltaY != 0.0 && selected() != null
                && CosmicMiningAE2Layout.NAME.contains(mouseLocalX, mouseLocalY)) {
            scrollLine(resourceNameScroll, deltaY);
            return true;
        }
        if (deltaY != 0.0 && selected() != null
                && CosmicMiningAE2Layout.ID.contains(mouseLocalX, mouseLocalY)) {
            scrollLine(resourceIdScroll, deltaY);
            return true;
        }
        if (deltaY != 0.0 && (CosmicMiningAE2Layout.LIST.contains(mouseLocalX, mouseLocalY)
                || CosmicMiningAE2Layout.LIST_TRACK.contains(mouseLocalX, mouseLocalY))) {
            resourceList().scroll(deltaY > 0.0 ? -1 : 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, deltaY);
    }

    /**
     * Routes a left-button drag to whichever drag is active, checked in the order picker, resource
     * list, text line.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        if (button == 0 && draggingCellPicker) {
            scrollCellPickerFromTrack(localY(mouseY));
            return true;
        }
        if (button == 0 && draggingResourceList) {
            scrollResourceListFromTrack(localY(mouseY));
            return true;
        }
        if (button == 0 && draggingScroll != null) {
            updateScrollbar(localX(mouseX), draggingScroll);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends the active left-button drag, checking the same flags in the same order.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingCellPicker) {
            draggingCellPicker = false;
            return true;
        }
        if (button == 0 && draggingResourceList) {
            draggingResourceList = false;
            return true;
        }
        if (button == 0 && draggingScroll != null) {
            draggingScroll = null;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Starts dragging a text line's thumb only if the line can scroll and the pointer is within
     * the 5-unit strip at trackY. Grabbing the thumb keeps the grab point under the pointer;
     * clicking elsewhere centres the thumb there. trackWidth - 10 matches drawScrollableLine's
     * visible width.
     */
    private boolean beginScrollbarDrag(int mouseX, int mouseY, ScrollLine state, int trackX,
                                       int trackY, int trackWidth) {
        if (state.maximum <= 0 || !inside(mouseX, mouseY, trackX, trackY, trackWidth, 5)) {
            return false;
        }
        draggingScroll = state;
        int thumbWidth = scrollbarThumbWidth(trackWidth, state.contentWidth, trackWidth - 10);
        int thumbX = trackX + Math.round((trackWidth - thumbWidth)
                * (state.offset / (float) state.maximum));
        draggingGrabOffset = mouseX >= thumbX && mouseX < thumbX + thumbWidth
                ? mouseX - thumbX : thumbWidth / 2;
        updateScrollbar(mouseX, state);
        return true;
    }

    /**
     * progress = (mouseX - trackX - grab) / travel, clamped to 0..1, then offset = round(progress
     * * maximum). Example: trackX 14, thumb 365 on width 432 gives travel 67; mouse 50 with grab
     * 10 gives 26/67 ≈ 0.388, so maximum 78 becomes offset 30.
     */
    private void updateScrollbar(int mouseX, ScrollLine state) {
        int trackX = state.trackX;
        int trackWidth = state.trackWidth;
        int thumbWidth = scrollbarThumbWidth(trackWidth, state.contentWidth, trackWidth - 10);
        int travel = Math.max(1, trackWidth - thumbWidth);
        float progress = Math.max(0.0F, Math.min(1.0F,
                (mouseX - trackX - draggingGrabOffset) / (float) travel));
        state.offset = Math.round(progress * state.maximum);
    }

    /**
     * Moves a text line by 24 units per wheel notch and clamps to 0..maximum.
     */
    private void scrollLine(ScrollLine state, double deltaY) {
        state.offset = Mth.m_14045_(state.offset + (deltaY > 0.0 ? -24 : 24), 0, state.maximum);
    }

    /**
     * Loads the selected rule's limit into the amount box without marking it dirty; it does
     * nothing before the box exists.
     */
    private void syncAmount() {
        if (amountBox == null) return;
        syncingAmount = true;
        amountBox.m_94144_(selectedRule().limit());
        syncingAmount = false;
    }

    /**
     * A resource without a stored rule reads as disabled, with an empty limit, "0" transferred and
     * an empty cell target.
     */
    private Rule selectedRule() {
        return selectedRules().getOrDefault(selected(), new Rule(false, "", "0", ""));
    }

    /**
     * Draws the picker page. A row is highlighted when its encoded target equals the selected
     * rule's cellTarget. Drawing stops at the first empty slot, and a gold message explains an
     * empty result.
     */
    private void drawCellPicker(GuiGraphics graphics) {
        DCPUiTheme.drawCrispString(graphics, f_96547_, text("choose_cell"),
                14, 13, DCPUiTheme.CYAN, false);
        drawButton(graphics, 376, 7, 70, 22, text("back"), DCPUiTheme.CYAN);
        drawButton(graphics, CosmicMiningAE2CellPickerLayout.CLEAR, text("clear_search"), DCPUiTheme.CYAN);
        drawButton(graphics, CosmicMiningAE2CellPickerLayout.AUTO, text("cell_auto"), DCPUiTheme.GREEN);
        DCPUiTheme.drawCrispString(graphics, f_96547_, text("cell_picker_help"),
                14, 85, DCPUiTheme.TEXT_MUTED, false);
        for (int index = 0; index < CosmicMiningAE2CellPicker.VISIBLE_ROWS; index++) {
            var target = cellPicker.targetAt(index);
            if (target == null) break;
            int rowY = CosmicMiningAE2CellPickerLayout.rowY(index);
            DCPUiTheme.drawSidebarItem(graphics, CosmicMiningAE2CellPickerLayout.LIST.x(),
                    rowY, CosmicMiningAE2CellPickerLayout.LIST.width(), CosmicMiningAE2CellPickerLayout.ROW_HEIGHT,
                    target.encode().equals(selectedRule().cellTarget()), DCPUiTheme.CYAN);
            ItemStack stack = DCPUiTheme.resolveItemStack(ResourceLocation.m_135820_(target.itemId()));
            DCPUiTheme.drawItemIcon(graphics, f_96547_, stack, 19, rowY + 4);
            DCPUiTheme.drawClippedString(graphics, f_96547_,
                    stack.m_41619_() ? Component.m_237113_(target.itemId()) : stack.m_41786_(),
                    40, rowY + 3, 390, 13, DCPUiTheme.TEXT);
            DCPUiTheme.drawClippedString(graphics, f_96547_, cellLocation(target),
                    40, rowY + 14, 390, 12, DCPUiTheme.TEXT_MUTED);
        }
        if (cellPicker.filteredCount() == 0) {
            DCPUiTheme.drawCrispWordWrap(graphics, f_96547_,
                    text(cellPicker.total() == 0 ? "cell_none" : "no_results"),
                    14, CosmicMiningAE2CellPickerLayout.LIST.y() + 8,
                    CosmicMiningAE2CellPickerLayout.LIST.width(), DCPUiTheme.GOLD);
        }
        drawCellPickerScrollbar(graphics);
        DCPUiTheme.drawCrispString(graphics, f_96547_, text("filtered_count",
                        cellPicker.filteredCount(), cellPicker.total()),
                CosmicMiningAE2CellPickerLayout.COUNT.x(),
                CosmicMiningAE2CellPickerLayout.COUNT.y(), DCPUiTheme.TEXT_MUTED, false);
    }

    /**
     * An empty or null encoding means automatic choice. An encoding that fails to decode is
     * unavailable. A decodable target absent from storageCells shows its location followed by
     * "unavailable".
     */
    private Component cellLabel(String encoded) {
        if (encoded == null || encoded.isEmpty()) return text("cell_auto");
        var target = AE2StorageCellTarget.decode(encoded);
        if (target == null) return text("cell_unavailable");
        Component label = cellLocation(target);
        return storageCells.contains(target)
                ? label : label.m_6881_().m_130946_(" ").m_7220_(text("cell_unavailable"));
    }

    /**
     * Unpacks the stored position into x, y and z and shows the slot index plus one.
     */
    private static Component cellLocation(AE2StorageCellTarget target) {
        BlockPos position = BlockPos.m_122022_(target.position());
        return text("cell_location", target.dimension(),
                position.m_123341_(), position.m_123342_(), position.m_123343_(), target.slot() + 1);
    }

    /**
     * Sends the choice with the selected resource id and closes the picker. The rule's cellTarget
     * is not changed locally, so the label updates when the next snapshot arrives.
     */
    private void selectCell(CosmicMiningAE2CellPicker.Selection selection) {
        ResourceLocation selected = selected();
        if (selected == null) return;
        send(selection.action(), selected.toString(), -1, selection.encodedTarget());
        choosingCell = false;
        m_7522_(null);
        cellTargetScroll.offset = 0;
    }

    /**
     * Maps the tab to the picker's resource kind, which chooses the action and the selections
     * offered.
     */
    private CosmicMiningAE2CellPicker.ResourceKind resourceKind() {
        return switch (sourceTab) {
            case MINED_ITEMS -> CosmicMiningAE2CellPicker.ResourceKind.MINED_ITEM;
            case PROCESSED_ITEMS -> CosmicMiningAE2CellPicker.ResourceKind.PROCESSED_ITEM;
            case FLUIDS -> CosmicMiningAE2CellPicker.ResourceKind.FLUID;
        };
    }

    /**
     * Same look as the resource scrollbar, with thumb size and position computed by
     * CosmicMiningAE2CellPickerLayout.
     */
    private void drawCellPickerScrollbar(GuiGraphics graphics) {
        var track = CosmicMiningAE2CellPickerLayout.TRACK;
        int thumbHeight = CosmicMiningAE2CellPickerLayout.thumbHeight(cellPicker.filteredCount());
        int thumbY = CosmicMiningAE2CellPickerLayout.thumbY(
                cellPicker.offset(), cellPicker.maxOffset(), thumbHeight);
        graphics.m_280509_(track.x(), track.y(), track.x() + track.width(),
                track.y() + track.height(), 0xFF111820);
        graphics.m_280637_(track.x(), track.y(), track.width(), track.height(), DCPUiTheme.BORDER);
        graphics.m_280509_(track.x() + 1, thumbY, track.x() + track.width() - 1,
                thumbY + thumbHeight, cellPicker.maxOffset() == 0 ? DCPUiTheme.BORDER : DCPUiTheme.CYAN);
    }

    /**
     * Starts a picker track drag only when the picker can scroll and the press lands on its track.
     */
    private boolean beginCellPickerDrag(int mouseX, int mouseY) {
        var track = CosmicMiningAE2CellPickerLayout.TRACK;
        if (cellPicker.maxOffset() <= 0 || !track.contains(mouseX, mouseY)) return false;
        draggingCellPicker = true;
        scrollCellPickerFromTrack(mouseY);
        return true;
    }

    /**
     * Same thumb-centred fraction as scrollResourceListFromTrack, applied to the picker's own
     * track and count.
     */
    private void scrollCellPickerFromTrack(int mouseY) {
        var track = CosmicMiningAE2CellPickerLayout.TRACK;
        int thumbHeight = CosmicMiningAE2CellPickerLayout.thumbHeight(cellPicker.filteredCount());
        int travel = Math.max(0, track.height() - thumbHeight);
        double fraction = travel == 0
                ? 0.0 : (mouseY - track.y() - thumbHeight / 2.0) / travel;
        cellPicker.scrollToFraction(fraction);
    }

    private Component sourceName(ResourceLocation id) {
        return sourceName(id, sourceTab);
    }

    /**
     * Fluids use their type's translated name, lightning tiers (mined tab only) use the tier's
     * name, and other ids use the item's name. Anything that does not resolve falls back to the
     * raw id string.
     */
    private Component sourceName(ResourceLocation id, SourceTab tab) {
        if (tab == SourceTab.FLUIDS) {
            Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(id);
            return fluid != null && fluid != Fluids.f_76191_
                    ? Component.m_237115_(fluid.getFluidType().getDescriptionId())
                    : Component.m_237113_(id.toString());
        }
        var lightning = PlanetaryLightning.Tier.byId(id);
        if (tab == SourceTab.MINED_ITEMS && lightning != null) {
            return lightning.displayName();
        }
        ItemStack stack = DCPUiTheme.resolveItemStack(id);
        return stack.m_41619_() ? Component.m_237113_(id.toString()) : stack.m_41786_();
    }

    /**
     * Non-fluid ids draw a lightning icon or an item icon. Fluids draw their still texture from
     * the atlas named by InventoryMenu.f_39692_, tinted by the ARGB tint; an alpha byte of 0
     * counts as opaque. Example: tint 0x00FF8000 gives r 1.0, g ≈ 0.502, b 0, a 1.0.
     */
    private void drawSourceIcon(GuiGraphics graphics, ResourceLocation id, int x, int y) {
        if (sourceTab != SourceTab.FLUIDS) {
            var lightning = PlanetaryLightning.Tier.byId(id);
            if (sourceTab == SourceTab.MINED_ITEMS && lightning != null) {
                CosmicMiningHubScreen.renderLightningIcon(graphics, lightning, x, y);
            } else {
                DCPUiTheme.drawItemIcon(graphics, f_96547_, DCPUiTheme.resolveItemStack(id), x, y);
            }
            return;
        }
        Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(id);
        if (fluid != null && fluid != Fluids.f_76191_) {
            try {
                IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid);
                ResourceLocation texture = extensions.getStillTexture();
                if (texture != null) {
                    TextureAtlasSprite sprite = Minecraft.m_91087_()
                            .m_91258_(InventoryMenu.f_39692_)
                            .apply(texture);
                    int tint = extensions.getTintColor();
                    graphics.m_280246_(((tint >>> 16) & 0xFF) / 255.0F,
                            ((tint >>> 8) & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F,
                            ((tint >>> 24) & 0xFF) == 0 ? 1.0F : ((tint >>> 24) & 0xFF) / 255.0F);
                    graphics.m_280159_(x, y, 0, 16, 16, sprite);
                    // The colour is reset to white after the sprite and in the catch block so the
                    // tint does not carry over to later draws.
                    graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                    return;
                }
            } catch (RuntimeException ignored) {
                graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            }
            // Without a texture, or after an exception, the bucket item for the fluid is drawn
            // instead.
            ItemStack bucket = new ItemStack(fluid.m_6859_());
            DCPUiTheme.drawItemIcon(graphics, f_96547_, bucket, x, y);
        }
    }

    /**
     * Validates the amount, updates the local rule at once while keeping its transferred value and
     * cell target, then sends the enabled flag as slot 1 or 0 with the raw amount text.
     */
    private void saveRule(boolean enabled) {
        ResourceLocation selected = selected();
        if (selected == null || !validInput()) return;
        String action = switch (sourceTab) {
            case MINED_ITEMS -> "ae2_mined_item_rule";
            case PROCESSED_ITEMS -> "ae2_processed_item_rule";
            case FLUIDS -> "ae2_fluid_rule";
        };
        Rule current = selectedRule();
        selectedRules().put(selected, new Rule(
                enabled, amountBox.m_94155_(), current.transferred(), current.cellTarget()));
        send(action, selected.toString(), enabled ? 1 : 0, amountBox.m_94155_());
    }

    /**
     * An empty amount is accepted and means no limit. Other text must parse with
     * parseIntegerAmount; if it does not, an invalid_limit message goes to the player through
     * m_5661_ when a player exists.
     */
    private boolean validInput() {
        if (amountBox == null) return false;
        String value = amountBox.m_94155_();
        if (value.isEmpty() || OreProcessingExportSettings.parseIntegerAmount(value) != null) {
            return true;
        }
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5661_(text("invalid_limit"), true);
        }
        return false;
    }

    /**
     * Splits on ';', skips ids that parse to null, and skips duplicates already in target.
     */
    private static void addIds(List<ResourceLocation> target, String encoded) {
        if (encoded == null || encoded.isBlank()) return;
        for (String value : encoded.split(";")) {
            ResourceLocation id = ResourceLocation.m_135820_(value);
            if (id != null && !target.contains(id)) target.add(id);
        }
    }

    /**
     * Each entry is id,enabled,limit,transferred[,cellTarget]; entries with fewer than 4 or more
     * than 5 fields are skipped. The -1 limit keeps trailing empty fields. Example:
     * "minecraft:iron_ore,true,1000,250" gives an enabled rule, limit "1000", transferred "250"
     * and an empty (auto) cell target. parseBoolean treats anything other than "true" in any
     * letter case as false.
     */
    private static void readRules(String encoded, Map<ResourceLocation, Rule> target) {
        if (encoded == null || encoded.isBlank()) return;
        for (String value : encoded.split(";")) {
            String[] parts = value.split(",", -1);
            if (parts.length < 4 || parts.length > 5) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(parts[0]);
            if (id != null) {
                target.put(id, new Rule(Boolean.parseBoolean(parts[1]), parts[2], parts[3],
                        parts.length == 5 ? parts[4] : ""));
            }
        }
    }

    /**
     * Drops the send while a return is pending. A plain refresh gets the snapshot state's refresh
     * id; every other action begins a new request id.
     */
    private void send(String action, String value, int slot, String amount) {
        if (returnTracker.isPending()) return;
        long requestId = "refresh".equals(action)
                ? snapshotState.refreshRequest()
                : snapshotState.beginRequest();
        send(action, value, slot, amount, requestId);
    }

    /**
     * Sends unconditionally with the given id; sendReturnRefresh uses this form to get past the
     * pending check.
     */
    private void send(String action, String value, int slot, String amount, long requestId) {
        DysonCubeProject.sendToServer(new ServerboundCosmicMiningHubPacket(
                blockPos, action, value, slot, amount, requestId));
    }

    /**
     * All labels share this key prefix, so a key such as "back" resolves under
     * gui.dysoncubeproject.cosmic_mining.ae2.
     */
    private static Component text(String key, Object... args) {
        return Component.m_237110_("gui.dysoncubeproject.cosmic_mining.ae2." + key, args);
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(int mx, int my, int x, int y, int width, int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /**
     * Starts the return handshake once. The actual screen switch happens in updateData when the
     * matching snapshot arrives.
     */
    private void returnToParent() {
        if (returnTracker.isPending()) return;
        sendReturnRefresh();
    }

    /**
     * Reuses the pending id on retries so any reply matches the one outstanding request; otherwise
     * it begins a new one from the shared id source. The snapshot state is told to expect that id
     * before the packet goes out.
     */
    private void sendReturnRefresh() {
        long requestId = returnTracker.isPending()
                ? returnTracker.currentRequestId()
                : returnTracker.begin(CosmicMiningHubSnapshotClientState.requestIds());
        snapshotState.expectRequest(requestId);
        send("refresh", "", -1, "", requestId);
    }

    /**
     * Closes the picker if it is open, otherwise starts the return handshake. The superclass close
     * is not called here.
     */
    @Override
    public void m_7379_() {
        if (choosingCell) {
            choosingCell = false;
        } else {
            returnToParent();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The three tabs; each selects its own list, rule map, cell picker kind and server action
     * names.
     */
    private enum SourceTab {
        MINED_ITEMS,
        PROCESSED_ITEMS,
        FLUIDS
    }

    /**
     * Geometry and offset for one scrollable text line, written while drawing and read by the
     * mouse handlers.
     */
    private static final class ScrollLine {
        private int offset;
        private int maximum;
        private int contentWidth;
        private int trackX;
        private int trackWidth;
    }

    /**
     * Rule fields are kept as the strings the server sent. An empty limit means unlimited,
     * transferred is formatted for display, and an empty cellTarget means automatic cell choice.
     */
    private record Rule(boolean enabled,
                        String limit,
                        String transferred,
                        String cellTarget) {
    }
}
