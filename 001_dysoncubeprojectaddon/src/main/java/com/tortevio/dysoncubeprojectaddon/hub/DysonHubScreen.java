/*
 * Client-only container screen for the hub, with two panes switched by sidebar tabs: an overview
 * that lists the selected sphere's values, and a cosmic-heart pane with a progress bar and one
 * action button. All data shown comes from the tile's view compound, and nothing past the title is
 * drawn until ready() confirms that view belongs to this window. The layout is designed on a 580
 * by 350 canvas and scaled down through px(). The next-source and mode buttons send their ids to
 * the server as container button clicks, while the settings and heart-action buttons open other
 * screens with this one as parent.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import com.tortevio.dysoncubeprojectaddon.celestial.StarData;
import com.tortevio.dysoncubeprojectaddon.client.DysonNumberDisplay;
import com.tortevio.dysoncubeprojectaddon.client.DysonSettingsScreen;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;

@SideOnly(Side.CLIENT)
final class DysonHubScreen extends GuiContainer {
    private final DysonHubContainer menu;
    private GuiButton sourceButton;
    private GuiButton modeButton;
    private GuiButton overviewButton;
    private GuiButton heartTab;
    private GuiButton heartAction;
    private GuiButton settingsButton;
    private boolean showHeart;
    private float layoutScale;

    DysonHubScreen(DysonHubContainer menu) {
        super(menu);
        this.menu = menu;
    }

    @Override
    public void func_73866_w_() {
        // Scales to fit with a 6-unit margin on each side, capped at 1. Example: on a 480x300
        // screen the factors are 468/580≈0.807 and 288/350≈0.823, so the scale is 0.807 and the
        // panel is 468x282. It must be set before the size fields and the super call, so that
        // centring uses the scaled size.
        layoutScale = Math.min(1.0F, Math.min((field_146294_l - 12.0F) / 580.0F,
                (field_146295_m - 12.0F) / 350.0F));
        field_146999_f = px(580);
        field_147000_g = px(350);
        super.func_73866_w_();
        // Clears the list so it holds only the six buttons added below. Those are created after
        // the super call because button() offsets them from the panel origin set there.
        field_146292_n.clear();
        overviewButton = button(2, 12, 65, 116, 21, text("nav.overview"));
        heartTab = button(3, 12, 91, 116, 21, text("nav.cosmic_heart"));
        settingsButton = button(5, 12, 117, 116, 21, text("nav.settings"));
        // heartAction and sourceButton share the same spot; updateButtons shows only the one that
        // belongs to the current pane.
        heartAction = button(4, 168, 320, 178, 22, text("cosmic_heart.wait_btn"));
        sourceButton = button(DysonHubContainer.NEXT_SOURCE, 168, 320, 134, 22, label("next"));
        modeButton = button(
                DysonHubContainer.TOGGLE_ANNIHILATION,
                308,
                320,
                134,
                22,
                label("annihilate"));
        field_146292_n.add(overviewButton);
        field_146292_n.add(heartTab);
        field_146292_n.add(settingsButton);
        field_146292_n.add(heartAction);
        sourceButton.field_146124_l = false;
        modeButton.field_146125_m = false;
        field_146292_n.add(sourceButton);
        field_146292_n.add(modeButton);
        updateButtons();
    }

    private boolean ready() {
        // Type 8 is NBT's string tag id. The window-id check stops a view that was sent for
        // another open window from being shown here.
        return menu.tile.view.func_150297_b("source", 8)
                && menu.tile.view.func_74762_e("window") == menu.field_75152_c;
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        updateButtons();
    }

    /**
     * Runs every tick and on each tab switch. The mode button needs both the overview pane and the
     * server's canToggle flag. The heart button reads settle when complete, feed when active and
     * wait otherwise, and it is enabled only in the first two states.
     */
    private void updateButtons() {
        NBTTagCompound view = menu.tile.view;
        sourceButton.field_146124_l = ready();
        sourceButton.field_146125_m = !showHeart;
        modeButton.field_146125_m = !showHeart && ready() && view.func_74767_n("canToggle");
        modeButton.field_146126_j = label(view.func_74767_n("annihilation") ? "build" : "annihilate");
        heartAction.field_146125_m = showHeart;
        heartAction.field_146124_l = ready()
                && (view.func_74767_n("heartActive") || view.func_74767_n("heartComplete"));
        heartAction.field_146126_j = text(view.func_74767_n("heartComplete")
                ? "cosmic_heart.settle_btn"
                : (view.func_74767_n("heartActive") ? "cosmic_heart.feed_btn" : "cosmic_heart.wait_btn"));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button == settingsButton) {
            field_146297_k.func_147108_a(new DysonSettingsScreen(this));
        } else if (button == overviewButton || button == heartTab) {
            showHeart = button == heartTab;
            updateButtons();
        } else if (button == heartAction && heartAction.field_146124_l) {
            field_146297_k.func_147108_a(
                    new CosmicHeartScreen(this, menu, menu.tile.view.func_74767_n("heartComplete")));
        } else if (ready() && (button == sourceButton || button == modeButton)) {
            field_146297_k.field_71442_b.func_78756_a(menu.field_75152_c, button.field_146127_k);
        }
    }

    @Override
    protected void func_146976_a(float partialTick, int mouseX, int mouseY) {
        // Layers are drawn in order: a cyan border, a dark fill inset by one pixel, a darker
        // sidebar 140 units wide, and a one-pixel divider at its edge.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xFF55CDD8);
        func_73734_a(field_147003_i + 1, field_147009_r + 1, field_147003_i + field_146999_f - 1,
                field_147009_r + field_147000_g - 1, 0xF0101922);
        func_73734_a(field_147003_i + 1, field_147009_r + 1, field_147003_i + px(140),
                field_147009_r + field_147000_g - 1, 0xF00D151D);
        func_73734_a(field_147003_i + px(140), field_147009_r + 1, field_147003_i + px(140) + 1,
                field_147009_r + field_147000_g - 1, 0xFF394652);
        if (showHeart) {
            int left = field_147003_i + px(164);
            int top = field_147009_r + px(58);
            // The accent turns green once the heart is complete and is violet otherwise; both the
            // frame and the bar use it.
            int accent =
                    menu.tile.view.func_74767_n("heartComplete") ? 0xFF7FD6A3 : 0xFF9A76FF;
            func_73734_a(left, top, field_147003_i + px(554), field_147009_r + px(306), accent);
            func_73734_a(
                    left + 1,
                    top + 1,
                    field_147003_i + px(554) - 1,
                    field_147009_r + px(306) - 1,
                    0xFF15222D);
            // The bar length comes from heartProgress as a percent of the 366-unit track (176 to
            // 542). Example: 25 gives 366*25/100 = 91.5, which rounds to 92 units.
            int bar = (int) Math.round(366.0 * menu.tile.view.func_74769_h("heartProgress") / 100.0);
            func_73734_a(field_147003_i + px(176), field_147009_r + px(115), field_147003_i + px(542),
                    field_147009_r + px(125), 0xFF30363D);
            func_73734_a(field_147003_i + px(176), field_147009_r + px(116), field_147003_i + px(176 + bar),
                    field_147009_r + px(124), accent);
        }
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        // The title is drawn before the ready check, so it shows even while the view is still
        // empty.
        field_146289_q.func_78276_b(StatCollector.func_74838_a(
                "tile.dysoncubeproject_addon.dyson_hub.name"), px(12), px(12), 0xFF55CDD8);
        if (!ready()) return;
        NBTTagCompound view = menu.tile.view;
        if (showHeart) {
            drawHeart(view);
            return;
        }
        StarData star = StarData.deserializeFromString(view.func_74779_i("star"));
        line("source", view.func_74779_i("source"), 50);
        line("star", star.displayName(), 68);
        line("wrapped", view.func_74779_i("wrapped"), 86);
        line("beams", view.func_74779_i("beams"), 104);
        line("sails", view.func_74779_i("sails"), 122);
        line("generated", DysonNumberDisplay.energy(view.func_74779_i("generated")), 140);
        line("stored", DysonNumberDisplay.energy(view.func_74779_i("stored")), 158);
        // The progress and output rows appear only when the view reports antimatter.
        if (view.func_74767_n("hasAntimatter")) {
            line("progress", view.func_74779_i("progress") + "%", 176);
            line(
                    "output",
                    DysonNumberDisplay.energy(view.func_74779_i("annihilationOutput")),
                    194);
        }
    }

    private void drawHeart(NBTTagCompound view) {
        content(text("card.cosmic_heart"), 70, 0xFFBDA6FF);
        String state = text("status." + (view.func_74767_n("heartComplete")
                ? "complete"
                : (view.func_74767_n("heartActive") ? "active" : "inactive")));
        content(text("cosmic_heart_status_count", state,
                view.func_74779_i("heartBatch"), view.func_74779_i("heartQueued")), 92, 0xFFF0F3F6);
        // Locale.ROOT keeps a dot as the decimal separator in every locale, and the value shows
        // four places.
        content(text("cosmic_heart_progress", String.format(
                Locale.ROOT, "%.4f", view.func_74769_h("heartProgress"))), 135, 0xFFAAB5BC);
        content(text("cosmic_heart.beams", view.func_74779_i("heartBeams")), 164, 0xFF66D9EF);
        content(text("cosmic_heart.sails", view.func_74779_i("heartSails")), 182, 0xFF66D9EF);
        content(text("cosmic_heart.manual_hint"), 216, 0xFFAAB5BC);
        content(text("cosmic_heart.no_auto"), 234, 0xFFFFD166);
    }

    private void line(String key, String value, int y) {
        content(label(key) + " " + value, y, 0xFFF0F3F6);
    }

    private void content(String line, int y, int color) {
        // Each line is fitted to the 366-unit content column that begins at x 176 in design units.
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(line, px(366)),
                px(176), px(y), color);
    }

    private GuiButton button(int id, int x, int y, int width, int height, String text) {
        return new GuiButton(id, field_147003_i + px(x), field_147009_r + px(y), px(width), px(height), text);
    }

    private int px(int value) {
        // Converts design units to screen pixels with rounding, e.g. 140 at scale 0.807 gives 113.
        return Math.round(value * layoutScale);
    }

    private static String text(String key, Object... values) {
        // Heart and navigation texts use the gui.dysoncubeproject. key prefix; label() uses the
        // addon's hub prefix.
        return CosmicHeartScreen.translated("gui.dysoncubeproject." + key, values);
    }

    private static String label(String key) {
        return StatCollector.func_74838_a(
                "dysoncubeproject_addon.hub." + key);
    }
}
