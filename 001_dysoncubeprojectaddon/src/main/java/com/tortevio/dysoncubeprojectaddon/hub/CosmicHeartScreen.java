/*
 * Client screen for the cosmic heart, with two modes chosen at construction: a reward planner that
 * splits a batch across the heart rules, or a read-only structure view with scrollable lore and
 * progress. Both modes read only the NBT view that the container copies onto the tile, and they
 * draw in a fixed logical canvas that is scaled down and centred. In reward mode, the max, minus
 * and plus buttons and the text fields edit the text and maximum state; updateConfirm recomputes
 * button states after every edit. submit sends the plan through CosmicHeartNetwork and returns to
 * the parent hub screen.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart;
import com.tortevio.dysoncubeprojectaddon.celestial.StarData;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

@SideOnly(Side.CLIENT)
final class CosmicHeartScreen extends GuiScreen {
    /**
     * One row, with its buttons and text field, per rule; the text array below needs at least this
     * many entries.
     */
    private static final int ROWS = CosmicHeart.Rule.values().length;
    private static final int GOLD = 0xFFFFD166;
    private static final int GREEN = 0xFF7FD6A3;
    private static final int TEXT = 0xFFF0F3F6;
    private static final String HEART = "gui.dysoncubeproject.cosmic_heart.";
    private static final String REWARD = HEART + "reward.";

    private final DysonHubScreen parent;
    private final DysonHubContainer menu;
    private final boolean reward;
    private final NBTTagCompound rewardView;
    private final GuiTextField[] fields = new GuiTextField[ROWS];
    private final String[] text = {"0", "0", "0", "0", "0", "0", "0"};
    /**
     * A value of -1 means manual mode, where each row's typed count is used; otherwise this is the
     * index of the row that takes the whole batch.
     */
    private int maximum = -1;
    private int left;
    private int top;
    private int logicalWidth;
    private int logicalHeight;
    /**
     * Index of the first lore line shown; mouse-wheel events can push it out of range, and
     * drawStructure clamps it.
     */
    private int scrollLine;
    private float scale;
    private GuiButton confirm;

    CosmicHeartScreen(DysonHubScreen parent, DysonHubContainer menu, boolean reward) {
        this.parent = parent;
        this.menu = menu;
        this.reward = reward;
        this.rewardView = menu.tile.view;
    }

    @Override public void func_73866_w_() {
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(reward);
        logicalWidth = reward ? 560 : 620;
        logicalHeight = reward ? 330 : 340;
        // Scale never exceeds 1 and leaves a 6px margin on each side; e.g. on a 480x270 reward
        // screen, min(468/560, 258/330) gives about 0.782, so the canvas is 438 wide and left is
        // (480-438)/2 = 21.
        scale = Math.min(1f, Math.min((float) (field_146294_l - 12) / logicalWidth,
                (float) (field_146295_m - 12) / logicalHeight));
        left = (field_146294_l - size(logicalWidth)) / 2;
        top = (field_146295_m - size(logicalHeight)) / 2;
        if (!reward) return;
        for (int i = 0; i < ROWS; i++) {
            int y = 55 + i * 29;
            // Buttons are added in the order max, minus, plus, so buttonList index i*3+1 is the
            // minus button and i*3+2 is the plus button; updateConfirm depends on this order, and
            // the text fields are not part of that list.
            field_146292_n.add(button(i * 3, 358, y + 3, 35, 22, translated(REWARD + "max"), GOLD));
            field_146292_n.add(button(i * 3 + 1, 397, y + 3, 24, 22, "-", TEXT));
            fields[i] = new GuiTextField(field_146289_q, x(424), y(y + 5), size(90), size(18));
            fields[i].func_146203_f(CosmicHeart.MAX_INPUT);
            fields[i].func_146180_a(text[i]);
            field_146292_n.add(button(i * 3 + 2, 517, y + 3, 24, 22, "+", TEXT));
        }
        confirm = button(ROWS * 3, 158, logicalHeight - 32, 170, 22, "", GREEN);
        field_146292_n.add(confirm);
        GuiButton cancel = button(ROWS * 3 + 1, 336, logicalHeight - 32, 140, 22,
                translated(REWARD + "choose_required"), GOLD);
        // Button id ROWS*3+1 is at or above ROWS*3, so even if it were enabled, actionPerformed
        // would ignore it.
        cancel.field_146124_l = false;
        field_146292_n.add(cancel);
        updateConfirm();
    }

    private GuiButton button(int id, int x, int y, int w, int h, String label, int accent) {
        return new HeartButton(id, x(x), y(y), size(w), size(h), label, accent);
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        func_146276_q_();
        if (reward) drawReward(mx, my, pt); else drawStructure();
    }

    /**
     * Draws in this order: row backgrounds and text fields, then the buttons through super, and
     * last the tooltip, so the tooltip sits on top of everything.
     */
    private void drawReward(int mx, int my, float pt) {
        panel(0, 0, logicalWidth, logicalHeight, 0xEC111820, 0xFFFFD700);
        func_73732_a(field_146289_q, translated(REWARD + "title"), x(logicalWidth / 2), y(10), GOLD);
        line(translated(REWARD + "desc"), 14, 31, logicalWidth - 28, 0xFFC8D1DC);
        line(translated(REWARD + "required", rewardView.func_74779_i("heartBatch")), 14, 43,
                logicalWidth - 28, GOLD);
        String tooltip = null;
        for (int i = 0; i < ROWS; i++) {
            int row = 55 + i * 29;
            panel(10, row, logicalWidth - 20, 28, i % 2 == 0 ? 0xA8242B33 : 0xA81D242C, 0xFF394652);
            String rule = translated(REWARD + "rule." + i);
            line(rule, 18, row + 6, 330, TEXT);
            String amount = rewardView.func_74779_i("heartRule" + i);
            // An amount already applied to the rule is shown only when it is non-empty and not
            // "0".
            if (!amount.isEmpty() && !amount.equals("0")) {
                line(translated(REWARD + "applied", amount), 18, row + 16, 330, GREEN);
            }
            fields[i].func_146194_f();
            // Hover is tested only over the rule-label area, x 10 to 350, so the buttons and
            // fields on the right never trigger the tooltip.
            if (mx >= x(10) && mx < x(350) && my >= y(row) && my < y(row + 28)) tooltip = rule;
        }
        super.func_73863_a(mx, my, pt);
        if (tooltip != null) func_146283_a(Collections.singletonList(tooltip), mx, my);
    }

    private void drawStructure() {
        NBTTagCompound view = menu.tile.view;
        double progress = view.func_74769_h("heartProgress");
        panel(0, 0, logicalWidth, logicalHeight, 0xE612151A, 0xFFFFD45E);
        func_73732_a(field_146289_q, translated(HEART + "feed.title"), x(logicalWidth / 2), y(10), GOLD);
        panel(14, 42, 362, 286, 0xE60B1218, 0xFF8B6CFF);
        panel(390, 42, 216, 286, 0xB8182028, 0xFF526575);
        line(translated(HEART + "lore_heading"), 26, 50, 330, 0xFFBDA6FF);
        // The translated lore holds literal backslash-n sequences, which become real line breaks
        // before being wrapped to the panel width.
        List<String> lore = field_146289_q.func_78271_c(translated(HEART + "lore").replace("\\n", "\n"), size(338));
        int visible = Math.max(1, size(254) / field_146289_q.field_78288_b);
        // Clamps the scroll so the last page is full; e.g. with 40 wrapped lines and 28 visible,
        // scrollLine stays between 0 and 12.
        scrollLine = Math.max(0, Math.min(scrollLine, lore.size() - visible));
        for (int i = 0; i < visible && scrollLine + i < lore.size(); i++) {
            field_146289_q.func_78276_b(lore.get(scrollLine + i), x(26), y(69) + i * field_146289_q.field_78288_b, 0xFFE0E4E8);
        }
        StarData star = StarData.deserializeFromString(view.func_74779_i("star"));
        line(translated("gui.dysoncubeproject.current_star", star.displayName()), 400, 54, 196, TEXT);
        line(translated("gui.dysoncubeproject.cosmic_heart_progress",
                String.format(Locale.ROOT, "%.6f", progress)), 400, 106, 196, 0xFFFFB347);
        panel(400, 126, 196, 10, 0xFF30363D, 0xFF7D8790);
        // The fill is capped at 100 percent of the 194px inner width; a progress of 50 fills 97px.
        func_73734_a(x(401), y(127), x(401 + (int) Math.round(194 * Math.min(100, progress) / 100)),
                y(135), 0xFFFFB347);
        line(status(view), 400, 144, 196, GOLD);
        line(translated(HEART + "beams", view.func_74779_i("heartBeams")), 400, 164, 196, GREEN);
        line(translated(HEART + "sails", view.func_74779_i("heartSails")), 400, 182, 196, 0xFF66D9EF);
        // wrap takes and returns a screen-space y, unlike line, so each hint starts below the
        // previous one plus a scaled 6px gap.
        int after = wrap(translated(HEART + "launcher_hint"), 400, y(210), 196, 0xFFC5CDD3);
        after = wrap(translated(HEART + "manual_hint"), 400, after + size(6), 196, 0xFFAAB5BC);
        wrap(translated(HEART + "no_auto"), 400, after + size(6), 196, GOLD);
        line(translated("gui.dysoncubeproject.close_esc"), 400, 326, 196, 0xFF888888);
    }

    static String status(NBTTagCompound view) {
        // A complete state takes precedence over the active flag.
        String state = view.func_74767_n("heartComplete") ? "complete"
                : view.func_74767_n("heartActive") ? "active" : "inactive";
        return translated("gui.dysoncubeproject.cosmic_heart_status",
                translated("gui.dysoncubeproject.status." + state));
    }

    private int wrap(String value, int x, int y, int raw, int color) {
        List<String> lines = field_146289_q.func_78271_c(value, size(raw));
        for (String line : lines) { field_146289_q.func_78276_b(line, x(x), y, color); y += field_146289_q.field_78288_b; }
        return y;
    }
    private void panel(int x, int y, int w, int h, int fill, int edge) {
        func_73734_a(x(x), y(y), x(x + w), y(y + h), edge); func_73734_a(x(x) + 1, y(y) + 1, x(x + w) - 1, y(y + h) - 1, fill); }
    /**
     * Cuts the text to the scaled width instead of wrapping it, so it always takes exactly one
     * line.
     */
    private void line(String value, int x, int y, int raw, int color) { field_146289_q.func_78276_b(field_146289_q
            .func_78269_a(value, size(raw)), x(x), y(y), color); }

    @Override protected void func_146284_a(GuiButton button) {
        if (button == confirm) submit();
        else if (button.field_146127_k < ROWS * 3) {
            // The id encodes the row and the action: id 7 means row 2, action 1 (minus).
            int row = button.field_146127_k / 3, action = button.field_146127_k % 3;
            if (action == 0) {
                maximum = row;
                // Max mode puts the batch string into the chosen row and resets every other row to
                // "0".
                for (int i = 0; i < ROWS; i++) { text[i] = i == maximum ? rewardView.func_74779_i("heartBatch") : "0";
                    fields[i].func_146180_a(text[i]); }
            } else {
                maximum = -1;
                // Unparseable text counts as zero, so "abc" followed by plus becomes "1"; minus on
                // "0" clamps back to "0".
                BigInteger value; try { value = CosmicHeart.parseCount(text[row]); } catch (IllegalArgumentException | ArithmeticException error) { value = BigInteger.ZERO; }
                text[row] = value.add(BigInteger.valueOf(action == 1 ? -1 : 1)).max(BigInteger.ZERO).toString();
                fields[row].func_146180_a(text[row]);
            }
            updateConfirm();
        }
    }

    private void updateConfirm() {
        BigInteger total = BigInteger.ZERO; boolean valid = true;
        // The sum is computed only in manual mode; in max mode the total stays zero and the input
        // counts as valid.
        if (maximum < 0) for (String value : text) { try { total = total.add(CosmicHeart.parseCount(value)); } catch (IllegalArgumentException | ArithmeticException error) { valid = false; } }
        // In max mode, every field and every plus and minus button is disabled; minus is also
        // disabled on a row that already reads "0".
        for (int i = 0; i < ROWS; i++) { fields[i].func_146184_c(maximum < 0);
            ((GuiButton) field_146292_n.get(i * 3 + 1)).field_146124_l = maximum < 0 && !text[i].equals("0");
            ((GuiButton) field_146292_n.get(i * 3 + 2)).field_146124_l = maximum < 0; }
        // Confirm needs either a chosen max row or a parsed manual total above zero; e.g. rows "0"
        // and "x" make it invalid.
        confirm.field_146124_l = valid && (maximum >= 0 || total.signum() > 0);
        confirm.field_146126_j = translated(REWARD + "confirm",
                maximum < 0 ? CosmicHeart.display(total) : rewardView.func_74779_i("heartBatch"));
    }

    /**
     * The enabled flag guards every path into submit, including the Enter and Escape keys.
     */
    private void submit() {
        if (!confirm.field_146124_l) return;
        // One entry per rule, separated by ';'; "*" gives the whole batch to the chosen rule.
        StringBuilder plan = new StringBuilder();
        for (int i = 0; i < ROWS; i++) { if (i != 0) plan.append(';');
            // e.g. with rule 2 set to max and seven rules, the plan is "0;0;*;0;0;0;0".
            plan.append(maximum < 0 ? text[i] : i == maximum ? "*" : "0"); }
        // The revision and token come from the last received view; the server rejects parts whose
        // token or revision does not match.
        CosmicHeartNetwork.send(menu.field_75152_c, rewardView.func_74763_f("heartRevision"),
                rewardView.func_74763_f("rewardToken"), plan.toString());
        field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73869_a(char typed, int code) {
        // In reward mode, Escape closes the screen only by submitting a valid plan; otherwise it
        // does nothing.
        if (code == Keyboard.KEY_ESCAPE) { if (!reward) field_146297_k.func_147108_a(parent); else if (confirm.field_146124_l) submit(); return; }
        // Key codes 28 and 156 are the main Enter key and the numpad Enter key.
        if (!reward) return; if (code == 28 || code == 156) { submit(); return; }
        // The fields are disabled in max mode, so typing is ignored until a manual edit clears
        // maximum.
        if (maximum >= 0) return;
        // Only the first field that accepts the key takes it, and its text is copied back before
        // revalidation.
        for (int i = 0; i < ROWS; i++) if (fields[i].func_146201_a(typed, code)) { text[i] = fields[i].func_146179_b();
            updateConfirm(); break; }
    }

    @Override protected void func_73864_a(int x, int y, int button) {
        if (reward) for (GuiTextField field : fields) field.func_146192_a(x, y, button);
        super.func_73864_a(x, y, button); }
    /**
     * Each wheel notch scrolls the lore by three lines; the sign is inverted so scrolling up moves
     * toward the start.
     */
    @Override public void func_146274_d() { super.func_146274_d(); if (!reward) scrollLine -= Integer.signum(Mouse.getEventDWheel()) * 3; }
    /**
     * Closes the GUI entirely if the player's open container has changed; in reward mode, returns
     * to the parent once the heart is no longer complete.
     */
    @Override public void func_73876_c() { if (field_146297_k.field_71439_g == null || field_146297_k.field_71439_g.field_71070_bA != menu) {
        field_146297_k.func_147108_a(null); return; } if (reward) { for (GuiTextField field : fields) field.func_146178_a();
        if (!menu.tile.view.func_74767_n("heartComplete")) field_146297_k.func_147108_a(parent); } }
    @Override public void func_146281_b() { Keyboard.enableRepeatEvents(false); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean func_73868_f() { return false; }

    /**
     * Maps a logical coordinate to screen pixels using the centred offset and the scale from
     * initGui.
     */
    private int x(int value) { return left + Math.round(value * scale); }
    private int y(int value) { return top + Math.round(value * scale); }
    /**
     * Sizes are never below 1, so text widths and field sizes stay positive even at tiny scales.
     */
    private int size(int value) { return Math.max(1, Math.round(value * scale)); }
    static String translated(String key, Object... values) { return StatCollector.func_74837_a(key, values); }

    /**
     * Flat button whose border uses the accent colour when enabled and grey when disabled; the
     * fill lightens only when it is enabled and hovered.
     */
    private static final class HeartButton extends GuiButton {
        private final int accent;
        private HeartButton(int id, int x, int y, int w, int h, String text, int accent) { super(id, x, y, w, h, text); this.accent = accent; }
        @Override public void func_146112_a(Minecraft mc, int mx, int my) {
            if (!field_146125_m) return;
            boolean hovered = mx >= field_146128_h && mx < field_146128_h + field_146120_f && my >= field_146129_i && my < field_146129_i + field_146121_g;
            func_73734_a(field_146128_h, field_146129_i, field_146128_h + field_146120_f, field_146129_i + field_146121_g, field_146124_l ? accent : 0xFF596675);
            func_73734_a(field_146128_h + 1, field_146129_i + 1, field_146128_h + field_146120_f - 1, field_146129_i + field_146121_g - 1,
                    field_146124_l && hovered ? 0xFF303B48 : 0xFF18232D);
            // The label is trimmed to the width less 4px and centred vertically using the font
            // height.
            String shown = mc.field_71466_p.func_78269_a(field_146126_j, field_146120_f - 4);
            func_73732_a(mc.field_71466_p, shown, field_146128_h + field_146120_f / 2,
                    field_146129_i + (field_146121_g - mc.field_71466_p.field_78288_b) / 2,
                    field_146124_l ? TEXT : 0xFF80909F);
        }
    }
}
