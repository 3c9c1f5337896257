/*
 * Client-side AE2 monitorable terminal screen that adds a column of four toolbar buttons to the
 * left of the panel: one toggles a batch-output selection mode, and three open order screens that
 * get this screen as their parent. Clicks on item slots can be redirected to a workbench preview
 * screen when a pattern key exists for the item. Monitorable virtual slots are wrapped so that,
 * when the container reports a storage amount for a stack, both the slot overlay and the tooltip
 * show that amount instead of AE's own count. The selection flag is shared by the button handler
 * and the slot click handler, and it is cleared whenever another screen opens.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.ViewItems;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.client.gui.implementations.GuiMEMonitorable;
import appeng.client.gui.slots.VirtualMEMonitorableSlot;
import appeng.client.gui.slots.VirtualMESlot;
import appeng.client.render.StackSizeRenderer;
import appeng.client.texture.ExtraBlockTextures;
import appeng.core.AEConfig;
import appeng.core.localization.ButtonToolTips;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
final class ClientDysonAETerminalGui extends GuiMEMonitorable {

    /**
     * The texture at the ae2 namespace is used only when hasReleaseStates finds it in the resource
     * manager; otherwise the GTNH texture below is used.
     */
    private static final ResourceLocation RELEASE_STATES =
            new ResourceLocation("ae2", "textures/guis/states.png");
    private static final ResourceLocation GTNH_STATES = ExtraBlockTextures.GuiTexture("guis/states.png");

    private final DysonAETerminalContainer menu;
    private GuiButton batchButton;
    private GuiButton ordersButton;
    private GuiButton cpuOrdersButton;
    private GuiButton cookingOrdersButton;
    /**
     * Set by the batch button and consumed by the next plain left click on an item slot, which
     * opens the preview for that slot.
     */
    private boolean selectingBatchOutput;

    ClientDysonAETerminalGui(DysonAETerminal terminal, DysonAETerminalContainer menu) {
        super(menu.getInventoryPlayer(), terminal, menu);
        this.menu = menu;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // The column sits 20 px left of the panel. It starts 6 px below the top and is pushed 19
        // px below any button the parent already placed in the 35 px strip left of the panel, so
        // the buttons stack without overlap; for example, an existing button at y=100 moves the
        // start to 119.
        int x = field_147003_i - 20;
        int y = field_147009_r + 6;
        for (Object object : field_146292_n) {
            GuiButton button = (GuiButton) object;
            if (button.field_146128_h < field_147003_i && button.field_146128_h >= field_147003_i - 35) {
                y = Math.max(y, button.field_146129_i + 19);
            }
        }
        boolean releaseIcons = hasReleaseStates();
        batchButton = new GuiButton(810, x, y, 18, 18, "ℵ₀");
        field_146292_n.add(batchButton);
        ordersButton = new OrderToolbarButton(811, x, y + 19, false, releaseIcons);
        field_146292_n.add(ordersButton);
        cpuOrdersButton = new OrderToolbarButton(812, x, y + 38, true, releaseIcons);
        field_146292_n.add(cpuOrdersButton);
        cookingOrdersButton = new OrderToolbarButton(813, x, y + 57, false, releaseIcons);
        field_146292_n.add(cookingOrdersButton);
    }

    /**
     * Probes for the texture by opening its stream; the resource manager throws IOException when
     * no pack provides it, which maps to false.
     */
    private boolean hasReleaseStates() {
        try (InputStream stream =
                field_146297_k.func_110442_L().func_110536_a(RELEASE_STATES).func_110527_b()) {
            return stream != null;
        } catch (IOException missing) {
            return false;
        }
    }

    private static final class OrderToolbarButton extends GuiButton {

        private final ResourceLocation texture;
        private final int spriteU;
        private final int spriteV;
        private final int spriteSize;

        OrderToolbarButton(int id, int x, int y, boolean cpu, boolean releaseIcons) {
            super(id, x, y, 18, 18, "");
            texture = releaseIcons ? RELEASE_STATES : GTNH_STATES;
            // CPU icons in the release texture are a 10 px sprite at 208,234, and in the GTNH
            // texture a 16 px sprite at 64,192; the other buttons use the 16 px sprite at 48,16 in
            // either texture.
            spriteU = cpu ? (releaseIcons ? 208 : 64) : 48;
            spriteV = cpu ? (releaseIcons ? 234 : 192) : 16;
            spriteSize = cpu && releaseIcons ? 10 : 16;
        }

        @Override
        public void func_146112_a(Minecraft client, int mouseX, int mouseY) {
            super.func_146112_a(client, mouseX, mouseY);
            if (!field_146125_m) {
                return;
            }
            client.func_110434_K().func_110577_a(texture);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            GL11.glEnable(GL11.GL_BLEND);
            // Standard alpha blending (source alpha, one minus source alpha), so transparent
            // sprite pixels show the button underneath.
            OpenGlHelper.func_148821_a(770, 771, 1, 0);
            // Centers the sprite in the 18 px button: offset 1 for 16 px sprites, 4 for 10 px
            // sprites.
            int offset = (18 - spriteSize) / 2;
            func_73729_b(field_146128_h + offset, field_146129_i + offset, spriteU, spriteV, spriteSize, spriteSize);
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button == batchButton) {
            selectingBatchOutput = !selectingBatchOutput;
            // The tint on the caption is the only visual sign that selection mode is active.
            batchButton.packedFGColour = selectingBatchOutput ? 0xA0E8FF : 0;
        } else if (button == ordersButton) {
            selectingBatchOutput = false;
            field_146297_k.func_147108_a(new ClientDysonWorkbenchOrders(this, menu));
        } else if (button == cpuOrdersButton) {
            selectingBatchOutput = false;
            field_146297_k.func_147108_a(new ClientDysonCpuOrders(this, menu));
        } else if (button == cookingOrdersButton) {
            selectingBatchOutput = false;
            field_146297_k.func_147108_a(new ClientDysonCookingOrders(this, menu));
        } else {
            super.func_146284_a(button);
        }
    }

    @Override
    protected boolean handleVirtualSlotClick(VirtualMESlot slot, int mouseButton) {
        // Redirection applies only to item stacks in monitorable slots while the player's open
        // container is still this menu; every other click goes to AE's default handling.
        if (slot instanceof VirtualMEMonitorableSlot
                && slot.getAEStack() instanceof IAEItemStack
                && field_146297_k.field_71439_g.field_71070_bA == menu) {
            IAEItemStack output = (IAEItemStack) slot.getAEStack();
            boolean pickBlock = mouseButton == 1000101;
            boolean emptyCarried = field_146297_k.field_71439_g.field_71071_by.func_70445_o() == null;
            boolean open = selectingBatchOutput && mouseButton == 0;
            // Outside selection mode, a craftable item with an empty cursor and Space not held
            // opens the preview on a pick-block click, or on a left click without modifier keys
            // when the view shows only craftables or the stored amount is zero.
            if (!open && output.isCraftable() && emptyCarried && !Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
                boolean plainLeft = mouseButton == 0 && !func_146271_m() && !func_146272_n();
                open = pickBlock || (plainLeft && (getSortDisplay() == ViewItems.CRAFTABLE || output.getStackSize() == 0L));
            }
            // The preview opens only when the workbench has a pattern key for the item; otherwise
            // even a selection-mode click falls through to AE and the mode stays on.
            if (open && DysonWorkbenchPatterns.key(output.getItemStack()) != null) {
                selectingBatchOutput = false;
                field_146297_k.func_147108_a(new ClientDysonWorkbenchPreview(this, menu, output));
                return true;
            }
        }
        return super.handleVirtualSlotClick(slot, mouseButton);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // Tooltips are drawn after the base screen so they appear on top; at most one applies
        // because the buttons do not overlap.
        if (over(batchButton, mouseX, mouseY)) {
            String key = selectingBatchOutput ? "select_output_active" : "select_output";
            drawHoveringText(Collections.singletonList(I18n.func_135052_a(
                    "gui.dysoncubeproject.ae2.batch." + key)), mouseX, mouseY, field_146289_q);
        } else if (over(ordersButton, mouseX, mouseY)) {
            drawHoveringText(Collections.singletonList(I18n.func_135052_a(
                    "gui.dysoncubeproject.ae2.batchplan.manage_orders")), mouseX, mouseY, field_146289_q);
        } else if (over(cpuOrdersButton, mouseX, mouseY)) {
            drawHoveringText(Collections.singletonList(ClientDysonCpuOrders.label("manage")),
                    mouseX, mouseY, field_146289_q);
        } else if (over(cookingOrdersButton, mouseX, mouseY)) {
            drawHoveringText(Collections.singletonList(ClientDysonCookingOrders.label("title")),
                    mouseX, mouseY, field_146289_q);
        }
    }

    private static boolean over(GuiButton button, int x, int y) {
        // Uses the fixed 18 px button size; a null button, for example before init, counts as not
        // hovered.
        return button != null
                && x >= button.field_146128_h && x < button.field_146128_h + 18
                && y >= button.field_146129_i && y < button.field_146129_i + 18;
    }

    @Override
    protected String getGuiDisplayName(String original) {
        String name = super.getGuiDisplayName(original);
        // Uses the terminal item's localized name only when the parent returned the given name
        // unchanged.
        return original.equals(name) ? I18n.func_135052_a("item.dysoncubeproject_addon.dyson_ae_terminal.name") : name;
    }

    @Override
    protected void registerVirtualSlots(VirtualMESlot slot) {
        if (slot instanceof VirtualMEMonitorableSlot) {
            // Only monitorable slots are wrapped, so other virtual slots keep their own drawing
            // and tooltips.
            super.registerVirtualSlots(new ExactSlot(slot));
        } else {
            super.registerVirtualSlots(slot);
        }
    }

    /**
     * Takes only position and slot index from the wrapped slot and delegates the stack and tooltip
     * to it, so it always shows the wrapped slot's current stack.
     */
    private final class ExactSlot extends VirtualMEMonitorableSlot {

        private final VirtualMESlot original;

        ExactSlot(VirtualMESlot original) {
            super(original.getX(), original.getY(), null, original.getSlotIndex(), null);
            this.original = original;
        }

        @Override
        public IAEStack<?> getAEStack() {
            return original.getAEStack();
        }

        @Override
        public void addTooltip(List<String> lines) {
            original.addTooltip(lines);
        }

        @Override
        public boolean drawStackAndOverlay(Minecraft minecraft, int mouseX, int mouseY) {
            IAEStack<?> stack = getAEStack();
            DysonStorageAmount amount = stack == null ? null : ClientDysonAETerminalGui.this.menu.storageAmount(stack);
            // Stacks with no container-reported amount, and hidden slots, are drawn exactly as AE
            // draws them.
            if (amount == null || isHidden()) {
                return super.drawStackAndOverlay(minecraft, mouseX, mouseY);
            }
            // AE's own count is suppressed during the base draw and restored in finally, so an
            // exception cannot leave the flag off for later draws.
            setShowAmount(false);
            boolean hovered;
            try {
                hovered = super.drawStackAndOverlay(minecraft, mouseX, mouseY);
            } finally {
                setShowAmount(true);
            }
            GL11.glPushMatrix();
            // Raised to z 200 with lighting off so the text draws over the item icon.
            GL11.glTranslatef(0.0F, 0.0F, 200.0F);
            GL11.glDisable(GL11.GL_LIGHTING);
            try {
                StackSizeRenderer.drawStackSize(getX(), getY(),
                        amount.asInteger() == null
                                ? amount.display()
                                : compact(units(stack, amount.asInteger())),
                        minecraft.field_71466_p, AEConfig.instance.getTerminalFontSize());
            } finally {
                GL11.glEnable(GL11.GL_LIGHTING);
                GL11.glPopMatrix();
            }
            return hovered;
        }
    }

    @Override
    public List<String> handleItemTooltip(ItemStack stack, int mouseX, int mouseY, List<String> lines) {
        VirtualMESlot slot = getVirtualMESlotUnderMouse();
        IAEStack<?> key = slot instanceof VirtualMEMonitorableSlot ? slot.getAEStack() : null;
        DysonStorageAmount amount = key == null ? null : menu.storageAmount(key);
        List<String> output = new ArrayList<>(super.handleItemTooltip(stack, mouseX, mouseY, lines));
        if (amount == null) {
            return output;
        }
        // AE's "stored" line is rebuilt with the same US formatting of the projected size so it
        // can be removed by equality, which avoids showing two different counts.
        String projected = NumberFormat.getNumberInstance(Locale.US).format(key.getStackSize());
        output.remove(EnumChatFormatting.GRAY
                + String.format(ButtonToolTips.ItemsStored.getLocal(), projected));
        boolean shift = func_146272_n();
        BigInteger integer = amount.asInteger();
        BigDecimal units = integer == null ? null : units(key, integer);
        String full = units == null ? amount.planning().toString() : units.toPlainString();
        // The full figure is shown when Shift is held or it is at most 18 characters; otherwise it
        // is compacted, so 20 digits become something like 1.23E19.
        String shown = shift || full.length() <= 18 ? full
                : units == null ? amount.display() : compact(units);
        String suffix = key instanceof IAEFluidStack ? " B" : "";
        // For integer amounts, exactness is judged numerically, so a compact string that equals
        // the value still counts as exact; for the other amounts it is judged by string equality.
        String keyName = units == null
                ? (shown.equals(full) ? "exact_amount" : "approximate_amount")
                : (new BigDecimal(shown).compareTo(units) == 0 ? "exact_amount" : "approximate_amount");
        String line = I18n.func_135052_a("gui.dysoncubeproject.ae2." + keyName, shown + suffix);
        // The line is wrapped to the screen width minus 24, with a minimum of 1 so the wrap width
        // never reaches zero or below.
        for (Object wrapped : field_146289_q.func_78271_c(EnumChatFormatting.AQUA + line,
                Math.max(1, field_146294_l - 24))) {
            output.add((String) wrapped);
        }
        if (!shift && !shown.equals(full)) {
            output.add(EnumChatFormatting.DARK_GRAY
                    + I18n.func_135052_a("gui.dysoncubeproject.ae2.hold_shift"));
        }
        return output;
    }

    /**
     * Fluid amounts get three decimal places, so 1500 becomes 1.5 (shown with a B suffix) and 2000
     * becomes 2. Item amounts stay whole, though stripping may store 1000 as 1E+3, which the
     * plain-string output still prints as 1000.
     */
    private static BigDecimal units(IAEStack<?> stack, BigInteger amount) {
        return new BigDecimal(amount, stack instanceof IAEFluidStack ? 3 : 0).stripTrailingZeros();
    }

    private static String compact(BigDecimal units) {
        // Values below 1000 are printed in full.
        if (units.compareTo(BigDecimal.valueOf(1000L)) < 0) {
            return units.toPlainString();
        }
        // precision minus scale minus 1 is the power of ten of the leading digit: 12345 gives
        // 5-0-1=4, then 1.2345 is truncated to three digits, giving 1.23E4, and 1E+3 gives
        // 1+3-1=3, giving 1E3. Rounding down means the figure never overstates the amount.
        int exponent = units.precision() - units.scale() - 1;
        BigDecimal coefficient = units.movePointLeft(exponent).round(new MathContext(3, RoundingMode.DOWN));
        return coefficient.stripTrailingZeros().toPlainString() + "E" + exponent;
    }
}
