/*
 * Client screen for an ore processing hub container. It either hands all drawing and input to a
 * linked-ore panel, or shows its own controls for per-item processing rules. The player picks one
 * of the hub's inputs, and the item in that input keys a rule that the screen requests from the
 * server. Only a snapshot that answers the latest request unlocks the mode, limit, apply and reset
 * controls. Requests carry tokens from a static counter, and the static receive methods route
 * network snapshots to whichever instance of this screen is open, discarding any that no longer
 * fit its window, selection or item.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

@SideOnly(Side.CLIENT)
public final class ClientOreProcessingGui extends GuiContainer {
    private static final String GUI = "gui.dysoncubeproject_addon.ore_processing.";
    /**
     * Static so that numbering continues across screens instead of restarting for each one.
     */
    private static int nextRequestToken;
    private final OreProcessingContainer menu;
    private GuiButton toggle, select, modeButton, apply, reset;
    private GuiTextField limit;
    /**
     * requestToken holds only the most recent request's token, so replies to earlier requests fail
     * the match in receiveRuleSnapshot. viewRetryTicks counts down in the tick method while no
     * rule is loaded.
     */
    private int selection, mode, requestToken, viewRetryTicks;
    private boolean ruleLoaded;
    /**
     * savedLimit carries the limit text across re-initialisation, when the text field is rebuilt.
     * processed keeps the string from the latest snapshot and is only shortened when drawn.
     */
    private String selectedId, savedLimit = "", processed = "0";
    private boolean rejected;
    private LinkedOrePanel linked;

    /**
     * Returns null when no hub tile is at the position, so no screen opens.
     */
    public static Object create(EntityPlayer player, World world, int x, int y, int z) {
        OreProcessingHubTile tile = OreProcessingModule.tileAt(world, x, y, z);
        return tile == null ? null : new ClientOreProcessingGui(new OreProcessingContainer(tile, player.field_71071_by));
    }

    private ClientOreProcessingGui(OreProcessingContainer container) {
        super(container);
        this.menu = container;
        // The panel is 234 by 216 pixels, and all control and label offsets below are relative to
        // its top-left corner.
        this.field_146999_f = 234;
        this.field_147000_g = 216;
    }

    /**
     * Runs on opening and again on each resize. The linked panel is built only once, while the
     * buttons and the text field are recreated. The old field's text is copied into savedLimit
     * first, and updateSelection then returns early for an unchanged item, so that text is kept.
     */
    public void func_73866_w_() {
        super.func_73866_w_();
        if (linked == null) linked = new LinkedOrePanel(this.field_146289_q, menu);
        linked.layout(this.field_146294_l, this.field_146295_m);
        this.toggle = new GuiButton(OreProcessingContainer.TOGGLE, this.field_147003_i + 119, this.field_147009_r + 47, 107, 20, "");
        this.toggle.field_146126_j = buttonLabel();
        this.field_146292_n.add(this.toggle);
        this.select = addButton(1, 8, 77, 45, "");
        this.modeButton = addButton(2, 57, 77, 62, "");
        this.apply = addButton(3, 175, 77, 51, GUI + "apply");
        this.reset = addButton(4, 8, 103, 62, GUI + "reset");
        if (this.limit != null) savedLimit = this.limit.func_146179_b();
        this.limit = new GuiTextField(this.field_146289_q, this.field_147003_i + 123, this.field_147009_r + 78, 48, 18);
        this.limit.func_146203_f(OreProcessingSmeltSettings.MAX_AMOUNT_DIGITS);
        this.limit.func_146180_a(savedLimit);
        updateSelection();
        refreshButtons();
    }

    private GuiButton addButton(int id, int x, int y, int width, String key) {
        GuiButton button = new GuiButton(id, this.field_147003_i + x, this.field_147009_r + y, width, 20,
            StatCollector.func_74838_a(key));
        this.field_146292_n.add(button);
        return button;
    }

    /**
     * Once the linked panel is active, the rest of the tick is skipped, including rule retries.
     */
    public void func_73876_c() {
        super.func_73876_c();
        linked.tick();
        if (linked.linked()) return;
        this.toggle.field_146126_j = buttonLabel();
        this.limit.func_146178_a();
        updateSelection();
        // While the selected item's rule has not arrived, the countdown drops by one per tick and
        // a fresh VIEW request goes out when it reaches zero. send sets the countdown back to 40
        // for operation 0.
        if (!ruleLoaded && selectedId != null && --viewRetryTicks <= 0) send(OreProcessingNetwork.VIEW, "");
        refreshButtons();
    }

    private String buttonLabel() {
        return StatCollector.func_74838_a(GUI + (menu.running() ? "stop" : "start"));
    }

    protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored, which keeps apply and reset inert until a rule is loaded.
        if (!button.field_146124_l) return;
        // Start and stop go to the server as a container button click with this window's id, not
        // as a custom request.
        if (button == toggle) this.field_146297_k.field_71442_b.func_78756_a(menu.field_75152_c, button.field_146127_k);
        else if (button == select) {
            // Cycles from 0 to INPUT_COUNT - 1 and wraps. Clearing selectedId makes
            // updateSelection treat even the same item in the new input as a change and request
            // its rule.
            selection = (selection + 1) % OreProcessingHubTile.INPUT_COUNT;
            selectedId = null;
            updateSelection();
        } else if (button == modeButton) mode = (mode + 1) % OreProcessingSmeltSettings.Mode.values().length;
        else if (button == apply)
            send(1, mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal() ? limit.func_146179_b() : "");
        else if (button == reset) send(2, "");
        refreshButtons();
    }

    /**
     * State is reset when the item id in the selected input changes or the input is empty.
     * Switching items clears the old rule and requests the new one.
     */
    private void updateSelection() {
        String id = menu.selectedItemId(selection);
        if (id != null && Objects.equals(selectedId, id)) return;
        selectedId = id;
        ruleLoaded = false;
        mode = 0;
        processed = "0";
        savedLimit = "";
        rejected = false;
        limit.func_146180_a("");
        if (id != null) send(OreProcessingNetwork.VIEW, "");
    }

    private void refreshButtons() {
        // The select label shows the input index counted from 1.
        select.field_146126_j = StatCollector.func_74837_a(GUI + "select", selection + 1);
        modeButton.field_146126_j = StatCollector.func_74838_a(GUI + "mode." + OreProcessingSmeltSettings.Mode.values()[mode].name());
        // Mode, apply and reset stay disabled until a rule snapshot has loaded, and the limit
        // field is editable only in LIMITED mode.
        modeButton.field_146124_l = apply.field_146124_l = reset.field_146124_l = ruleLoaded;
        limit.func_146184_c(ruleLoaded && mode == OreProcessingSmeltSettings.Mode.LIMITED.ordinal());
    }

    private void send(int operation, String value) {
        // Nothing is sent while the selected input is empty.
        if (selectedId == null) return;
        if (operation == 0) viewRetryTicks = 40;
        // Token 0 is never used, so it is skipped when the counter wraps.
        if (++nextRequestToken == 0) nextRequestToken++;
        // Each request replaces the remembered token, so only the reply to the newest one is
        // accepted.
        requestToken = nextRequestToken;
        OreProcessingNetwork.sendRequest(new OreProcessingNetwork.Request(requestToken, menu.field_75152_c, selection,
            operation, mode, selectedId, value));
    }

    static void receiveRuleSnapshot(OreProcessingNetwork.Snapshot snapshot) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!(minecraft.field_71462_r instanceof ClientOreProcessingGui)) return;
        ClientOreProcessingGui gui = (ClientOreProcessingGui) minecraft.field_71462_r;
        // A snapshot is dropped unless its token, window, selection and the input's current item
        // all still match, and its item equals selectedId. This way a late reply after a switch
        // cannot overwrite the new rule.
        if (!snapshot.matches(gui.requestToken, gui.menu.field_75152_c, gui.selection, gui.menu.selectedItemId(gui.selection))
            || !snapshot.itemId.equals(gui.selectedId)) return;
        // Only response snapshots load the rule and unlock the controls. Other snapshots still
        // refresh the processed count.
        if (snapshot.response) {
            gui.mode = snapshot.mode;
            gui.savedLimit = snapshot.limit;
            gui.limit.func_146180_a(snapshot.limit);
            gui.rejected = snapshot.rejected;
            gui.ruleLoaded = true;
        }
        gui.processed = snapshot.processed;
        gui.refreshButtons();
    }

    static void receiveLinkedSnapshot(OreProcessingNetwork.LinkedSnapshot snapshot) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (!(minecraft.field_71462_r instanceof ClientOreProcessingGui)) return;
        ClientOreProcessingGui gui = (ClientOreProcessingGui) minecraft.field_71462_r;
        // Linked data is forwarded only to the screen for the same window.
        if (gui.menu.field_75152_c == snapshot.window && gui.linked != null) gui.linked.accept(snapshot.data);
    }

    protected void func_73864_a(int x, int y, int button) {
        // The shift state goes to the panel with the click, and the limit field and slots get no
        // clicks while the panel is active.
        if (linked.linked()) linked.click(x, y, button, func_146272_n());
        else {
            limit.func_146192_a(x, y, button);
            super.func_73864_a(x, y, button);
        }
    }

    protected void func_73869_a(char character, int key) {
        if (linked.linked()) {
            // In linked mode the panel sees keys first. Unconsumed Escape or inventory-key presses
            // still reach the parent, which closes the screen, and other keys are dropped.
            // Otherwise Escape always goes to the parent, and other keys go to the limit field
            // first.
            if (!linked.type(character, key) && (key == Keyboard.KEY_ESCAPE || key == this.field_146297_k.field_71474_y.field_151445_Q.func_151463_i()))
                super.func_73869_a(character, key);
        } else if (key == Keyboard.KEY_ESCAPE || !limit.func_146201_a(character, key)) super.func_73869_a(character, key);
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        if (linked.linked()) linked.draw(mouseX, mouseY);
        else {
            super.func_73863_a(mouseX, mouseY, partialTicks);
            limit.func_146194_f();
            // Hovering the band between the fluids line at y 69 and the buttons at y 77, inset 8
            // pixels on each side, shows the fluid-recovery tooltip.
            if (mouseX >= this.field_147003_i + 8 && mouseX < this.field_147003_i + this.field_146999_f - 8 &&
                mouseY >= this.field_147009_r + 69 && mouseY < this.field_147009_r + 77)
                drawHoveringText(Collections.singletonList(StatCollector.func_74838_a(GUI + "recover_fluids")),
                    mouseX, mouseY, this.field_146289_q);
        }
    }

    public void func_146274_d() {
        if (linked.linked()) {
            int wheel = Mouse.getEventDWheel();
            if (wheel != 0) {
                // Wheel positions arrive in display pixels with the origin at the bottom, so they
                // are scaled to GUI units and flipped. For example, with display height 960 and
                // scaled height 480, raw y 100 gives 480 - 50 - 1 = 429.
                int mouseX = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
                int mouseY = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
                linked.scroll(mouseX, mouseY, wheel);
                return;
            }
        }
        // Non-wheel events, and all events outside linked mode, use the normal handling.
        super.func_146274_d();
    }

    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Three nested rectangles draw a dark border, a light inner edge and the gray panel fill.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xff373737);
        func_73734_a(field_147003_i + 1, field_147009_r + 1, field_147003_i + field_146999_f - 1,
            field_147009_r + field_147000_g - 1, 0xfff1f1f1);
        func_73734_a(field_147003_i + 3, field_147009_r + 3, field_147003_i + field_146999_f - 3,
            field_147009_r + field_147000_g - 3, 0xffc6c6c6);
        for (Object object : field_147002_h.field_75151_b) {
            Slot slot = (Slot) object;
            int x = field_147003_i + slot.field_75223_e;
            int y = field_147009_r + slot.field_75221_f;
            // Each slot gets a white square offset one pixel down-right under a dark one, then a
            // gray 16 by 16 fill. This leaves a dark top-left edge and a white bottom-right edge.
            func_73734_a(x - 1, y - 1, x + 17, y + 17, 0xffffffff);
            func_73734_a(x - 1, y - 1, x + 16, y + 16, 0xff373737);
            func_73734_a(x, y, x + 16, y + 16, 0xff8b8b8b);
        }
    }

    protected void func_146979_b(int mouseX, int mouseY) {
        line(StatCollector.func_74838_a("tile.dysoncubeproject_addon.ore_processing_hub.name"), 8, 6);
        line(StatCollector.func_74838_a(GUI + "input"), 8, 17);
        line(StatCollector.func_74838_a(GUI + "product"), 154, 17);
        line(StatCollector.func_74837_a(GUI + "fluids", menu.fluidAmount(0), menu.fluidAmount(1), menu.fluidAmount(2),
            menu.fluidAmount(3)), 8, 69);
        line(StatCollector.func_74838_a(GUI + menu.status().translation), 8, 47);
        line(StatCollector.func_74837_a(GUI + "energy", menu.energyRf()), 8, 58);
        // Long counts are shortened to "<first digit>e<exponent>".
        String displayed = processed.length() > 14 ? processed.substring(0, 1) + 'e' + (processed.length() - 1) : processed;
        line(StatCollector.func_74837_a(GUI + "processed", displayed), 74, 105);
        // A rejected rule's warning replaces the progress line, and progress shows only when the
        // duration is above 1.
        if (rejected) line(StatCollector.func_74838_a(GUI + "invalid_rule"), 74, 116);
        else if (menu.duration() > 1)
            line(StatCollector.func_74837_a(GUI + "progress", menu.progress(), menu.duration()), 74, 116);
    }

    private void line(String text, int x, int y) {
        this.field_146289_q.func_78276_b(text, x, y, 0x404040);
    }

}
