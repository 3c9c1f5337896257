/*
 * Draws and drives the client screen of a cosmic mining hub. Every value it shows comes from an
 * NBT snapshot kept on the hub tile, and that snapshot is only used while its window id matches
 * this container. Button presses either go to the server as raw ids, or become text messages sent
 * with the window token: power and mass input, slot pickups and AE2 operations. Drawing happens in
 * fixed 550x306 panel units, scaled down to fit the screen, and every mouse position is mapped
 * back into those units before hit tests. A planet resource preview and an optional AE2 overlay
 * share the same input and draw paths, and the overlay takes them over whenever it is open.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/** Client screen for the cosmic mining hub. */
@SideOnly(Side.CLIENT) public final class ClientCosmicMiningGui extends GuiContainer {
    /**
     * Panel size in unscaled units; every coordinate below, hit tests included, is in this space.
     */
    private static final int WIDTH = 550, HEIGHT = 306;
    private static final int CYAN = 0xFF64D5E8, BLUE = 0xFF84A7FF, GREEN = 0xFF8FDC9A, BORDER = 0xFF344B5A, SURFACE = 0xFF1A2630, MUTED = 0xFFC5CDD3;
    /**
     * Ids handled on the client by func_146284_a instead of being forwarded to the server as raw
     * button ids.
     */
    private static final int APPLY = 4, APPLY_MASS = 5;
    private static final int AE2_SETTINGS = 7;
    private final CosmicMiningContainer menu;
    private GuiTextField power, mass;
    /**
     * token is the window token last adopted from the snapshot, and 0 means none has been seen
     * yet. powerReply and massReply are the last replies acted on. left and top are the scaled
     * panel's screen origin.
     */
    private int token, powerReply, massReply, left, top;
    private float scale;
    private String previewPlanet = "";
    private final List<PlanetaryResource.Output> minerals = new ArrayList<>();
    private final List<PlanetaryResource.Output> fluids = new ArrayList<>();
    /**
     * resourceRow is the first visible row of the resource preview. resourceDragOffset is where
     * the cursor grabbed the scroll thumb, measured from the thumb's top.
     */
    private int resourceRow, resourceDragOffset;
    private boolean resourceDragging;
    /**
     * Non-null while the AE2 overlay is open; it then receives every key, click, drag, wheel and
     * draw call instead of this screen.
     */
    private ClientCosmicMiningAE2 ae2;

    /** Builds the screen for the hub at the given position, or null if there is none. */
    public static Object create(EntityPlayer player, World world, int x, int y, int z) {
        // A missing hub tile yields null, so no screen is opened.
        CosmicMiningHubTile tile = CosmicMiningModule.tileAt(world, x, y, z);
        return tile == null ? null : new ClientCosmicMiningGui(new CosmicMiningContainer(tile, player.field_71071_by));
    }

    /**
     * The container's size fields are set to the full panel so they describe the same area that is
     * drawn.
     */
    private ClientCosmicMiningGui(CosmicMiningContainer menu) {
        super(menu); this.menu = menu; field_146999_f = WIDTH; field_147000_g = HEIGHT;
    }

    /**
     * Runs on open and again on every resize, so button layout, scale and text fields are rebuilt
     * from scratch each time.
     */
    @Override public void func_73866_w_() {
        super.func_73866_w_();
        // The panel only shrinks, never grows, to fit the screen minus a 12-pixel margin. For a
        // 480x270 screen: 468/550 = 0.851 and 258/306 = 0.843, so scale 0.843. Then left = (480 -
        // round(463.65)) / 2 = 8.
        scale = Math.min(1F, Math.min(Math.max(1, field_146294_l - 12) / (float) WIDTH, Math.max(1, field_146295_m - 12) / (float) HEIGHT));
        left = (field_146294_l - Math.round(WIDTH * scale)) / 2;
        top = (field_146295_m - Math.round(HEIGHT * scale)) / 2;
        // Clearing first keeps a resize from stacking duplicate buttons.
        field_146292_n.clear();
        button(CosmicMiningContainer.PREVIOUS_TIER, 390, 130, 24, "<", CYAN); button(CosmicMiningContainer.NEXT_TIER, 510, 130, 24, ">", CYAN); button(CosmicMiningContainer.NEXT_TARGET, 216, 272, 112, label("next"), BLUE); button(CosmicMiningContainer.TOGGLE, 116, 272, 94, label("start"), GREEN); button(APPLY, 16, 272, 94, label("apply"), CYAN); button(APPLY_MASS, 422, 210, 112, label("apply_custom_mass"), 0xFFFFC96B);
        // This button starts with an empty caption; updateButtons fills it in from the source
        // count.
        CosmicMiningButton source = new CosmicMiningButton(CosmicMiningContainer.NEXT_ENERGY_SOURCE, 16, 136, 192, "", 0xFFFFC96B);
        field_146292_n.add(source);
        button(AE2_SETTINGS, 338, 272, 100, label("ae2.open"), CYAN);
        // Text typed before a resize is kept. The power field starts at "1" and the mass field at
        // the snapshot's earthMass.
        String old = power == null ? "1" : power.func_146179_b(); power = new GuiTextField(field_146289_q, 16, 169, 192, 18); power.func_146203_f(96); power.func_146180_a(old);
        String oldMass = mass == null ? view().func_74779_i("earthMass") : mass.func_146179_b();
        mass = new GuiTextField(field_146289_q, 422, 188, 112, 18); mass.func_146203_f(128); mass.func_146180_a(oldMass);
        // mass must already exist here, because the APPLY_MASS case in updateButtons enables and
        // unfocuses it.
        updateButtons(view());
        if (ae2 != null) ae2.layout(field_146294_l, field_146295_m);
    }

    private void button(int id, int x, int y, int width, String text, int accent) { field_146292_n.add(new CosmicMiningButton(id, x, y, width, text, accent)); }
    private NBTTagCompound view() {
        // A snapshot left over from another window is replaced by an empty compound, so its token
        // reads 0 and the screen acts as still syncing.
        NBTTagCompound data = menu.tile.view; return data.func_74762_e("window") == menu.field_75152_c ? data : new NBTTagCompound();
    }

    @Override public void func_73876_c() {
        // Each tick the text fields are reconciled with the snapshot's token and reply counters.
        super.func_73876_c(); NBTTagCompound data = view(); int remoteToken = data.func_74762_e("token"), reply = data.func_74762_e("powerReply");
        // A token that differs from the one adopted means the server opened a new window session.
        boolean reopened = remoteToken != token;
        int remoteMassReply = data.func_74762_e("massReply");
        // The power field is overwritten only on a new session or a new reply, and only when the
        // reply is non-negative. A rejected value therefore stays in the field for the player to
        // correct.
        if (remoteToken != 0 && (remoteToken != token || reply != powerReply)) {
            token = remoteToken; powerReply = reply; String value = data.func_74779_i("power");
            if (reply >= 0 && !value.equals(power.func_146179_b())) power.func_146180_a(value);
        }
        // The mass field is refreshed on a new session, on a changed reply, or whenever it is not
        // focused, so server-side changes show up unless the player is typing. A negative reply
        // leaves the text alone unless the session changed.
        if (remoteToken != 0 && (reopened || remoteMassReply != massReply || !mass.func_146206_l())) {
            String value = data.func_74779_i("earthMass");
            if ((reopened || remoteMassReply > 0 || remoteMassReply == 0) && !value.equals(mass.func_146179_b())) mass.func_146180_a(value);
            massReply = remoteMassReply;
        }
        // Advances both cursor blinks, then refreshes button states from the same snapshot read
        // this tick.
        power.func_146178_a(); mass.func_146178_a(); updateButtons(data);
        if (ae2 != null) ae2.update(data);
    }

    private void updateButtons(NBTTagCompound data) {
        // Without a token every button below ends up disabled. Tier and target buttons also need
        // the snapshot's select flag.
        boolean open = data.func_74762_e("token") != 0, selectable = open && data.func_74767_n("select");
        // A missing tier reads 0 and is treated as tier 1 for the bounds checks.
        int tier = Math.max(1, data.func_74762_e("tier"));
        for (Object object : field_146292_n) {
            GuiButton button = (GuiButton) object;
            switch (button.field_146127_k) {
                // Disabled once the body is depleted. The caption follows the running flag.
                case CosmicMiningContainer.TOGGLE: button.field_146124_l = open && !data.func_74767_n("depleted"); button.field_146126_j = label(data.func_74767_n("running") ? "stop" : "start"); break;
                case CosmicMiningContainer.NEXT_TARGET: button.field_146124_l = selectable; break;
                case CosmicMiningContainer.PREVIOUS_TIER: button.field_146124_l = selectable && tier > 1; break;
                case CosmicMiningContainer.NEXT_TIER: button.field_146124_l = selectable && tier < MiningStarTier.values().length; break;
                case APPLY_MASS:
                    // Hidden except at tier 16, the only tier where the custom mass field is
                    // drawn.
                    button.field_146125_m = tier == 16;
                    button.field_146124_l = open && data.func_74767_n("customMass");
                    // The mass field's enabled state follows the button, and disabling it drops
                    // its focus.
                    mass.func_146184_c(button.field_146124_l);
                    if (!button.field_146124_l) mass.func_146195_b(false);
                    break;
                case CosmicMiningContainer.NEXT_ENERGY_SOURCE: {
                    int sources = data.func_74762_e("sourceCount");
                    button.field_146124_l = open && sources > 0;
                    // With sources, the caption shows the current index and the total count taken
                    // from the snapshot.
                    button.field_146126_j = sources == 0 ? StatCollector.func_74838_a("gui.dysoncubeproject.energy_source.none")
                        : StatCollector.func_74837_a("gui.dysoncubeproject.energy_source.named", data.func_74762_e("sourceIndex"), sources);
                    break;
                }
                // Every other id, including APPLY and AE2_SETTINGS, only needs an open window.
                default: button.field_146124_l = open;
            }
        }
    }

    /**
     * Sends just the button id for this container's window id to the server.
     */
    private void send(int id) { field_146297_k.field_71442_b.func_78756_a(menu.field_75152_c, id); }
    @Override protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored here as well, not only by the hit test.
        if (!button.field_146124_l) return;
        if (button.field_146127_k == APPLY) applyPower();
        else if (button.field_146127_k == APPLY_MASS) applyMass();
        else if (button.field_146127_k == AE2_SETTINGS) openAE2();
        else send(button.field_146127_k);
    }

    private void openAE2() {
        // The overlay can open only once at a time, and only after a window token is known. Both
        // text fields lose focus so typing goes to the overlay.
        if (ae2 != null || view().func_74762_e("token") == 0) return;
        power.func_146195_b(false); mass.func_146195_b(false);
        ae2 = new ClientCosmicMiningAE2(field_146297_k, field_146289_q, field_146296_j,
            this::sendAE2, this::closeAE2);
        // The overlay gets the two callbacks, so its messages go through sendAE2 and closing
        // clears this screen's reference.
        ae2.layout(field_146294_l, field_146295_m); sendAE2("a:open");
    }

    /**
     * The reference is cleared before the close message is sent, so input returns to the main
     * screen at once.
     */
    private void closeAE2() { ae2 = null; sendAE2("a:close"); }
    private void sendAE2(String operation) {
        int windowToken = view().func_74762_e("token");
        // Operations are dropped while no token is known.
        if (windowToken != 0) MiningPowerNetwork.send(menu.field_75152_c, windowToken, operation);
    }

    private void applyPower() {
        // Ignore a click queued across a reopen of the window.
        if (token == 0 || view().func_74762_e("token") != token) return;
        // The raw field text is sent. Any invalid result shows up as a negative powerReply, which
        // drawPanel reports and updateScreen leaves unapplied.
        MiningPowerNetwork.send(menu.field_75152_c, token, power.func_146179_b());
    }

    private void applyMass() {
        NBTTagCompound data = view();
        // Also refused when the snapshot no longer allows custom mass, even if the button state is
        // stale.
        if (token == 0 || data.func_74762_e("token") != token || !data.func_74767_n("customMass")) return;
        MiningPowerNetwork.sendMass(menu.field_75152_c, token, mass.func_146179_b());
    }

    /**
     * super is not called, so only Escape closes the screen.
     */
    @Override protected void func_73869_a(char character, int key) {
        if (ae2 != null) { ae2.key(character, key); return; }
        if (key == Keyboard.KEY_ESCAPE) { field_146297_k.field_71439_g.func_71053_j(); return; }
        // Keys 28 and 156 are LWJGL Return and numpad Enter. In the power field they submit and
        // unfocus instead of typing.
        if (power.func_146206_l() && (key == 28 || key == 156)) { applyPower(); power.func_146195_b(false); return; }
        if (power.func_146206_l()) power.func_146201_a(character, key);
        if (mass.func_146206_l()) {
            if (key == 28 || key == 156) { applyMass(); mass.func_146195_b(false); }
            else mass.func_146201_a(character, key);
        }
    }

    /**
     * super is not called, so container slot handling never runs. All hit tests use panel-local
     * coordinates.
     */
    @Override protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (ae2 != null) { ae2.click(view(), mouseX, mouseY, button); return; }
        int x = local(mouseX, left), y = local(mouseY, top);
        power.func_146192_a(x, y, button);
        // The mass field takes focus clicks only while custom mass is allowed.
        if (view().func_74767_n("customMass")) mass.func_146192_a(x, y, button);
        ResourcePanel panel = resources();
        // Clicks inside the resource preview are consumed, so buttons or slots underneath never
        // react to them.
        if (panel.contains(x, y)) {
            // The hit area is the 8-pixel-wide, 108-pixel-tall scrollbar track, which exists only
            // when there are hidden rows.
            if (button == 0 && panel.maxRow > 0 && inside(x, y, panel.right() - 11, panel.trackY(), 8, 108)) {
                int height = panel.thumbHeight(), thumb = panel.thumbY();
                // Grabbing the thumb keeps the grab point under the cursor. Clicking bare track
                // centers the thumb on the cursor and jumps there right away.
                resourceDragOffset = y >= thumb && y < thumb + height ? y - thumb : height / 2;
                resourceDragging = true; updateResourceScroll(y, panel);
            }
            return;
        }
        // Buttons are tested by hand with local coordinates, because the panel is drawn scaled.
        if (button == 0) for (Object object : field_146292_n) {
            GuiButton guiButton = (GuiButton) object;
            if (guiButton.func_146116_c(field_146297_k, x, y)) {
                guiButton.func_146113_a(field_146297_k.func_147118_V()); func_146284_a(guiButton); return;
            }
        }
        NBTTagCompound data = view();
        // The nine output slots form a 3x3 grid. Clicking a filled slot sends
        // "x:<itemRevision>:<slot>", so revision 12 and slot 4 give "x:12:4". Empty slots swallow
        // the click.
        for (int slot = 0; slot < 9; ++slot) if (inside(x, y, slotX(slot), slotY(slot), 18, 18)) {
            if (data.func_150297_b("item" + slot, 10)) MiningPowerNetwork.send(menu.field_75152_c, data.func_74762_e("token"),
                "x:" + data.func_74762_e("itemRevision") + ":" + slot);
            return;
        }
    }

    @Override protected void func_146286_b(int mouseX, int mouseY, int button) {
        // Any left-button release ends both kinds of drag.
        if (button == 0) { resourceDragging = false; if (ae2 != null) ae2.release(); }
    }

    @Override protected void func_146273_a(int mouseX, int mouseY, int button, long elapsed) {
        if (ae2 != null) { ae2.drag(mouseX, mouseY, button); return; }
        // Only the y position matters while dragging the resource thumb.
        if (button == 0 && resourceDragging) updateResourceScroll(local(mouseY, top), resources());
    }

    private void updateResourceScroll(int mouseY, ResourcePanel panel) {
        // When the thumb fills the whole track there is nothing to scroll.
        int travel = 108 - panel.thumbHeight(); if (travel <= 0) return;
        int thumb = Math.max(0, Math.min(travel, mouseY - panel.trackY() - resourceDragOffset));
        // Thumb position maps linearly to a row. With maxRow 6, thumbHeight is 54 and travel is
        // 54, so a thumb 27 pixels down gives round(27 * 6/54) = row 3.
        resourceRow = Math.round(thumb * ((float) panel.maxRow / travel));
    }

    @Override public void func_146274_d() {
        super.func_146274_d(); int wheel = Mouse.getEventDWheel(); if (wheel == 0) return;
        // Raw LWJGL positions are in display pixels and are converted to GUI-scaled screen
        // coordinates here.
        int screenX = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        // LWJGL measures y from the bottom, so it is flipped to the top-down GUI convention.
        int screenY = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        if (ae2 != null) { ae2.wheel(screenX, screenY, wheel); return; }
        int x = local(screenX, left), y = local(screenY, top); ResourcePanel panel = resources();
        // The wheel scrolls over the planet image or the preview, one row per event, with
        // scroll-down moving to later rows, clamped to 0..maxRow.
        if (inside(x, y, 238, 28, 128, 128) || panel.contains(x, y))
            resourceRow = Math.max(0, Math.min(panel.maxRow, resourceRow + (wheel < 0 ? 1 : -1)));
    }

    /**
     * super is not called; slots and the container background are never drawn, and the whole panel
     * is painted here.
     */
    @Override public void func_73863_a(int mouseX, int mouseY, float delta) {
        if (ae2 != null) {
            List<String> tooltip = ae2.draw(view(), field_146294_l, field_146295_m, mouseX, mouseY);
            if (tooltip != null) drawHoveringText(tooltip, ae2.tooltipX(mouseX, mouseY), mouseY, field_146289_q);
            return;
        }
        // A full-screen dim is drawn first, then a second layer over the lower half darkens it
        // further.
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xD9080D13);
        func_73734_a(0, field_146295_m / 2, field_146294_l, field_146295_m, 0xC60B1118);
        int x = local(mouseX, left), y = local(mouseY, top); NBTTagCompound data = view();
        List<String> tooltip = null; PlanetaryResource.Output resourceTooltip = null; ResourcePanel panel = resources();
        GL11.glPushMatrix();
        try {
            // Drawing inside this block uses panel units. Later tooltip sources overwrite earlier
            // ones, so a slot, fluid or energy-source hover beats a line tooltip.
            GL11.glTranslatef(left, top, 0); GL11.glScalef(scale, scale, 1F); drawPanel(data); tooltip = lineTooltip(data, x, y);
            for (int slot = 0; slot < 9; ++slot) {
                int slotX = slotX(slot), slotY = slotY(slot); box(slotX, slotY, 18, 18, 0xFF20262D, 0xFF65717B);
                // Tag type 10 is a compound; a slot without one stays an empty box.
                if (data.func_150297_b("item" + slot, 10)) {
                    ItemStack stack = ItemStack.func_77949_a(data.func_74775_l("item" + slot));
                    if (stack != null) {
                        RenderHelper.func_74520_c();
                        field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, slotX + 1, slotY + 1);
                        field_146296_j.func_77021_b(field_146289_q, field_146297_k.func_110434_K(), stack, slotX + 1, slotY + 1);
                        RenderHelper.func_74518_a();
                        if (inside(x, y, slotX, slotY, 18, 18)) {
                            // The item's own tooltip is copied so the amount line can be appended
                            // without touching the original list.
                            tooltip = new ArrayList<String>(stack.func_82840_a(field_146297_k.field_71439_g, field_146297_k.field_71474_y.field_82882_x));
                            tooltip.add(label("tooltip.amount", data.func_74779_i("itemAmount" + slot)));
                        }
                    }
                }
            }
            if (inside(x, y, 316, 190, 96, 58)) {
                String id = data.func_74779_i("fluid");
                Fluid fluid = FluidRegistry.getFluid(id);
                // Registered fluids use their localized name. An empty id shows the empty label,
                // and an unknown id is shown as it is.
                String name = fluid != null ? new FluidStack(fluid, 1).getLocalizedName() : id.isEmpty() ? label("empty") : id;
                tooltip = Arrays.asList(name, label("tooltip.amount_mb", number(data, "fluidAmount")), label("tooltip.fluid"));
            }
            if (inside(x, y, 16, 136, 192, 20)) tooltip = Arrays.asList(StatCollector.func_74838_a("gui.dysoncubeproject.energy_source.next"), data.func_74779_i("source"));
            // The preview stays visible while hovering the planet image, while dragging its thumb,
            // or while the cursor is over the preview itself.
            if (!previewPlanet.isEmpty() && (resourceDragging || inside(x, y, 238, 28, 128, 128) || panel.contains(x, y))) {
                resourceTooltip = drawResources(panel, x, y); tooltip = null; // The open resource panel hides the other tooltips.
            }
            // The mass field is drawn only at tier 16, in step with the APPLY_MASS button's
            // visibility.
            power.func_146194_f(); if (data.func_74762_e("tier") == 16) mass.func_146194_f();
            for (Object object : field_146292_n) ((GuiButton) object).func_146112_a(field_146297_k, x, y);
        } finally { GL11.glPopMatrix(); }
        // Tooltips are drawn after the pop, in screen coordinates at the real mouse position.
        if (resourceTooltip != null) drawResourceTooltip(resourceTooltip, panel);
        else if (tooltip != null) drawHoveringText(tooltip, mouseX, mouseY, field_146289_q);
    }

    /**
     * keys and activeLeft are parallel arrays. Each entry gives a left-card row's tooltip key and
     * its top y, and these must stay in step with drawPanel's row positions.
     */
    private List<String> lineTooltip(NBTTagCompound data, int x, int y) {
        String[] keys = {"target", "mass", "abundance", "status", "energy", "external_energy", "energy_cost", "zero_count", "efficiency", "effective_power", "multiplier"};
        int[] activeLeft = {28, 42, 56, 70, 92, 106, 120, 190, 204, 218, 232};
        // Rows are 12 tall and 204 wide, except the mass row, which is 260 wide.
        for (int index = 0; index < keys.length; ++index) if (inside(x, y, 14, activeLeft[index], index == 1 ? 260 : 204, 12))
            return Arrays.asList(label("tooltip." + keys[index]));
        // The mana row has a tooltip only when drawPanel actually shows that row, under the same
        // condition.
        if (inside(x, y, 14, 244, 204, 12) && (data.func_74767_n("hasMana") || !"0".equals(number(data, "mana"))))
            return Arrays.asList(label("tooltip.botania_mana"));
        if (inside(x, y, 382, 28, 152, 12)) return Arrays.asList(label("tooltip.star_tier"));
        if (inside(x, y, 382, 56, 152, 12)) return Arrays.asList(label("tooltip.tier_mass_range"));
        if (inside(x, y, 382, 74, 152, 12)) return Arrays.asList(label("tooltip.tier_energy_multiplier"));
        if (inside(x, y, 382, 92, 152, 12)) return Arrays.asList(label("tooltip.tier_energy_cost"));
        return null;
    }

    /**
     * Draws the frame, three cards and every text line from the snapshot. Nothing here reacts to
     * input.
     */
    private void drawPanel(NBTTagCompound data) {
        func_73734_a(3, 3, 553, 309, 0xA0000000); box(0, 0, WIDTH, HEIGHT, 0xFF121820, CYAN);
        card(12, 28, 214, 238, CYAN); card(238, 28, 300, 238, BLUE); card(382, 28, 152, 128, BLUE);
        line(label("title"), 16, 8, WIDTH - 32, CYAN);

        // A tier of 0 means no target. The image, the category and the abundance are then skipped
        // or shown as placeholders.
        boolean targeted = data.func_74762_e("tier") > 0; String planet = targeted ? data.func_74779_i("planet") : "silicate";
        if (targeted) {
            // The texture path is built from the planet id, and the image is drawn as one 128x128
            // texture.
            field_146297_k.func_110434_K().func_110577_a(new ResourceLocation("dysoncubeproject_addon", "textures/gui/planets/" + planet + ".png"));
            GL11.glColor4f(1, 1, 1, 1); func_146110_a(238, 28, 0, 0, 128, 128, 128, 128);
        }

        int tierLevel = Math.max(1, data.func_74762_e("tier")); MiningStarTier tier = MiningStarTier.byLevel(tierLevel);
        line(targeted ? label("target", StatCollector.func_74838_a("gui.dysoncubeproject.planet." + planet),
            StatCollector.func_74838_a("gui.dysoncubeproject.planet_category." + MiningPlanetCatalog.get(planet).category)) : oldLabel("no_target"), 16, 30, 198, 0xFFF0F3F5);
        // Clamped to 0..1 so the progress bar cannot overflow its box.
        double remaining = Math.max(0, Math.min(1, data.func_74769_h("remaining")));
        // Tag type 8 is a string. A missing percentage shows as zero.
        String remainingText = data.func_150297_b("remainingPercent", 8) ? data.func_74779_i("remainingPercent") : "0.0000";
        line(label("mass_remaining", remainingText, compact(data, "mass"),
            compact(data, "initial")), 16, 44, 198, MUTED);
        line(label("abundance", targeted ? MiningPlanetCatalog.get(planet).abundanceText() : "—"), 16, 58, 198, GREEN);
        // Without a token the status reads sync. Otherwise the order is depleted, then running
        // (split by powered into running or no_energy), then stopped.
        String status = data.func_74762_e("token") == 0 ? oldLabel("sync") : label("status." + (data.func_74767_n("depleted") ? "depleted" : data.func_74767_n("running") ? data.func_74767_n("powered") ? "running" : "no_energy" : "stopped"));
        line(label("status", status), 16, 72, 198, data.func_74767_n("powered") ? GREEN : 0xFFFFB347); box(16, 82, 198, 8, 0xFF0B1117, BORDER);
        // The fill spans 17 to 15+fill, inside the 1-pixel border. At remaining 0.5, fill = 99,
        // and bars of 2 pixels or less are skipped.
        int fill = (int) Math.round(198 * remaining); if (fill > 2) func_73734_a(17, 83, 15 + fill, 89, CYAN);
        line(label("energy", number(data, "energy")), 16, 94, 198, CYAN);
        line(label("external_energy", number(data, "external"), data.func_74762_e("ports")), 16, 108, 198, GREEN);
        line(label("energy_cost"), 16, 122, 198, 0xFFFFB347);
        line(label("laser_input"), 16, 158, 198, MUTED); line(label("zero_count", number(data, "zeroCount")), 16, 190, 198, MUTED);
        line(label("efficiency", number(data, "efficiency")), 16, 204, 198, GREEN);
        line(label("effective_power", compact(data, "effective")), 16, 218, 198, 0xFFFFD45E);
        line(label("multiplier", compact(data, "effective")), 16, 232, 198, 0xFFAEB8FF);
        if (data.func_74767_n("hasMana") || !"0".equals(number(data, "mana"))) line(label("botania_mana", compact(data, "mana")), 16, 246, 198, GREEN);
        line(label("inventory"), 238, 174, 75, MUTED); line(label("fluid"), 316, 174, 96, MUTED);
        String fluid = data.func_74779_i("fluid"); box(316, 190, 96, 58, fluid.isEmpty() ? 0xFF20262D : fluid.contains("lava") ? 0xFFD96228 : 0xFF397DCE, 0xFF65717B);
        func_73732_a(field_146289_q, compact(data, "fluidAmount") + " mB", 364, 215, 0xFFFFFFFF);

        line(label("star_tier", tierLevel, label("tier." + tier.id())), 388, 36, 140, CYAN);
        String minimum = MiningQuantityDisplay.compact(tier.minimumEarthMass().toEngineeringString());
        String maximum = MiningQuantityDisplay.compact(tier.maximumEarthMass().toEngineeringString());
        // Tier 16 has no upper bound, so only its minimum is shown.
        line(tierLevel == 16 ? label("tier_mass_unlimited", minimum) : label("tier_mass_range", minimum, maximum), 388, 58, 140, MUTED);
        line(label("tier_energy_cost", CosmicMiningHubTile.formatQuantity(tier.energyCost())), 388, 94, 140, 0xFFFFB347);
        // The multiplier is written as a power of ten from the level, so level 3 shows "1E2".
        line(label("tier_energy_multiplier", "1E" + (tier.level() - 1)), 388, 76, 140, 0xFFAEB8FF);
        line(label(data.func_74767_n("select") ? "tier_selectable" : "tier_fixed"), 388, 116, 140, GREEN);

        if (tierLevel == 16) {
            line(label("custom_mass"), 422, 174, 112, MUTED);
            if (data.func_74762_e("massReply") < 0) line(label("invalid_custom_mass"), 422, 234, 112, 0xFFFFB347);
        }
        // Drawn on the same row, y 246, as the mana line.
        if (data.func_74762_e("powerReply") < 0) line(oldLabel("invalid_power"), 16, 246, 198, 0xFFFFB347);
    }

    /** Rebuilds the resource preview lists when the planet changes. */
    private ResourcePanel resources() {
        // The lists are rebuilt only when the snapshot's planet id changes. Scroll and drag reset
        // with them, so a new planet always starts at the top.
        String planet = view().func_74779_i("planet");
        if (!planet.equals(previewPlanet)) {
            previewPlanet = planet; resourceRow = 0; resourceDragging = false; minerals.clear(); fluids.clear();
            if (!planet.isEmpty()) for (PlanetaryResource.Output resource : PlanetaryResource.preview(planet)) {
                if (resource.isFluid()) fluids.add(resource); else minerals.add(resource);
            }
        }
        return new ResourcePanel();
    }

    /**
     * Layout of the resource preview, computed fresh from the current lists each time it is
     * created. Coordinates are panel units.
     */
    private final class ResourcePanel {
        /**
         * Each list lays out its own grid; the width of each half is the larger of its icons and
         * its header text.
         */
        final int itemColumns = columns(minerals.size()), fluidColumns = columns(fluids.size());
        final int itemWidth = Math.max(itemColumns * 18, field_146289_q.func_78256_a(label("resource_items", minerals.size())));
        final int fluidWidth = Math.max(fluidColumns * 18, field_146289_q.func_78256_a(label("resource_fluids", fluids.size())));
        /**
         * Thirty-six units of padding: 7 on the left, a 10-unit gap before the fluids, and the
         * rest for the scrollbar.
         */
        final int width = 36 + itemWidth + fluidWidth;
        /**
         * Six rows of 18 fit the 108-unit track. maxRow is how many rows the taller grid has
         * beyond that. Sixty minerals in 8 columns make 8 rows, so maxRow is 2.
         */
        final int maxRow = Math.max(0, Math.max((minerals.size() + itemColumns - 1) / itemColumns, (fluids.size() + fluidColumns - 1) / fluidColumns) - 6);
        /**
         * Thirteen extra units hold the scroll position line.
         */
        final int height = 153 + (maxRow > 0 ? 13 : 0);
        /**
         * Centered on x 302, the planet image's center, but kept between x 4 and a right edge of
         * 374.
         */
        final int left = Math.max(4, Math.min(WIDTH - 176 - width, 302 - width / 2));
        /**
         * Because 156 + 153 already exceeds 302, the panel always goes to y 4.
         */
        final int top = 156 + height <= 302 ? 156 : 4;
        int right() { return left + width; }
        int fluidX() { return left + 17 + itemWidth; }
        int trackY() { return top + 32; }
        /**
         * 648 is 108 * 6, so the thumb is the track's share of six visible rows. With maxRow 6 it
         * is 54, and it never drops below 12.
         */
        int thumbHeight() { return Math.max(12, Math.round(648F / (6 + maxRow))); }
        /**
         * The thumb sits in proportion to resourceRow over maxRow, from the top of the track to
         * 108 minus the thumb's height.
         */
        int thumbY() { return trackY() + (maxRow == 0 ? 0 : Math.round((108 - thumbHeight()) * ((float) resourceRow / maxRow))); }
        boolean contains(int x, int y) { return !previewPlanet.isEmpty() && inside(x, y, left, top, width, height); }
    }
    /**
     * The column count is the item count capped at 10, or enough to fit all items in six rows,
     * clamped to 1..8. Three items give 3 columns, twenty give 8, and zero give 1.
     */
    private static int columns(int count) { return Math.max(1, Math.min(8, Math.max(Math.min(10, count), (count + 5) / 6))); }
    /**
     * Called after the matrix pop, so the panel's rectangle is converted to screen pixels here
     * before placement.
     */
    private void drawResourceTooltip(PlanetaryResource.Output resource, ResourcePanel panel) {
        FontRenderer font = field_146289_q;
        List<String> lines = new ArrayList<>();
        if (resource.isFluid()) {
            lines.add(resource.fluid.getLocalizedName());
            lines.add(FluidRegistry.getFluidName(resource.fluid));
        } else {
            // Items may supply their own font renderer, which is then used both to measure and to
            // draw.
            FontRenderer itemFont = resource.item.func_77973_b().getFontRenderer(resource.item);
            if (itemFont != null) font = itemFont;
            List<?> itemTooltip = resource.item.func_82840_a(field_146297_k.field_71439_g, field_146297_k.field_71474_y.field_82882_x);
            for (int index = 0; index < itemTooltip.size(); ++index) {
                // The first line takes the item's rarity color, and later lines are gray.
                String name = index == 0 ? resource.item.func_77953_t().field_77937_e + "" + itemTooltip.get(index) : EnumChatFormatting.GRAY + String.valueOf(itemTooltip.get(index));
                lines.add(name);
            }
        }
        // The wrap width is half the screen minus 16, kept within 80..300.
        int maxInternalWidth = Math.max(80, Math.min(300, field_146294_l / 2 - 16)), width = 0;
        List<String> wrapped = new ArrayList<>();
        for (String text : lines) for (Object part : font.func_78271_c(text, maxInternalWidth)) { wrapped.add((String) part); width = Math.max(width, font.func_78256_a((String) part)); }
        if (wrapped.isEmpty()) return;
        // One line needs 16 pixels. More lines need 18 plus 10 each after the first, matching the
        // 12-then-10 spacing used when drawing.
        int height = wrapped.size() == 1 ? 16 : 18 + (wrapped.size() - 1) * 10;
        MiningResourceTooltipPlacement.Position position = MiningResourceTooltipPlacement.find(field_146294_l, field_146295_m,
            left + Math.round(panel.left * scale), top + Math.round(panel.top * scale),
            Math.round(panel.width * scale), Math.round(panel.height * scale), width + 8, height);
        // When find returns null no position was found, and the tooltip is skipped.
        if (position != null) drawPlacedResourceTooltip(wrapped, font, position, width + 8, height);
    }
    /** Draws the tooltip box at the placed position with depth testing and lighting off. */
    private void drawPlacedResourceTooltip(List<String> lines, FontRenderer font, MiningResourceTooltipPlacement.Position position, int width, int height) {
        // The attribute push restores color, enable bits and current color afterwards, so the
        // state changes below stay local.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            int x = position.x, y = position.y;
            box(x, y, width, height, 0xF0100010, 0x805000FF);
            int drawY = y + 4;
            for (int index = 0; index < lines.size(); ++index) {
                font.func_78261_a(lines.get(index), x + 4, drawY, 0xFFFFFFFF);
                // The first line gets 2 extra pixels below it to set the title apart.
                drawY += index == 0 ? 12 : 10;
            }
        } finally { GL11.glPopAttrib(); }
    }

    /**
     * Draws a 16x16 fluid icon at panel coordinates, tinted with the fluid's color.
     */
    private void drawResourceFluidIcon(FluidStack stack, int x, int y) {
        Fluid fluid = stack.getFluid(); IIcon icon = fluid.getIcon(stack);
        if (icon != null) {
            field_146297_k.func_110434_K().func_110577_a(TextureMap.field_110575_b); int color = fluid.getColor(stack);
            // A color whose top byte is 0 is drawn opaque instead of invisible.
            int alpha = color >>> 24; GL11.glColor4f((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, alpha == 0 ? 1 : alpha / 255F);
            // The color is reset even if drawing fails, so later drawing is not tinted.
            try { func_94065_a(x, y, icon, 16, 16); } finally { GL11.glColor4f(1, 1, 1, 1); }
            return;
        }
        // Without a fluid icon, show a filled bucket, or a colored swatch if no bucket exists.
        ItemStack fallback = FluidContainerRegistry.fillFluidContainer(new FluidStack(fluid, 1000), new ItemStack(Items.field_151133_ar));
        // Lava gets an orange swatch and every other fluid a blue one, matching the colors of the
        // main fluid box.
        if (fallback == null) { func_73734_a(x, y, x + 16, y + 16, fluid == FluidRegistry.LAVA ? 0xFFD96228 : 0xFF397DCE); return; }
        RenderHelper.func_74520_c(); try { field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), fallback, x, y); } finally { RenderHelper.func_74518_a(); }
    }
    /**
     * Draws the preview at panel coordinates and returns the hovered resource, preferring an item
     * over a fluid.
     */
    private PlanetaryResource.Output drawResources(ResourcePanel panel, int mouseX, int mouseY) {
        box(panel.left, panel.top, panel.width, panel.height, 0xFF121820, BLUE);
        line(label("resources", StatCollector.func_74838_a("gui.dysoncubeproject.planet." + previewPlanet)), panel.left + 7, panel.top + 6, panel.width - 14, 0xFF62BCEB);
        line(label("resource_items", minerals.size()), panel.left + 7, panel.top + 19, panel.itemWidth, MUTED);
        line(label("resource_fluids", fluids.size()), panel.fluidX(), panel.top + 19, panel.fluidWidth, MUTED);

        PlanetaryResource.Output itemHover = drawResourceColumn(minerals, panel.left + 7, panel.top + 32, panel.itemColumns, mouseX, mouseY);
        PlanetaryResource.Output fluidHover = drawResourceColumn(fluids, panel.fluidX(), panel.top + 32, panel.fluidColumns, mouseX, mouseY);
        if (panel.maxRow > 0) {
            func_73734_a(panel.right() - 9, panel.trackY(), panel.right() - 5, panel.trackY() + 108, BORDER);
            func_73734_a(panel.right() - 9, panel.thumbY(), panel.right() - 5, panel.thumbY() + panel.thumbHeight(), BLUE);
            line(label("resource_scroll", resourceRow + 1, panel.maxRow + 1), panel.left + 7, panel.top + panel.height - 14, panel.width - 14, 0xFFFFD45E);
        }
        return itemHover != null ? itemHover : fluidHover;
    }
    /**
     * Draws one grid's visible window, rows resourceRow through resourceRow+5. Returns the last
     * cell under the mouse, or null.
     */
    private PlanetaryResource.Output drawResourceColumn(List<PlanetaryResource.Output> resources, int left, int top, int columns, int mouseX, int mouseY) {
        if (resources.isEmpty()) line(label("resource_empty"), left, top + 2, 70, MUTED);
        PlanetaryResource.Output hovered = null;
        // With 8 columns and resourceRow 2, indices 16 through 63 are drawn, stopping early at the
        // list's end.
        for (int index = resourceRow * columns; index < Math.min(resources.size(), (resourceRow + 6) * columns); ++index) {
            PlanetaryResource.Output resource = resources.get(index);
            int col = index % columns, row = index / columns - resourceRow, x = left + col * 18, y = top + row * 18;
            box(x, y, 18, 18, 0xFF20262D, 0xFF65717B);
            if (resource.isFluid()) drawResourceFluidIcon(resource.fluid, x + 1, y + 1);
            else { RenderHelper.func_74520_c(); field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), resource.item, x + 1, y + 1); RenderHelper.func_74518_a(); }
            if (inside(mouseX, mouseY, x, y, 18, 18)) hovered = resource;
        }
        return hovered;
    }
    /**
     * The border color fills the whole rectangle first, then the fill covers all but a 1-pixel
     * edge.
     */
    private void box(int x,int y,int w,int h,int fill,int border){func_73734_a(x,y,x+w,y+h,border);func_73734_a(x+1,y+1,x+w-1,y+h-1,fill);}
    /**
     * A card is a box with a 3-pixel accent stripe on its left. line cuts text to fit its width,
     * leaving room for an ellipsis.
     */
    private void card(int x,int y,int w,int h,int accent){box(x,y,w,h,SURFACE,accent);func_73734_a(x,y,x+3,y+h,accent);}private void line(String text,int x,int y,int width,int color){if(field_146289_q.func_78256_a(text)>width)text=field_146289_q.func_78269_a(text,width-field_146289_q.func_78256_a("…"))+"…";field_146289_q.func_78276_b(text,x,y,color);}
    /**
     * The background hook is empty because func_73863_a paints everything. local floors, so a
     * pixel maps to the panel unit that contains it. At scale 0.8, an offset of 5 gives 6.25,
     * which becomes 6. number turns a missing value into "0" before compact formats it.
     */
    @Override protected void func_146976_a(float delta,int mouseX,int mouseY){}private int local(int value,int origin){return(int)Math.floor((value-origin)/scale);}private static int slotX(int slot){return 238+(slot%3)*20;}private static int slotY(int slot){return 190+(slot/3)*20;}private static boolean inside(int x,int y,int left,int top,int width,int height){return x>=left&&y>=top&&x<left+width&&y<top+height;}private static String number(NBTTagCompound data,String key){String value=data.func_74779_i(key);return value.isEmpty()?"0":value;}private static String compact(NBTTagCompound data,String key){return MiningQuantityDisplay.compact(number(data,key));}
    /**
     * Looks up keys under the cosmic_mining prefix and fills in format arguments.
     */
    private static String label(String key, Object... arguments) { return StatCollector.func_74837_a("gui.dysoncubeproject.cosmic_mining." + key, arguments); }
    /**
     * Looks up keys under a second prefix, with no arguments.
     */
    private static String oldLabel(String key) { return StatCollector.func_74838_a("gui.dysoncubeproject_addon.mining." + key); }

    /** Flat button with an accent border and bar while hovered. */
    private final class CosmicMiningButton extends GuiButton {
        /**
         * The color used for the border and the left bar while the button is hovered.
         */
        private final int accent;

        CosmicMiningButton(int id, int x, int y, int width, String text, int accent) {
            super(id, x, y, width, 20, text); this.accent = accent;
        }

        /**
         * Drawn in panel units with local mouse coordinates, since it is called inside the scaled
         * matrix.
         */
        @Override public void func_146112_a(Minecraft minecraft, int mouseX, int mouseY) {
            if (!field_146125_m) return;
            // A disabled button never shows hover.
            boolean hovered = field_146124_l && inside(mouseX, mouseY, field_146128_h, field_146129_i, field_146120_f, field_146121_g);
            box(field_146128_h, field_146129_i, field_146120_f, field_146121_g, !field_146124_l ? 0xFF202A32 : hovered ? 0xFF263B4A : SURFACE, hovered ? accent : BORDER);
            if (hovered) func_73734_a(field_146128_h, field_146129_i, field_146128_h + 3, field_146129_i + field_146121_g, accent);
            // The text is centered but starts at least 6 units from the left edge, and line cuts
            // it to the width minus 12.
            int textWidth = field_146289_q.func_78256_a(field_146126_j), textLeft = Math.max(6, (field_146120_f - textWidth) / 2);
            line(field_146126_j, field_146128_h + textLeft, field_146129_i + (field_146121_g - field_146289_q.field_78288_b) / 2, field_146120_f - 12, field_146124_l ? 0xFFE8F0F3 : 0xFF9AAAB4);
        }
    }
}
