/*
 * Client-side panel that lists mining resources from the "ae2" compound of a window-view NBT tag
 * and sends colon-separated "a:..." command strings through the send callback when the user
 * changes a resource's enabled flag, limit or target cell. The caller feeds it ticks (update),
 * frames (draw) and input (click, key, wheel, drag, release). Each of update, draw and click first
 * runs accept, which rebuilds the per-tab Page lists only when the snapshot compound changes.
 * Everything is laid out in a fixed 460x378 panel space that layout scales and centers, and
 * localX/localY map mouse positions back into that space. Pages hold the search, scroll and
 * selection state for each list. Lines hold the horizontal scroll of single-line text boxes. The
 * choosingCell flag switches between the settings view and the cell picker.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Extends Gui to use its rectangle and icon drawing helpers; all Box coordinates below are
 * panel-local and are only converted to screen space inside draw's matrix or through
 * screenX/screenY.
 */
@SideOnly(Side.CLIENT)
final class ClientCosmicMiningAE2 extends Gui {
    /**
     * Unscaled panel size; layout shrinks it to fit the screen but never enlarges it.
     */
    private static final int WIDTH = 460, HEIGHT = 378;
    private static final int CYAN = 0xFF64D5E8, MUTED = 0xFF9AAAB4, GREEN = 0xFF8FDC9A, GOLD = 0xFFFFC96B;
    private static final int TEXT = 0xFFE8F0F3, BORDER = 0xFF344B5A, SURFACE = 0xFF121820, RAISED = 0xFF1A2630, SELECTED = 0xFF263B4A;
    private static final Box BACK = new Box(376, 7, 70, 22), GRID = new Box(14, 30, 432, 20), TARGET = new Box(14, 55, 432, 22);
    private static final Box PICK = new Box(14, 81, 158, 22), CONNECTION = new Box(14, 105, 432, 18);
    /**
     * Tab index doubles as kind and as the index into sources and TAB_KEYS, so these three arrays
     * must stay the same length and order.
     */
    private static final Box[] TABS = { new Box(14, 129, 72, 22), new Box(90, 129, 94, 22), new Box(188, 129, 50, 22) };
    private static final String[] TAB_KEYS = { "tab_items", "tab_processed", "tab_fluids" };
    private static final Box SEARCH = new Box(14, 156, 164, 20), CLEAR = new Box(182, 156, 36, 20);
    private static final Box LIST = new Box(14, 182, 196, 154), LIST_TRACK = new Box(212, 182, 6, 154);
    private static final Box NAME = new Box(244, 156, 202, 20), ID = new Box(244, 182, 202, 20), ENABLED = new Box(244, 208, 202, 22);
    private static final Box AMOUNT = new Box(244, 252, 202, 20), SAVE = new Box(244, 294, 96, 22), RESET = new Box(346, 294, 100, 22);
    private static final Box APPLY_ALL = new Box(244, 322, 202, 22);
    /**
     * Boxes used only while choosingCell is set; they overlap the settings boxes, which are not
     * drawn or hit-tested in that mode.
     */
    private static final Box CELL_SEARCH = new Box(14, 32, 386, 20), CELL_CLEAR = new Box(404, 32, 42, 20), AUTO = new Box(14, 58, 432, 22);
    private static final Box CELL_LIST = new Box(14, 98, 426, 216), CELL_TRACK = new Box(440, 98, 6, 216);
    private static final String P = "gui.dysoncubeproject.cosmic_mining.ae2.";

    private final Minecraft mc;
    private final FontRenderer font;
    private final RenderItem renderer;
    /**
     * Receives every outgoing command, including the periodic "a:refresh"/"a:open" polls from
     * update.
     */
    private final Consumer<String> send;
    /**
     * Run on Back or Escape when the picker is not open.
     */
    private final Runnable back;
    /**
     * One Page per tab, each showing 7 rows at 22px spacing; the cell picker shows 8 rows at 27px.
     */
    private final Page[] sources = { new Page(7), new Page(7), new Page(7) };
    private final Page cells = new Page(8);
    /**
     * Language tables read once at construction; alternatives appends both languages' names to
     * each entry's search text, so a resource can be found by either name.
     */
    private final Map<String, String> english, chinese;
    private final Line gridLine = new Line(GRID), targetLine = new Line(TARGET), connectionLine = new Line(CONNECTION), nameLine = new Line(NAME), idLine = new Line(ID);
    private final GuiTextField search, cellSearch, amount;
    /**
     * Last snapshot compound seen; accept compares it by reference, so reparsing happens only when
     * a different compound object arrives.
     */
    private NBTTagCompound previous;
    /**
     * revision is copied from the snapshot and appended to per-entry commands; refreshTicks counts
     * update calls between polls.
     */
    private int kind, revision, refreshTicks;
    /**
     * dirty marks unsaved edits in the amount field; while it is set, accept does not overwrite
     * the field from incoming snapshots.
     */
    private boolean available, connected, choosingCell, dirty;
    private int left, top;
    private float scale = 1;
    /**
     * Drag state set by beginLineDrag/beginPageDrag, consumed by drag and cleared by release;
     * dragGrab is the mouse offset inside the dragged line thumb.
     */
    private Page draggingPage;
    private Line draggingLine;
    private int dragGrab;

    ClientCosmicMiningAE2(Minecraft mc, FontRenderer font, RenderItem renderer, Consumer<String> send, Runnable back) {
        this.mc = mc;
        this.font = font;
        this.renderer = renderer;
        this.send = send;
        this.back = back;
        // Both tables come from the resource manager passed to readLanguage, merging every
        // domain's lang file.
        english = readLanguage(mc.func_110442_L(), "en_US");
        chinese = readLanguage(mc.func_110442_L(), "zh_CN");
        search = field(SEARCH, 128, false);
        cellSearch = field(CELL_SEARCH, 128, false);
        // The amount field is numeric: its overridden text setter rejects input containing
        // anything but digits, e, E, +, - and dot.
        amount = field(AMOUNT, 256, true);
    }

    void layout(int width, int height) {
        // Fits the panel within a 6px margin on each side and caps at 1. Example: a 400x500 screen
        // gives min(388/460, 488/378) = 0.843, so the panel is about 388 wide and left = (400 -
        // 388) / 2 = 6.
        scale = Math.min(1, Math.min(Math.max(1, width - 12) / (float) WIDTH, Math.max(1, height - 12) / (float) HEIGHT));
        left = (width - Math.round(WIDTH * scale)) / 2;
        top = (height - Math.round(HEIGHT * scale)) / 2;
    }

    /**
     * Called once per tick. It ticks the three text fields and, every 20th call, polls the other
     * side with "a:refresh" when a snapshot is present and "a:open" when none has arrived yet.
     */
    void update(NBTTagCompound windowView) {
        accept(windowView);
        search.func_146178_a();
        cellSearch.func_146178_a();
        amount.func_146178_a();
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            send.accept(windowView.func_150297_b("ae2", 10) ? "a:refresh" : "a:open");
        }
    }

    /**
     * Turns the snapshot into Page entries. Each rebuild records the selected id beforehand so
     * selectionChanged can tell whether the refresh removed or changed the selection.
     */
    private void accept(NBTTagCompound windowView) {
        NBTTagCompound snapshot = windowView.func_150297_b("ae2", 10) ? windowView.func_74775_l("ae2") : null;
        if (snapshot == previous) return;
        previous = snapshot;
        // With no snapshot, the panel empties every list and reports disconnected and unavailable;
        // if this clears the selection, selectionChanged closes the picker.
        if (snapshot == null) {
            String before = source().selectedId;
            connected = false;
            available = false;
            for (Page page : sources) page.replace(new ArrayList<>());
            cells.replace(new ArrayList<>());
            selectionChanged(before);
            return;
        }
        available = snapshot.func_74767_n("available");
        connected = snapshot.func_74767_n("connected");
        revision = snapshot.func_74762_e("revision");
        String before = source().selectedId;
        for (int tab = 0; tab < sources.length; tab++) {
            // Tabs read lists named "sources0", "sources1" and "sources2" of compound rows (NBT
            // type 10).
            NBTTagList rows = snapshot.func_150295_c("sources" + tab, 10);
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < rows.func_74745_c(); i++) {
                NBTTagCompound row = rows.func_150305_b(i);
                String id = row.func_74779_i("name");
                // Rows without a name are skipped, but i still comes from the raw list, so
                // Entry.index keeps pointing at the row's position in the snapshot for the
                // commands built from it.
                if (id.isEmpty()) continue;
                ItemStack icon = stack(row);
                Fluid fluid = FluidRegistry.getFluid(row.func_74779_i("fluid"));
                // An empty "display" falls back to the name, and that shown id also becomes the
                // title when neither an item nor a fluid resolves.
                String shownId = row.func_74779_i("display");
                if (shownId.isEmpty()) shownId = id;
                String key = translationKey(icon, fluid);
                entries.add(new Entry(i, id, shownId, displayName(icon, fluid, shownId), icon, fluid, "", alternatives(key), row.func_74767_n("enabled"), row.func_74779_i("limit"), row.func_74779_i("sent"), row.func_74779_i("target")));
            }
            sources[tab].replace(entries);
        }
        reloadCells(snapshot);
        selectionChanged(before);
        // After the lists change, the amount field is refreshed from the selected entry's limit
        // unless the user is mid-edit.
        if (!dirty) syncAmount();
    }

    /**
     * Builds picker entries from "targets". A row is kept only if its channel mask has bit 2 on
     * the fluid tab or bit 1 on the others. For example, channels 3 passes on every tab, while
     * channels 1 is hidden on the fluid tab. Because of this, selectTab calls this again.
     */
    private void reloadCells(NBTTagCompound snapshot) {
        NBTTagList candidates = snapshot.func_150295_c("targets", 10);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < candidates.func_74745_c(); i++) {
            NBTTagCompound row = candidates.func_150305_b(i);
            if ((row.func_74762_e("channels") & (kind == MiningAE2Rules.FLUID ? 2 : 1)) == 0) continue;
            String id = row.func_74779_i("id");
            if (id.isEmpty()) continue;
            ItemStack icon = stack(row);
            // The shown id prefers the icon item's registry name and falls back to the row id when
            // there is no icon or no registry name.
            Object registryName = icon == null ? null : Item.field_150901_e.func_148750_c(icon.func_77973_b());
            String shownId = registryName == null ? id : registryName.toString();
            String dim = row.func_74779_i("dimensionName");
            if (dim.isEmpty()) dim = Integer.toString(row.func_74762_e("dimension"));
            // Slot is shown one-based; dimension uses its name when present, otherwise its number.
            String location = text("cell_location", dim, row.func_74762_e("x"), row.func_74762_e("y"), row.func_74762_e("z"), row.func_74762_e("slot") + 1);
            entries.add(new Entry(i, id, shownId, displayName(icon, null, shownId), icon, null, location, alternatives(translationKey(icon, null)), false, "", "", ""));
        }
        cells.replace(entries);
    }

    /**
     * Per-frame render. accept and layout must run first, because the row lookups and the mouse
     * conversion depend on the current lists, scale and origin. Returns tooltip lines for the
     * hovered list row or the apply-all button, or null.
     */
    List<String> draw(NBTTagCompound windowView, int width, int height, int mouseX, int mouseY) {
        accept(windowView);
        layout(width, height);
        func_73734_a(0, 0, width, height, 0xD9080D13);
        func_73734_a(0, height / 2, width, height, 0xC60B1118);
        int mx = localX(mouseX), my = localY(mouseY);
        List<String> tooltip = null;
        GL11.glPushMatrix();
        // The matrix is popped in finally so an exception in drawing cannot leave the
        // translate/scale applied to later rendering.
        try {
            GL11.glTranslatef(left, top, 0);
            GL11.glScalef(scale, scale, 1);
            // Shadow drawn 3px offset behind the panel outline.
            func_73734_a(3, 3, 463, 381, 0xA0000000);
            outline(new Box(0, 0, WIDTH, HEIGHT), SURFACE, CYAN);
            button(BACK, "back", CYAN);
            if (choosingCell) drawPicker();
            else {
                drawSettings();
                // rowAt returns -1 in the 2px gap between rows, and visible(-1) is null, so the
                // gaps show no tooltip.
                int row = rowAt(mx, my, LIST, 22, 20);
                Entry hovered = source().visible(row);
                if (hovered != null) tooltip = Arrays.asList(hovered.title, hovered.shownId);
                else if (source().selected() != null && APPLY_ALL.has(mx, my))
                    tooltip = font.func_78271_c(text("apply_all_help"), 250);
            }
        } finally {
            GL11.glPopMatrix();
        }
        return tooltip;
    }

    /**
     * While hovering the resource list, tooltips are anchored at panel x 226 (just right of the
     * list) so they do not cover the rows.
     */
    int tooltipX(int mouseX, int mouseY) {
        return LIST.has(localX(mouseX), localY(mouseY)) ? screenX(226) : mouseX;
    }

    private void drawSettings() {
        fitted(text("title"), 14, 9, 350, CYAN);
        scrollLine(gridLine, text("grid_label"), MUTED);
        Entry selected = source().selected();
        if (selected != null) {
            Entry cell = cells.find(selected.target);
            // An empty target means automatic choice. A target missing from cells (for example
            // filtered out by the channel mask) is shown as unavailable, because find looks it up
            // by id in the unfiltered cell list.
            String value = selected.target.isEmpty() ? text("cell_auto") : cell != null ? cell.location : text("cell_unavailable");
            scrollLine(targetLine, value, TEXT);
            button(PICK, "choose_cell", CYAN);
        }
        scrollLine(connectionLine, text(connected ? "local_network_connected" : "local_network_disconnected"), connected ? GREEN : GOLD);
        for (int i = 0; i < TABS.length; i++) button(TABS[i], TAB_KEYS[i], i == kind ? CYAN : BORDER);
        field(search, SEARCH, "search");
        button(CLEAR, "clear_search", CYAN);
        Page list = source();
        // Draws the visible slice starting at the page offset; visible returns null past the end
        // of filtered, which ends the loop early.
        for (int row = 0; row < list.rows; row++) {
            Entry item = list.visible(row);
            if (item == null) break;
            int y = LIST.y + row * 22;
            sidebar(new Box(LIST.x, y, LIST.w, 20), item == selected);
            // Small green marker for enabled resources.
            if (item.enabled) func_73734_a(20, y + 7, 25, y + 12, GREEN);
            drawIcon(item, 30, y + 2);
            clipped(item.title, new Box(51, y + 4, LIST.w - 41, 12), TEXT, 0);
        }
        vertical(list, LIST_TRACK, 14);
        // Distinguishes an empty snapshot list from a search that matched nothing.
        if (list.filtered.isEmpty()) wrapped(text(list.all.isEmpty() ? "no_resources" : "no_results"), 18, LIST.y + 8, 194, MUTED);
        fitted(text("filtered_count", list.filtered.size(), list.all.size()), 14, 346, 204, MUTED);
        // The detail column needs a selection; without one, only a prompt is shown.
        if (selected == null) {
            wrapped(text("select_resource"), 244, 156, 202, MUTED);
            return;
        }
        scrollLine(nameLine, selected.title, CYAN);
        scrollLine(idLine, selected.shownId, MUTED);
        buttonText(ENABLED, text("resource_enabled", StatCollector.func_74838_a(selected.enabled ? "options.on" : "options.off")), selected.enabled ? GREEN : BORDER);
        fitted(text("limit_label"), 244, 236, 202, MUTED);
        field(amount, AMOUNT, "unlimited");
        fitted(text("limit_help"), 244, 278, 202, MUTED);
        button(SAVE, "save", CYAN);
        button(RESET, "reset", GOLD);
        button(APPLY_ALL, kind == MiningAE2Rules.FLUID ? "apply_all_fluids" : "apply_all_items", CYAN);
        // sent and limit are passed to MiningQuantityDisplay.compact as the strings received from
        // the snapshot.
        fitted(text("transferred", MiningQuantityDisplay.compact(selected.sent)), 244, 350, 202, TEXT);
        fitted(text("remaining_limit", selected.limit.isEmpty() ? text("unlimited") : MiningQuantityDisplay.compact(selected.limit)), 244, 366, 202, MUTED);
    }

    private void drawPicker() {
        fitted(text("choose_cell"), 14, 13, 350, CYAN);
        field(cellSearch, CELL_SEARCH, "search");
        button(CELL_CLEAR, "clear_search", CYAN);
        button(AUTO, "cell_auto", GREEN);
        fitted(text("cell_picker_help"), 14, 85, 432, MUTED);
        Entry selected = source().selected();
        for (int row = 0; row < cells.rows; row++) {
            Entry cell = cells.visible(row);
            if (cell == null) break;
            int y = CELL_LIST.y + row * 27;
            // Highlights the cell whose id equals the selected resource's target.
            sidebar(new Box(CELL_LIST.x, y, CELL_LIST.w, 25), selected != null && cell.id.equals(selected.target));
            drawIcon(cell, 19, y + 4);
            clipped(cell.title, new Box(40, y + 3, 390, 13), TEXT, 0);
            clipped(cell.location, new Box(40, y + 14, 390, 12), MUTED, 0);
        }
        if (cells.filtered.isEmpty()) wrapped(text(cells.all.isEmpty() ? "cell_none" : "no_results"), 14, CELL_LIST.y + 8, CELL_LIST.w, GOLD);
        vertical(cells, CELL_TRACK, 18);
        fitted(text("filtered_count", cells.filtered.size(), cells.all.size()), 14, 328, 432, MUTED);
    }

    /**
     * Handles mouse presses in a fixed priority. Back comes first in both modes. The picker
     * handles its own controls and then returns. In the settings view, text-field focus is updated
     * before anything else, so a click elsewhere unfocuses the fields even when it also hits a
     * button. Right and middle clicks stop after the focus update.
     */
    void click(NBTTagCompound windowView, int x, int y, int button) {
        accept(windowView);
        int mx = localX(x), my = localY(y);
        if (button == 0 && BACK.has(mx, my)) {
            if (choosingCell) closePicker();
            else back.run();
            return;
        }
        Entry selected = source().selected();
        if (choosingCell) {
            if (button == 0 && AUTO.has(mx, my)) { choose(null); return; }
            // Clearing the cell search resets the cell filter immediately and keeps typing focus
            // in the field.
            if (button == 0 && CELL_CLEAR.has(mx, my)) { cellSearch.func_146180_a(""); cells.query(""); cellSearch.func_146195_b(true); return; }
            if (button == 0 && beginPageDrag(cells, CELL_TRACK, 18, mx, my)) return;
            Entry cell = cells.visible(rowAt(mx, my, CELL_LIST, 27, 25));
            if (button == 0 && cell != null) { choose(cell); return; }
            clickField(cellSearch, CELL_SEARCH, mx, my, button);
            return;
        }
        clickField(search, SEARCH, mx, my, button);
        if (selected != null) clickField(amount, AMOUNT, mx, my, button);
        if (button != 0) return;
        // Opening the picker drops focus from the settings fields so keystrokes go only to the
        // cell search.
        if (selected != null && PICK.has(mx, my)) { choosingCell = true; clearFocus(); cellSearch.func_146195_b(true); return; }
        if (beginLineDrag(gridLine, mx, my) || beginLineDrag(connectionLine, mx, my)) return;
        if (selected != null && (beginLineDrag(targetLine, mx, my) || beginLineDrag(nameLine, mx, my) || beginLineDrag(idLine, mx, my))) return;
        if (beginPageDrag(source(), LIST_TRACK, 14, mx, my)) return;
        for (int tab = 0; tab < TABS.length; tab++) if (TABS[tab].has(mx, my)) { selectTab(tab); return; }
        if (CLEAR.has(mx, my)) { search.func_146180_a(""); changeQuery(); search.func_146195_b(true); return; }
        // The row hit area is 204 wide, reaching x 218 through the scrollbar column; clicks there
        // reach it only when beginPageDrag above declined, i.e. when the list cannot scroll.
        int row = rowAt(mx, my, new Box(LIST.x, LIST.y, 204, LIST.h), 22, 20);
        Entry entry = source().visible(row);
        // Selecting a row goes through selectionChanged so the amount draft and detail scroll
        // reset for the new entry.
        if (entry != null) { String prior = source().selectedId; source().selectedId = entry.id; selectionChanged(prior); return; }
        // Rule-changing buttons do nothing while the snapshot reports the network unavailable.
        if (selected == null || !available) return;
        // Toggling enabled also saves the current amount text, so an invalid amount blocks the
        // toggle.
        if (ENABLED.has(mx, my)) save(!selected.enabled);
        else if (SAVE.has(mx, my)) save(selected.enabled);
        else if (RESET.has(mx, my)) send.accept(command("reset", selected));
        else if (APPLY_ALL.has(mx, my) && validAmount()) { dirty = false; send.accept("a:all:" + kind + ":" + (selected.enabled ? 1 : 0) + ":" + amount.func_146179_b()); }
    }

    /**
     * Escape closes the picker or leaves the panel. Other keys go to the cell search while
     * picking; otherwise the search field gets first chance, and the amount field takes them only
     * when it is focused and a resource is selected.
     */
    void key(char character, int code) {
        if (code == Keyboard.KEY_ESCAPE) { if (choosingCell) closePicker(); else back.run(); return; }
        if (choosingCell) {
            if (cellSearch.func_146201_a(character, code)) cells.query(cellSearch.func_146179_b());
        } else if (search.func_146201_a(character, code)) changeQuery();
        else if (source().selected() != null && amount.func_146206_l()) {
            String before = amount.func_146179_b();
            amount.func_146201_a(character, code);
            // Marks the draft dirty only when the keystroke actually changed the text, so cursor
            // movement keeps incoming snapshot values flowing in.
            dirty |= !before.equals(amount.func_146179_b());
        }
    }

    /**
     * A positive wheel value scrolls up by one row; over a scrollable line the text moves 24px per
     * notch.
     */
    void wheel(int x, int y, int wheel) {
        int mx = localX(x), my = localY(y), step = wheel > 0 ? -1 : 1;
        if (choosingCell) {
            if (CELL_LIST.has(mx, my) || CELL_TRACK.has(mx, my)) cells.scroll(step);
            return;
        }
        if (gridLine.wheel(mx, my, step) || connectionLine.wheel(mx, my, step)) return;
        if (source().selected() != null && (targetLine.wheel(mx, my, step) || nameLine.wheel(mx, my, step) || idLine.wheel(mx, my, step))) return;
        if (LIST.has(mx, my) || LIST_TRACK.has(mx, my)) source().scroll(step);
    }

    /**
     * Only left-button drags move thumbs; the track and minimum thumb height are chosen to match
     * the page that beginPageDrag started.
     */
    void drag(int x, int y, int button) {
        if (button != 0) return;
        if (draggingLine != null) draggingLine.drag(localX(x), dragGrab);
        if (draggingPage != null) {
            Box track = draggingPage == cells ? CELL_TRACK : LIST_TRACK;
            dragPage(draggingPage, track, draggingPage == cells ? 18 : 14, localY(y));
        }
    }

    void release() { draggingLine = null; draggingPage = null; }

    /**
     * Each Page keeps its own query, so switching tabs restores the search field from the new
     * page. Cells are reloaded because their channel filter depends on kind.
     */
    private void selectTab(int tab) {
        if (kind == tab) return;
        kind = tab;
        clearFocus();
        search.func_146180_a(source().query);
        if (previous != null) reloadCells(previous);
        resetDraft();
    }

    /**
     * Filtering can hide the selected entry, and Page.filter then clears selectedId;
     * selectionChanged reacts to that.
     */
    private void changeQuery() {
        String prior = source().selectedId;
        source().query(search.func_146179_b());
        selectionChanged(prior);
    }

    /**
     * Does nothing if the selected id is unchanged. Otherwise it closes the picker when nothing is
     * selected and discards the draft.
     */
    private void selectionChanged(String prior) {
        if (Objects.equals(prior, source().selectedId)) return;
        if (source().selected() == null) closePicker();
        resetDraft();
    }

    private void closePicker() { choosingCell = false; clearFocus(); release(); }
    private void clearFocus() { search.func_146195_b(false); amount.func_146195_b(false); cellSearch.func_146195_b(false); }
    private Page source() { return sources[kind]; }
    /**
     * Clears the dirty flag, scrolls the detail lines back to the start and reloads the amount
     * from the selected entry.
     */
    private void resetDraft() { dirty = false; nameLine.offset = idLine.offset = targetLine.offset = 0; syncAmount(); }
    /**
     * Writes the field only when its text differs, so an unchanged value is not rewritten.
     */
    private void syncAmount() { Entry entry = source().selected(); String value = entry == null ? "" : entry.limit; if (!amount.func_146179_b().equals(value)) amount.func_146180_a(value); }
    /**
     * Sends the cell's position in the snapshot target list, or -1 for automatic, then closes the
     * picker.
     */
    private void choose(Entry cell) { Entry item = source().selected(); if (item == null || !available) return; send.accept(command("cell", item) + ":" + (cell == null ? -1 : cell.index)); closePicker(); targetLine.offset = 0; }
    /**
     * For example, kind 1, index 4, revision 17 and amount 500 send "a:rule:1:4:17:1:500" when
     * enabling.
     */
    private void save(boolean enabled) { Entry selected = source().selected(); if (selected == null || !validAmount()) return; dirty = false; send.accept(command("rule", selected) + ":" + (enabled ? 1 : 0) + ":" + amount.func_146179_b()); }
    /**
     * Builds "a:action:kind:index:revision"; the revision is the last one received in a snapshot.
     */
    private String command(String action, Entry entry) { return "a:" + action + ":" + kind + ":" + entry.index + ":" + revision; }

    /**
     * Validation is delegated to MiningAE2Rules.validLimit; on failure a chat message goes to the
     * local player if one exists.
     */
    private boolean validAmount() {
        String value = amount.func_146179_b();
        if (MiningAE2Rules.validLimit(value)) return true;
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new ChatComponentText(text("invalid_limit")));
        return false;
    }

    /**
     * Creates a borderless text field inset 5px horizontally and 6px from the top of its box.
     */
    private GuiTextField field(Box b, int max, boolean number) {
        GuiTextField field = new GuiTextField(font, b.x + 5, b.y + 6, b.w - 10, b.h - 7) {
            @Override
            public void func_146191_b(String value) { if (!number || value.matches("[0-9eE+\\-.]*")) super.func_146191_b(value); }
        };
        field.func_146203_f(max);
        field.func_146185_a(false);
        return field;
    }

    /**
     * The scissor pushes GL_SCISSOR_BIT and the finally pops it, keeping the attribute stack
     * balanced. The hint shows only while the field is empty and unfocused.
     */
    private void field(GuiTextField field, Box b, String hint) {
        outline(b, 0xFF000000, field.func_146206_l() ? 0xFFFFFFFF : 0xFFA0A0A0);
        scissor(new Box(b.x + 4, b.y + 1, b.w - 8, b.h - 2));
        try {
            field.func_146194_f();
        } finally {
            GL11.glPopAttrib();
        }
        if (field.func_146179_b().isEmpty() && !field.func_146206_l()) fitted(text(hint), b.x + 5, b.y + 6, b.w - 10, TEXT);
    }

    /**
     * Clamps the click x into the field's text area so clicks on the box padding still position
     * the cursor; clicks outside the box remove focus.
     */
    private static void clickField(GuiTextField field, Box b, int x, int y, int button) {
        if (b.has(x, y)) field.func_146192_a(Math.max(b.x + 5, Math.min(x, b.x + b.w - 6)), b.y + 6, button);
        else field.func_146195_b(false);
    }

    private void button(Box b, String key, int color) { buttonText(b, text(key), color); }
    private void buttonText(Box b, String title, int color) { outline(b, 0xFF20292F, color); fitted(title, b.x + 5, b.y + 6, b.w - 10, color); }
    /**
     * Selected rows get a raised fill, a cyan border and a 3px cyan stripe on the left edge.
     */
    private static void sidebar(Box b, boolean selected) { outline(b, selected ? SELECTED : RAISED, selected ? CYAN : BORDER); if (selected) func_73734_a(b.x, b.y, b.x + 3, b.y + b.h, CYAN); }
    /**
     * Draws the border as a full rectangle and then covers it with a fill inset by 1px.
     */
    private static void outline(Box b, int fill, int border) { func_73734_a(b.x, b.y, b.x + b.w, b.y + b.h, border); func_73734_a(b.x + 1, b.y + 1, b.x + b.w - 1, b.y + b.h - 1, fill); }

    /**
     * Measures before drawing so the offset is clamped to the current text width; the bottom 2px
     * strip is the horizontal scrollbar, and beginLineDrag accepts clicks only there.
     */
    private void scrollLine(Line line, String value, int color) {
        Box b = line.box;
        line.measure(font.func_78256_a(value));
        outline(b, 0xFF111820, BORDER);
        clipped(value, new Box(b.x + 5, b.y + 5, b.w - 10, b.h - 7), color, line.offset);
        func_73734_a(b.x, b.y + b.h - 2, b.x + b.w, b.y + b.h, 0xFF29353D);
        int start = line.thumbX();
        func_73734_a(start, b.y + b.h - 2, start + line.thumb, b.y + b.h, CYAN);
    }

    /**
     * Shifting the text left by offset and clipping to area produces the horizontal scroll.
     */
    private void clipped(String value, Box area, int color, int offset) {
        scissor(area);
        try {
            font.func_78276_b(value, area.x - offset, area.y, color);
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Converts the panel box to GUI coordinates, multiplies by the GUI scale factor to get
     * framebuffer pixels, and flips y because GL scissor origin is bottom-left. Example: factor 2,
     * display height 480, box bottom at GUI y 100 gives scissor y 480 - 200 = 280. Callers must
     * call glPopAttrib afterwards.
     */
    private void scissor(Box area) {
        int factor = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78325_e();
        int x = screenX(area.x) * factor, y = screenY(area.y) * factor;
        int right = screenX(area.x + area.w) * factor, bottom = screenY(area.y + area.h) * factor;
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT);
        GL11.glScissor(x, mc.field_71440_d - bottom, Math.max(0, right - x), Math.max(0, bottom - y));
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Starts a drag only when the text overflows. Grabbing the thumb keeps the grab point under
     * the mouse; clicking elsewhere on the strip centers the thumb on the mouse.
     */
    private boolean beginLineDrag(Line line, int x, int y) {
        Box b = line.box;
        if (line.maximum <= 0 || !b.has(x, y) || y < b.y + b.h - 2) return false;
        draggingLine = line;
        int start = line.thumbX();
        dragGrab = x >= start && x < start + line.thumb ? x - start : line.thumb / 2;
        line.drag(x, dragGrab);
        return true;
    }

    /**
     * Thumb height is proportional to the visible rows. Example: 7 rows of 28 on a 154px track
     * gives round(38.5) = 39. It fills the track when nothing scrolls.
     */
    private static int thumb(Page page, Box track, int minimum) {
        return page.maximum() == 0 ? track.h : Math.max(minimum, Math.round(track.h * page.rows / (float) page.filtered.size()));
    }

    private static void vertical(Page page, Box track, int minimum) {
        int height = thumb(page, track, minimum);
        // Thumb position maps offset 0..maximum onto the free track length.
        int y = track.y + (page.maximum() == 0 ? 0 : Math.round((track.h - height) * page.offset / (float) page.maximum()));
        outline(track, 0xFF111820, BORDER);
        func_73734_a(track.x + 1, y, track.x + track.w - 1, y + height, page.maximum() == 0 ? BORDER : CYAN);
    }

    private boolean beginPageDrag(Page page, Box track, int minimum, int x, int y) {
        if (page.maximum() == 0 || !track.has(x, y)) return false;
        draggingPage = page;
        dragPage(page, track, minimum, y);
        return true;
    }

    /**
     * Centers the thumb on the mouse. Example: a 154px track, 39px thumb and maximum 21, with the
     * mouse 77px down, gives round((77 - 19.5) * 21 / 115) = round(10.5) = 11.
     */
    private static void dragPage(Page page, Box track, int minimum, int y) {
        int height = thumb(page, track, minimum);
        if (height >= track.h) return;
        page.offset = clamp(Math.round((y - track.y - height / 2f) * page.maximum() / (track.h - height)), page.maximum());
    }

    private void fitted(String value, int x, int y, int width, int color) {
        // Truncates to the widest prefix that leaves room for an ellipsis; the width floor of 1
        // keeps the trim call from getting a non-positive width.
        if (font.func_78256_a(value) > width) value = font.func_78269_a(value, Math.max(1, width - font.func_78256_a("…"))) + "…";
        font.func_78276_b(value, x, y, color);
    }

    private void wrapped(String value, int x, int y, int width, int color) {
        // Lines are spaced by the font height plus 2px.
        for (Object line : font.func_78271_c(value, width)) { font.func_78276_b(line.toString(), x, y, color); y += font.field_78288_b + 2; }
    }

    /**
     * Items are drawn with item lighting enabled and then disabled. Fluids are drawn from their
     * still icon on the block atlas, tinted by the fluid color with the GL color reset in finally.
     * An entry with neither draws nothing.
     */
    private void drawIcon(Entry entry, int x, int y) {
        if (entry.icon != null) {
            RenderHelper.func_74520_c();
            try {
                renderer.func_82406_b(font, mc.func_110434_K(), entry.icon, x, y);
            } finally {
                RenderHelper.func_74518_a();
            }
        } else if (entry.fluid != null) {
            IIcon icon = entry.fluid.getStillIcon();
            if (icon == null) return;
            int tint = entry.fluid.getColor(new FluidStack(entry.fluid, 1));
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GL11.glColor4f((tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, 1);
            try {
                func_94065_a(x, y, icon, 16, 16);
            } finally {
                GL11.glColor4f(1, 1, 1, 1);
            }
        }
    }

    /**
     * Icon stack from the row's "icon" compound, or null when the row has none.
     */
    private static ItemStack stack(NBTTagCompound row) { return row.func_150297_b("icon", 10) ? ItemStack.func_77949_a(row.func_74775_l("icon")) : null; }
    /**
     * Name priority: the item's display name, then the fluid's localized name, then the fallback
     * id.
     */
    private static String displayName(ItemStack stack, Fluid fluid, String fallback) { return stack != null ? stack.func_82833_r() : fluid == null ? fallback : fluid.getLocalizedName(new FluidStack(fluid, 1)); }
    /**
     * Key used to look up the resource's name in the English and Chinese tables; empty when
     * neither an item nor a fluid is known.
     */
    private static String translationKey(ItemStack stack, Fluid fluid) { return stack != null ? stack.func_77977_a() + ".name" : fluid == null ? "" : fluid.getUnlocalizedName(new FluidStack(fluid, 1)); }
    /**
     * Tries the key and then key + ".name" in each language; missing names contribute empty
     * strings, which only add spaces to the search text.
     */
    private String alternatives(String key) { return english.getOrDefault(key, english.getOrDefault(key + ".name", "")) + " " + chinese.getOrDefault(key, chinese.getOrDefault(key + ".name", "")); }

    /**
     * Merges lang files across every resource domain. Later resources overwrite duplicate keys. A
     * file that Properties rejects as malformed is skipped, and an IOException abandons the rest
     * of that domain.
     */
    private static Map<String, String> readLanguage(IResourceManager manager, String language) {
        Map<String, String> names = new HashMap<>();
        for (Object domain : manager.func_135055_a()) {
            try {
                for (Object resource : manager.func_135056_b(new ResourceLocation(domain.toString(), "lang/" + language + ".lang"))) {
                    Properties properties = new Properties();
                    try (InputStreamReader reader = new InputStreamReader(((IResource) resource).func_110527_b(), StandardCharsets.UTF_8)) {
                        properties.load(reader);
                    } catch (IllegalArgumentException malformed) {
                        continue;
                    }
                    for (String key : properties.stringPropertyNames()) names.put(key, properties.getProperty(key));
                }
            } catch (IOException ignored) {
            }
        }
        return names;
    }

    /**
     * Inverse of screenX; floor keeps points just left of or above the panel negative, so they
     * miss every Box.
     */
    private int localX(int x) { return (int) Math.floor((x - left) / scale); }
    private int localY(int y) { return (int) Math.floor((y - top) / scale); }
    private int screenX(int x) { return left + Math.round(x * scale); }
    private int screenY(int y) { return top + Math.round(y * scale); }
    /**
     * Limits value to 0..maximum; a negative maximum yields 0.
     */
    private static int clamp(int value, int maximum) { return Math.max(0, Math.min(value, maximum)); }
    private static String text(String key, Object... args) { return StatCollector.func_74837_a("gui.dysoncubeproject.cosmic_mining.ae2." + key, args); }
    /**
     * NFKC plus root-locale lowercasing lets width variants and case differences match in search.
     */
    private static String normalize(String value) { return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT); }
    /**
     * Example with step 22 and height 20: y 45 below the top gives 45 % 22 = 1, so row 2; y 64
     * gives remainder 20, which falls in the gap, so -1.
     */
    private static int rowAt(int x, int y, Box list, int step, int rowHeight) { return !list.has(x, y) || (y - list.y) % step >= rowHeight ? -1 : (y - list.y) / step; }

    private static final class Box {
        final int x, y, w, h;
        Box(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
        /**
         * Half-open bounds: the right and bottom edges are outside.
         */
        boolean has(int mx, int my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /**
     * Horizontal scroll state for one single-line box: offset in pixels, maximum overflow and
     * thumb width.
     */
    private static final class Line {
        final Box box;
        int offset, maximum, thumb;
        Line(Box box) { this.box = box; }
        /**
         * Example: a 432-wide box shows 422px; 600px of text gives maximum 178 and thumb round(432
         * * 422 / 600) = 304, never under 14.
         */
        void measure(int width) { maximum = Math.max(0, width - (box.w - 10)); offset = clamp(offset, maximum); thumb = maximum == 0 ? box.w : Math.max(14, Math.round(box.w * (box.w - 10) / (float) width)); }
        int thumbX() { return box.x + (maximum == 0 ? 0 : Math.round((box.w - thumb) * offset / (float) maximum)); }
        /**
         * Ignored when the thumb spans the whole box, which also avoids dividing by zero.
         */
        void drag(int x, int grab) { if (thumb < box.w) offset = clamp(Math.round((x - box.x - grab) * maximum / (float) (box.w - thumb)), maximum); }
        boolean wheel(int x, int y, int step) { if (!box.has(x, y)) return false; offset = clamp(offset + step * 24, maximum); return true; }
    }

    /**
     * index is the row's position in the snapshot list and is sent back in commands; search is the
     * precomputed normalized text that filter matches against.
     */
    private static final class Entry {
        final int index;
        final String id, shownId, title, location, search, limit, sent, target;
        final boolean enabled;
        final ItemStack icon;
        final Fluid fluid;
        Entry(int index, String id, String shownId, String title, ItemStack icon, Fluid fluid, String location, String aliases, boolean enabled, String limit, String sent, String target) {
            this.index = index; this.id = id; this.shownId = shownId; this.title = title; this.icon = icon; this.fluid = fluid;
            this.location = location; this.enabled = enabled; this.limit = limit; this.sent = sent; this.target = target;
            this.search = normalize(shownId + " " + title + " " + location + " " + aliases);
        }
    }

    /**
     * all holds every snapshot entry and filtered holds the ones matching query. offset is the
     * index in filtered of the top visible row. selectedId persists across snapshots by id.
     */
    private static final class Page {
        final int rows;
        List<Entry> all = new ArrayList<>(), filtered = new ArrayList<>();
        String query = "", selectedId;
        int offset;
        Page(int rows) { this.rows = rows; }
        /**
         * Keeps the previously top-visible entry on top after a refresh by finding its id in the
         * new filtered list; if it disappeared, filter's clamp alone decides the offset.
         */
        void replace(List<Entry> entries) { String anchor = offset < filtered.size() ? filtered.get(offset).id : null; all = entries; filter(); if (anchor == null) return; for (int i = 0; i < filtered.size(); i++) if (anchor.equals(filtered.get(i).id)) { offset = clamp(i, maximum()); return; } }
        /**
         * Only a changed query resets scrolling to the top and refilters.
         */
        void query(String value) { if (query.equals(value)) return; query = value; offset = 0; filter(); }
        /**
         * Every whitespace-separated term must appear as a substring; an empty query matches all.
         * The selection is dropped if its entry is no longer in filtered.
         */
        void filter() { String value = normalize(query).trim(); String[] terms = value.isEmpty() ? new String[0] : value.split("\\s+"); List<Entry> result = new ArrayList<>(); for (Entry entry : all) { boolean match = true; for (String term : terms) if (!entry.search.contains(term)) { match = false; break; } if (match) result.add(entry); } filtered = result; offset = clamp(offset, maximum()); if (selected() == null) selectedId = null; }
        /**
         * Looks through all entries rather than filtered ones, so a target stays resolvable while
         * the picker search hides it.
         */
        Entry find(String id) { if (id == null || id.isEmpty()) return null; for (Entry entry : all) if (id.equals(entry.id)) return entry; return null; }
        /**
         * Searches only filtered, so an entry hidden by the query counts as not selected.
         */
        Entry selected() { if (selectedId == null) return null; for (Entry entry : filtered) if (selectedId.equals(entry.id)) return entry; return null; }
        Entry visible(int row) { return row >= 0 && row < rows && offset + row < filtered.size() ? filtered.get(offset + row) : null; }
        int maximum() { return Math.max(0, filtered.size() - rows); }
        void scroll(int step) { offset = clamp(offset + step, maximum()); }
    }
}
