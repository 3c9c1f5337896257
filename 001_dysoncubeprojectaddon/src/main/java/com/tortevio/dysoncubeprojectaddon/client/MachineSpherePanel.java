/*
 * Draws the ejector screen's Dyson progress panel, builds its tooltip lines and picks the
 * subscribe button art, all from an NBT view whose figures are stored as strings. register hands
 * one instance to ClientEjectorGuiHandler, which then calls panel, details and button. Every line
 * goes through label, which prefixes LANG to a key and formats it with I18n; figures pass through
 * number first.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import com.buuz135.dysoncubeproject.client.ClientEjectorGuiHandler;
import com.hrznstudio.titanium.api.client.AssetTypes;
import com.hrznstudio.titanium.client.screen.asset.DefaultAssetProvider;
import com.hrznstudio.titanium.util.AssetUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.resources.I18n;
import net.minecraft.nbt.NBTTagCompound;

/** Progress decoration for the ejector screen: a compact panel, tooltip details and the subscribe button. */
public final class MachineSpherePanel implements ClientEjectorGuiHandler.ProgressDecoration {
    private static final String LANG = "gui.dysoncubeproject_addon.dyson_progress.";
    private static final int WIDTH = 101 + 6;
    private static final int HEIGHT = 67 + 6;
    private static final int CYAN = 0xFF80E6E6;
    /**
     * Indexed by stage in details, so its length sets the clamp range there.
     */
    private static final String[] HIERARCHIES = {
            "single_star", "star_cluster", "galaxy", "star_river",
            "star_hub", "star_dome", "star_domain", "star_universe"
    };
    private final DefaultAssetProvider assets = new DefaultAssetProvider();

    private MachineSpherePanel() {}

    public static void register() {
        ClientEjectorGuiHandler.registerProgressDecoration(new MachineSpherePanel());
    }

    public void panel(FontRenderer font, NBTTagCompound view, int left, int top) {
        // With WIDTH 107 and HEIGHT 73 this first rectangle spans left..left+113 and top..top+79,
        // offset down and right of the frame drawn next; later calls paint over earlier ones.
        Gui.func_73734_a(left, top, left + WIDTH + 6, top + HEIGHT + 6, 0xA0000000);
        Gui.func_73734_a(left - 3, top - 3, left + WIDTH + 3, top + HEIGHT + 3, 0xFF121820);
        outline(left - 3, top - 3, left + WIDTH + 3, top + HEIGHT + 3);
        // The second outline sits one pixel further out on the top and left and two further on the
        // right and bottom, giving a double border.
        outline(left - 4, top - 4, left + WIDTH + 5, top + HEIGHT + 5);
        draw(font, label("title"), left, top, 0x55FFFF);
        // Without a view only the frame and title are drawn.
        if (view == null) return;
        draw(font, label("progress", view.func_74779_i("percent")), left, top + 10, 0x7FA9FF);
        draw(font, label("power_gen", number(view, "power")), left, top + 20, 0x7FA9FF);
        draw(font, label("beams", ratio(view, "beams", "beamGoal")), left, top + 30, 0xA8C7FF);
        draw(font, label("sails", ratio(view, "sails", "sailGoal")), left, top + 40, 0xA8C7FF);
        // The stored stage is zero-based, so stage 0 reads as 1.
        draw(font, label("progress_compact", view.func_74762_e("stage") + 1,
                number(view, "batch")), left, top + 50, 0x66FF99);
        draw(font, execution(view), left, top + 60, 0xFFD166);
    }

    private static void outline(int left, int top, int right, int bottom) {
        // The top and bottom rows span the full width; the side columns stop one pixel short at
        // each end so corners are not drawn twice.
        Gui.func_73734_a(left, top, right, top + 1, CYAN);
        Gui.func_73734_a(left, bottom - 1, right, bottom, CYAN);
        Gui.func_73734_a(left, top + 1, left + 1, bottom - 1, CYAN);
        Gui.func_73734_a(right - 1, top + 1, right, bottom - 1, CYAN);
    }

    public void button(GuiButton button, boolean subscribe) {
        // subscribe true picks the pull asset and false the push asset, drawn at the button's own
        // position fields.
        AssetUtil.drawAsset(button, assets.getAsset(subscribe
                ? AssetTypes.BUTTON_SIDENESS_PULL : AssetTypes.BUTTON_SIDENESS_PUSH),
                button.field_146128_h, button.field_146129_i);
    }

    public List<String> details(NBTTagCompound view) {
        // Clamps stage into the HIERARCHIES range, so 12 becomes 7 and -2 becomes 0; unlike panel,
        // view is read without a null check.
        int stage = Math.max(0, Math.min(HIERARCHIES.length - 1, view.func_74762_e("stage")));
        List<String> lines = new ArrayList<String>();
        lines.add("§b" + label("title"));
        lines.add(label("progress", view.func_74779_i("percent")));
        lines.add(label("power_gen", number(view, "power")));
        lines.add(label("power_con", number(view, "consumed")));
        lines.add(label("beams", ratio(view, "beams", "beamGoal")));
        lines.add(label("sails", ratio(view, "sails", "sailGoal")));
        lines.add(label("progress_hierarchy", stage + 1,
                label("hierarchy." + HIERARCHIES[stage])));
        lines.add("§a" + label("progress_batch", number(view, "batch")));
        lines.add("§7" + label(view.func_74767_n("capped")
                        ? "progress_batch_capped" : "progress_batch_next",
                number(view, "next")));
        lines.add("§8" + label("progress_aggregate"));
        // The heart line and its hint appear only when heartBatch exists, matching the branch in
        // execution.
        if (view.func_74764_b("heartBatch")) {
            lines.add("§6" + execution(view));
            lines.add("§7" + label("cosmic_heart.precision_hint"));
        }
        if (view.func_74767_n("waitingForBeams")) lines.add("§c" + label("needs_more_beams"));
        return lines;
    }

    private static String execution(NBTTagCompound view) {
        // A present heartBatch key wins; otherwise the key comes from the calculation integer, so
        // calculation 2 selects "calculation.state.2", with completed and capacity as arguments.
        return view.func_74764_b("heartBatch")
                ? label("cosmic_heart.structure_redirected", number(view, "heartBatch"))
                : label("calculation.state." + view.func_74762_e("calculation"),
                number(view, "completed"), number(view, "capacity"));
    }

    private static String ratio(NBTTagCompound view, String installed, String goal) {
        return number(view, installed) + "/" + number(view, goal);
    }

    private static String number(NBTTagCompound view, String key) {
        return DysonNumberDisplay.energy(view.func_74779_i(key));
    }

    private static String label(String key, Object... arguments) {
        return I18n.func_135052_a(LANG + key, arguments);
    }

    private static void draw(FontRenderer font, String text, int x, int y, int color) {
        // Text wider than WIDTH is trimmed to WIDTH minus the ellipsis width and the ellipsis
        // appended, so each row stays within WIDTH.
        String shown = font.func_78256_a(text) <= WIDTH ? text
                : font.func_78269_a(text, WIDTH - font.func_78256_a("…")) + "…";
        font.func_78276_b(shown, x, y, color);
    }
}
