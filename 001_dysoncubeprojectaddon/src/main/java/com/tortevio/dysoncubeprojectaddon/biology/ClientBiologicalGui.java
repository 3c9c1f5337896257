/*
 * Client-only container screen for a biological hub tile. It draws the tile's state and turns
 * button clicks into numbered actions sent to the server. All state comes from an NBT view
 * compound on the tile. For a joint controller, the screen cycles through three pages: the
 * controller itself, its capture member and its processor member. Each page reads its own compound
 * and shifts the action numbers it sends. Buttons are rebuilt on a page change and re-enabled from
 * the view on every screen tick.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

@SideOnly(Side.CLIENT)
public final class ClientBiologicalGui extends GuiContainer {
    private final BiologicalContainer menu;
    private int memberPage;
    private static final int SWITCH_PAGE = 100;
    /**
     * Returns null when no biological hub tile is found at the position, so the caller gets no
     * screen rather than one with an empty container.
     */
    public static Object create(EntityPlayer player, World world, int x, int y, int z) {
        BiologicalHubTile tile = BiologicalModule.tileAt(world, x, y, z);
        return tile == null ? null : new ClientBiologicalGui(new BiologicalContainer(tile, player.field_71071_by));
    }
    private ClientBiologicalGui(BiologicalContainer menu) {
        super(menu);
        this.menu = menu;
        // Sets the panel size to 240 by 238; the background and the centred origin are computed
        // from these values.
        this.field_146999_f = 240;
        this.field_147000_g = 238;
    }
    private boolean controller() { return menu.tile instanceof BiologicalJointControllerTile; }
    /**
     * On a controller, only page 1 is the capture page. Other tiles count as capture only when
     * they are a catch hub, which decides whether the select button reads "next_target" or
     * "next_output".
     */
    private boolean capture() { return controller() ? memberPage == 1 : menu.tile instanceof BiologicalCatchHubTile; }
    /**
     * Page 0 reads the tile's own view. Pages 1 and 2 read the nested "capture" and "processor"
     * compounds, so a missing member gives an empty compound.
     */
    private NBTTagCompound view() { return memberPage == 0 ? menu.tile.view : menu.tile.view.func_74775_l(memberPage == 1 ? "capture" : "processor"); }
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        refreshButtons();
    }
    /**
     * The list is cleared first so that switching pages never leaves the previous layout's buttons
     * behind. The enabled states are then applied at once, so they are right before the first
     * tick.
     */
    private void refreshButtons() {
        field_146292_n.clear();
        // The page switch button appears only for controllers, and its label changes with the
        // current page.
        if (controller()) button(SWITCH_PAGE, 175, 4, 60, memberPage == 0 ? "members" : memberPage == 1 ? "processing" : "controller");
        // Only the controller's own page gets the member-management layout. Plain tiles and the
        // controller's two member pages share the machine layout below.
        if (controller() && memberPage == 0) {
            button(BiologicalContainer.FIND_CAPTURE, 8, 64, 108, "find_capture"); button(BiologicalContainer.FIND_PROCESSOR, 124, 64, 108, "find_processor");
            button(BiologicalContainer.CLEAR_CAPTURE, 8, 86, 108, "clear_capture"); button(BiologicalContainer.CLEAR_PROCESSOR, 124, 86, 108, "clear_processor");
            button(BiologicalContainer.DISASSEMBLE, 8, 108, 108, "disassemble"); button(BiologicalContainer.TOGGLE, 124, 108, 108, "toggle");
        } else {
            button(BiologicalContainer.TOGGLE, 8, 103, 70, "toggle"); button(BiologicalContainer.SELECT, 84, 103, 70, capture() ? "next_target" : "next_output");
            button(BiologicalContainer.TAKE, 160, 103, 72, "take"); button(BiologicalContainer.PARALLEL, 8, 125, 42, "parallel");
            button(BiologicalContainer.OUTPUT, 54, 125, 44, "output"); button(BiologicalContainer.ENERGY, 102, 125, 42, "discount");
            button(BiologicalContainer.ASCENSION, 148, 125, 55, "ascension"); button(BiologicalContainer.LEAVE, 207, 125, 25, "leave");
        }
        updateButtons();
    }
    /**
     * Positions are given relative to the panel's top-left corner, and every button is 20 pixels
     * high.
     */
    private void button(int action, int x, int y, int width, String name) { field_146292_n.add(new GuiButton(action, field_147003_i + x, field_147009_r + y, width, 20, translate(name))); }
    @Override
    protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored, so actions greyed out by updateButtons are never sent.
        if (!button.field_146124_l) return;
        // Pages wrap round, for example 2 becomes (2+1)%3 = 0. Any other button sends the
        // container's window id and its action number to the server. On page 1 the number is
        // MEMBER_CAPTURE + id and on page 2 MEMBER_PROCESSOR + id, so the server can tell which
        // member the action is for.
        if (button.field_146127_k == SWITCH_PAGE) { memberPage = (memberPage + 1) % 3; refreshButtons(); }
        else { int offset = memberPage == 1 ? BiologicalContainer.MEMBER_CAPTURE : memberPage == 2 ? BiologicalContainer.MEMBER_PROCESSOR : 0; field_146297_k.field_71442_b.func_78756_a(menu.field_75152_c, offset + button.field_146127_k); }
    }
    @Override
    public void func_73876_c() { super.func_73876_c(); updateButtons(); }
    private void updateButtons() {
        NBTTagCompound state = view();
        for (Object raw : field_146292_n) {
            GuiButton button = (GuiButton) raw;
            // The page switch stays enabled even when the view is inactive, so the user can always
            // leave an empty member page.
            if (button.field_146127_k == SWITCH_PAGE) continue;
            button.field_146124_l = state.func_74767_n("active");
            if (button.field_146127_k == BiologicalContainer.TOGGLE) button.field_146126_j = translate(state.func_74767_n("running") ? "stop" : "start");
            // Ascension needs both "active" and "unlocked". Leave ignores "active" entirely and
            // follows only "bound".
            if (button.field_146127_k == BiologicalContainer.ASCENSION) button.field_146124_l &= state.func_74767_n("unlocked");
            if (button.field_146127_k == BiologicalContainer.LEAVE) button.field_146124_l = state.func_74767_n("bound");
        }
    }
    @Override
    protected void func_146976_a(float partial, int mouseX, int mouseY) {
        // Draws a dark border, a light panel inset by 2 pixels and a tinted status area behind the
        // text rows.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xFF2B3A43); func_73734_a(field_147003_i + 2, field_147009_r + 2, field_147003_i + field_146999_f - 2, field_147009_r + field_147000_g - 2, 0xFFE3E9EB); func_73734_a(field_147003_i + 6, field_147009_r + 23, field_147003_i + field_146999_f - 6, field_147009_r + 76, 0xFFCAD7DA);
        // Gives each container slot an 18-pixel frame around a 16-pixel well at the slot's own
        // position.
        for (Object raw : menu.field_75151_b) { Slot slot = (Slot) raw; int x = field_147003_i + slot.field_75223_e, y = field_147009_r + slot.field_75221_f; func_73734_a(x - 1, y - 1, x + 17, y + 17, 0xFF94A1A4); func_73734_a(x, y, x + 16, y + 16, 0xFFBAC6C8); }
    }
    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        NBTTagCompound state = view();
        line(memberPage == 0 ? StatCollector.func_74838_a(menu.tile.func_145825_b()) : translate(memberPage == 1 ? "capture" : "processing"), 10, 10, 160);
        // An empty member compound means that member is absent. Only the title and "no_member" are
        // drawn, and the status rows are skipped.
        if (memberPage != 0 && state.func_82582_d()) { line(translate("no_member"), 10, 31, 220); return; }
        // An empty status string falls back to the "stopped" key; any other status is itself used
        // as a translation key.
        line(translate(state.func_74779_i("status").isEmpty() ? "stopped" : state.func_74779_i("status")), 10, 27, 220);
        line(translate("energy_rf", state.func_74779_i("energy")), 10, 38, 220);
        // Target, product and levels are shown for plain tiles and member pages, never on the
        // controller's own page.
        if (!controller() || memberPage != 0) {
            ItemStack target = ItemStack.func_77949_a(state.func_74775_l("target")), output = ItemStack.func_77949_a(state.func_74775_l("product"));
            line(translate("selected", target == null ? "—" : target.func_82833_r()), 10, 49, 220);
            line(translate("cached", output == null ? "—" : output.func_82833_r() + " × " + state.func_74779_i("count")), 10, 60, 220);
            // The parallel, output and discount levels are shown only for tiles that report no
            // input slots.
            if (menu.tile.inputSlotCount() == 0) line(translate("levels", state.func_74779_i("parallel"), state.func_74779_i("output"), state.func_74779_i("discount")), 10, 83, 220);
        }
    }
    /**
     * Text longer than the given width is trimmed to fit before it is drawn.
     */
    private void line(String text, int x, int y, int width) { field_146289_q.func_78276_b(field_146289_q.func_78269_a(text, width), x, y, 0x233945); }
    /**
     * All keys share the biology GUI prefix. Plain translation is used when there are no arguments
     * and formatted translation otherwise.
     */
    private static String translate(String key, Object... args) { return args.length == 0 ? StatCollector.func_74838_a("gui.dysoncubeproject_addon.biology." + key) : StatCollector.func_74837_a("gui.dysoncubeproject_addon.biology." + key, args); }
}
