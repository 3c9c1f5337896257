/*
 * Draws the client screen for the Dyson pattern provider container on top of AE2's base GUI.
 * func_73866_w_ probes three texture paths in the ae2 namespace. Those flags set where the three
 * side buttons and the priority tab go and whether each draws from the texture sheets or falls
 * back to inherited or flat rectangle rendering. Every foreground pass reads blocking, lock and
 * visibility state from the shared container. Button clicks become the container's action
 * constants, sent with the container's field_75152_c. Hovering the lock status line shows a
 * tooltip chosen by the container's current lock reason.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.config.YesNo;
import appeng.client.gui.AEBaseGui;
import appeng.client.gui.widgets.GuiImgButton;
import appeng.client.gui.widgets.GuiTabButton;
import appeng.client.gui.widgets.GuiToggleButton;
import appeng.core.localization.GuiText;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.resources.I18n;
import net.minecraft.inventory.Slot;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
final class ClientDysonPatternProviderGui extends AEBaseGui {

    /**
     * Each of these paths is drawn only if hasTexture opened it during init, so the screen still
     * renders when any of them cannot be loaded.
     */
    private static final ResourceLocation RELEASE_BACKGROUND = new ResourceLocation(
        "ae2",
        "textures/guis/pattern_provider.png");
    private static final ResourceLocation RELEASE_STATES = new ResourceLocation(
        "ae2",
        "textures/guis/states.png");
    /**
     * The toolbar strip is used only when the states sheet also loaded, because the buttons drawn
     * on it take their frames and icons from RELEASE_STATES.
     */
    private static final ResourceLocation RELEASE_TOOLBAR = new ResourceLocation(
        "ae2",
        "textures/gui/sprites/vertical_buttons_bg.png");

    /**
     * Shared container whose blockingMode, lockMode, lockedReason, visibleInTerminal, unlockItem
     * and unlockAmount are read on every draw. The screen never writes them; clicks only send
     * action ids.
     */
    private final DysonPatternProviderContainer menu;
    private GuiImgButton blocking;
    private GuiImgButton lock;
    private GuiToggleButton visible;
    private GuiTabButton priority;
    /**
     * Texture availability flags, recomputed on each call of func_73866_w_ and read by the
     * anonymous buttons and the draw methods.
     */
    private boolean releaseBackground;
    private boolean releaseStates;
    private boolean releaseToolbar;

    ClientDysonPatternProviderGui(DysonPatternProviderContainer menu) {
        super(menu);
        this.menu = menu;
        // 176 by 215 is both the size of the background region copied from RELEASE_BACKGROUND and
        // the outer size of the fallback frame in drawBG.
        this.field_146999_f = 176;
        this.field_147000_g = 215;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // Probing here rather than in the constructor means each re-initialisation checks the
        // resources again before the buttons are rebuilt.
        this.releaseBackground = this.hasTexture(RELEASE_BACKGROUND);
        this.releaseStates = this.hasTexture(RELEASE_STATES);
        this.releaseToolbar = this.releaseStates && this.hasTexture(RELEASE_TOOLBAR);
        // With the toolbar, buttons sit 15 px left of the panel. Their 18 px frame starts 1 px
        // further left, spanning -16 to +2, inside the 21 px strip that drawBG places from -19 to
        // +2.
        int toolbarLeft = this.field_147003_i - (this.releaseToolbar ? 15 : 18);
        this.blocking = new GuiImgButton(
            toolbarLeft,
            this.field_147009_r + (this.releaseToolbar ? 3 : 8),
            Settings.BLOCK,
            YesNo.NO) {

                @Override
                public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
                    // Without the toolbar sheet, the inherited rendering is used unchanged,
                    // together with the fallback positions chosen above.
                    if (!ClientDysonPatternProviderGui.this.releaseToolbar) {
                        super.func_146112_a(mc, mouseX, mouseY);
                        return;
                    }
                    if (!this.field_146125_m) {
                        return;
                    }
                    // The hover result is recomputed here because the custom path skips the
                    // superclass rendering. drawToolbarButton also needs it to swap the frame and
                    // drop the button by 1 px.
                    this.field_146123_n = ClientDysonPatternProviderGui
                        .over(this, mouseX, mouseY, this.field_146120_f, this.field_146121_g);
                    ClientDysonPatternProviderGui.this.drawToolbarButton(
                        this.field_146128_h,
                        this.field_146129_i,
                        this.field_146123_n,
                        ClientDysonPatternProviderGui.this.menu.blockingMode == YesNo.YES ? 80 : 64,
                        16);
                }
            };
        this.lock = new GuiImgButton(
            toolbarLeft,
            this.field_147009_r + (this.releaseToolbar ? 25 : 26),
            Settings.LOCK_CRAFTING_MODE,
            LockCraftingMode.NONE) {

                @Override
                public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
                    if (!ClientDysonPatternProviderGui.this.releaseToolbar) {
                        super.func_146112_a(mc, mouseX, mouseY);
                        return;
                    }
                    if (!this.field_146125_m) {
                        return;
                    }
                    this.field_146123_n = ClientDysonPatternProviderGui
                        .over(this, mouseX, mouseY, this.field_146120_f, this.field_146121_g);
                    ClientDysonPatternProviderGui.this.drawToolbarButton(
                        this.field_146128_h,
                        this.field_146129_i,
                        this.field_146123_n,
                        ClientDysonPatternProviderGui.lockIconU(ClientDysonPatternProviderGui.this.menu.lockMode),
                        0);
                }
            };
        this.visible = new GuiToggleButton(
            toolbarLeft,
            this.field_147009_r + (this.releaseToolbar ? 47 : 44),
            90,
            91,
            GuiText.InterfaceTerminal.getLocal(),
            GuiText.InterfaceTerminalHint.getLocal()) {

                @Override
                public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
                    if (!ClientDysonPatternProviderGui.this.releaseToolbar) {
                        super.func_146112_a(mc, mouseX, mouseY);
                        return;
                    }
                    if (!this.field_146125_m) {
                        return;
                    }
                    this.field_146123_n = ClientDysonPatternProviderGui
                        .over(this, mouseX, mouseY, this.field_146120_f, this.field_146121_g);
                    ClientDysonPatternProviderGui.this.drawToolbarButton(
                        this.field_146128_h,
                        this.field_146129_i,
                        this.field_146123_n,
                        ClientDysonPatternProviderGui.this.menu.visibleInTerminal == YesNo.YES ? 64 : 80,
                        80);
                }
            };
        this.priority = new GuiTabButton(
            this.field_147003_i + 152,
            this.field_147009_r - 5,
            66,
            GuiText.Priority.getLocal(),
            this.field_146296_j) {

                {
                    // The initializer runs after the superclass constructor, so the 20 by 20 size
                    // replaces whatever the parent set. This happens only when the states sheet
                    // exists, so the click area matches the 20 px frame drawn below.
                    if (ClientDysonPatternProviderGui.this.releaseStates) {
                        this.field_146120_f = 20;
                        this.field_146121_g = 20;
                    }
                }

                @Override
                public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
                    if (!ClientDysonPatternProviderGui.this.releaseStates) {
                        super.func_146112_a(mc, mouseX, mouseY);
                        return;
                    }
                    if (!this.field_146125_m) {
                        return;
                    }
                    this.field_146123_n = ClientDysonPatternProviderGui
                        .over(this, mouseX, mouseY, this.field_146120_f, this.field_146121_g);
                    // Draws a 20 by 20 tab frame from the states sheet, then a 16 by 16 icon inset
                    // 2 px on each side so it is centred in the frame.
                    ClientDysonPatternProviderGui.this.drawReleaseTexture(
                        ClientDysonPatternProviderGui.RELEASE_STATES,
                        this.field_146128_h,
                        this.field_146129_i,
                        160,
                        192,
                        20,
                        20);
                    ClientDysonPatternProviderGui.this.drawReleaseTexture(
                        ClientDysonPatternProviderGui.RELEASE_STATES,
                        this.field_146128_h + 2,
                        this.field_146129_i + 2,
                        144,
                        64,
                        16,
                        16);
                }
            };
        this.field_146292_n.add(this.blocking);
        this.field_146292_n.add(this.lock);
        this.field_146292_n.add(this.visible);
        this.field_146292_n.add(this.priority);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Buttons other than these four are ignored and nothing is sent. The constants must match
        // what DysonPatternProviderContainer handles for the same ids.
        int action;
        if (button == this.blocking) {
            action = DysonPatternProviderContainer.SIDE_BUTTON_BLOCKING;
        } else if (button == this.lock) {
            action = DysonPatternProviderContainer.SIDE_BUTTON_LOCK;
        } else if (button == this.visible) {
            action = DysonPatternProviderContainer.SIDE_BUTTON_VISIBLE;
        } else if (button == this.priority) {
            action = DysonPatternProviderContainer.PRIORITY_BUTTON;
        } else {
            return;
        }

        // The container's field_75152_c identifies the open container to the receiving side. The
        // action number is the only payload.
        this.field_146297_k.field_71442_b.func_78756_a(this.menu.field_75152_c, action);
    }

    @Override
    public void drawFG(int offsetX, int offsetY, int mouseX, int mouseY) {
        // Button visuals are pulled from the container every frame, so state changes that reach
        // the container show without any extra event.
        this.blocking.set(this.menu.blockingMode);
        this.lock.set(this.menu.lockMode);
        this.visible.setState(this.menu.visibleInTerminal == YesNo.YES);

        String title = I18n.func_135052_a("tile.dysoncubeproject_addon.dyson_pattern_provider.name");
        this.field_146289_q.func_78276_b(title, 8, 6, 0x404040);
        // The status line appears only when a lock mode is configured. It turns red when
        // lockedReason reports an active lock and blue otherwise.
        if (this.menu.lockMode != LockCraftingMode.NONE) {
            boolean locked = this.menu.lockedReason != LockCraftingMode.NONE;
            int statusColor = locked ? 0xC1424B : 0x7DAAD2;
            if (this.releaseStates) {
                // Icon u 144 is used when locked and u 160 when unlocked, drawn at (5, 15) so it
                // lines up with the text at x 20.
                this.drawReleaseTexture(RELEASE_STATES, 5, 15, locked ? 144 : 160, 0, 16, 16);
            } else {
                // Fallback padlock built from rectangles. The body spans x 8–16 and y 21–27. The
                // shackle spans x 10–15 when locked but x 12–15 when unlocked, which shifts it
                // right to look open, and its gray inner rectangle hollows it out.
                this.func_73734_a(8, 21, 16, 27, 0xFF000000 | statusColor);
                this.func_73734_a(locked ? 10 : 12, 18, 15, 22, 0xFF000000 | statusColor);
                this.func_73734_a(locked ? 11 : 13, 19, 14, 21, 0xFFC6C6C6);
            }
            this.field_146289_q.func_78276_b(
                I18n.func_135052_a(
                    locked ? "gui.dysoncubeproject_addon.pattern_provider.locked"
                        : "gui.dysoncubeproject_addon.pattern_provider.unlocked"),
                20,
                20,
                statusColor);
        }
        // Label positions are fixed offsets inside the 176 by 215 panel, so changing the height or
        // slot layout means moving these y values too.
        this.field_146289_q.func_78276_b(GuiText.Patterns.getLocal(), 8, 34, 0x404040);
        this.field_146289_q.func_78276_b(
            I18n.func_135052_a("gui.dysoncubeproject_addon.pattern_provider.return_inventory"),
            8,
            86,
            0x404040);
        this.field_146289_q.func_78276_b(I18n.func_135052_a("container.inventory"), 8, 121, 0x404040);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);

        // The tooltip area is relative x 5–130 and y 15–30, covering the status icon and text. For
        // example, the mouse at panel left+40, top+20 gives relX 40 and relY 20, which is inside.
        int relX = mouseX - this.field_147003_i;
        int relY = mouseY - this.field_147009_r;
        if (relX < 5 || relX >= 131 || relY < 15 || relY >= 31 || this.menu.lockMode == LockCraftingMode.NONE) {
            return;
        }

        String text;
        // A lock mode can be set while nothing is currently locked; lockedReason NONE then reaches
        // the default branch and no tooltip is drawn.
        switch (this.menu.lockedReason) {
            case LOCK_UNTIL_PULSE:
                text = I18n.func_135052_a("waila.appliedenergistics2.CraftingLockedUntilPulse");
                break;
            case LOCK_WHILE_HIGH:
                text = I18n.func_135052_a("waila.appliedenergistics2.CraftingLockedByRedstoneSignal");
                break;
            case LOCK_WHILE_LOW:
                text = I18n.func_135052_a("waila.appliedenergistics2.CraftingLockedByLackOfRedstoneSignal");
                break;
            case LOCK_UNTIL_RESULT:
                // With no unlock item, the generic AE2 string is shown. Otherwise the item and the
                // amount, converted to a string, fill the addon's format key.
                if (this.menu.unlockItem.isEmpty()) {
                    text = I18n.func_135052_a("waila.appliedenergistics2.CraftingLockedUntilResult");
                } else {
                    text = I18n.func_135052_a(
                        "gui.dysoncubeproject_addon.pattern_provider.unlock_result",
                        this.menu.unlockItem,
                        Long.toString(this.menu.unlockAmount));
                }
                break;
            default:
                return;
        }
        this.drawHoveringText(Collections.singletonList(text), mouseX, mouseY);
    }

    @Override
    public void drawBG(int x, int y, int mouseX, int mouseY) {
        // The strip spans x-19 to x+2 and is drawn before the panel, so the panel covers its
        // rightmost 2 px. Reversing the order would paint the strip edge over the panel border.
        if (this.releaseToolbar) {
            this.drawToolbar(x - 19, y);
        }
        // Returning here skips the rectangle frame and the per-slot wells.
        if (this.releaseBackground) {
            this.drawReleaseTexture(RELEASE_BACKGROUND, x, y, 0, 0, this.field_146999_f, this.field_147000_g);
            return;
        }

        // Three nested fills leave a 1 px dark border, a 2 px light band, then the gray body.
        this.func_73734_a(x, y, x + this.field_146999_f, y + this.field_147000_g, 0xFF373737);
        this.func_73734_a(x + 1, y + 1, x + this.field_146999_f - 1, y + this.field_147000_g - 1, 0xFFEEEEEE);
        this.func_73734_a(x + 3, y + 3, x + this.field_146999_f - 3, y + this.field_147000_g - 3, 0xFFC6C6C6);

        // Each slot at (sx, sy) gets white over sx-1..sx+17, dark over sx-1..sx+16, then gray over
        // sx..sx+16. This leaves a dark top-left edge and a white bottom-right edge around a 16 px
        // well.
        for (Object slotObject : this.menu.field_75151_b) {
            Slot slot = (Slot) slotObject;
            int slotX = x + slot.field_75223_e;
            int slotY = y + slot.field_75221_f;
            this.func_73734_a(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFFFFFFFF);
            this.func_73734_a(slotX - 1, slotY - 1, slotX + 16, slotY + 16, 0xFF373737);
            this.func_73734_a(slotX, slotY, slotX + 16, slotY + 16, 0xFF8B8B8B);
        }
    }

    /**
     * The ranges are half-open, so a 16 px wide button at x 10 covers x 10–25. Width and height
     * are passed separately so callers can use the button's current size.
     */
    private static boolean over(GuiButton button, int mouseX, int mouseY, int width, int height) {
        return mouseX >= button.field_146128_h && mouseX < button.field_146128_h + width
            && mouseY >= button.field_146129_i
            && mouseY < button.field_146129_i + height;
    }

    /**
     * Any mode not listed, including NONE, maps to column 160.
     */
    private static int lockIconU(LockCraftingMode mode) {
        switch (mode) {
            case LOCK_UNTIL_PULSE:
                return 32;
            case LOCK_WHILE_HIGH:
                return 80;
            case LOCK_WHILE_LOW:
                return 64;
            case LOCK_UNTIL_RESULT:
                return 112;
            default:
                return 160;
        }
    }

    /**
     * The frame is 18 by 20 from u 176, or u 212 on hover, and starts 1 px left of x. The 16 px
     * icon then sits 1 px below the frame top, and hovering moves both down 1 px.
     */
    private void drawToolbarButton(int x, int y, boolean hover, int u, int v) {
        int backgroundY = y + (hover ? 1 : 0);
        this.drawReleaseTexture(RELEASE_STATES, x - 1, backgroundY, hover ? 212 : 176, 128, 18, 20);
        this.drawReleaseTexture(RELEASE_STATES, x, backgroundY + 1, u, v, 16, 16);
    }

    /**
     * Assembles the 71 px strip from a 21 by 26 sheet: a 2 px top cap from v 0, three 20 px
     * repeats of v 2–22, a 5 px extension from v 2, and a 4 px bottom cap from v 22.
     */
    private void drawToolbar(int x, int y) {
        this.field_146297_k.func_110434_K().func_110577_a(RELEASE_TOOLBAR);
        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        this.func_146110_a(x, y, 0.0f, 0.0f, 21, 2, 21.0f, 26.0f);
        for (int row = 0; row < 3; row++) {
            this.func_146110_a(x, y + 2 + row * 20, 0.0f, 2.0f, 21, 20, 21.0f, 26.0f);
        }
        this.func_146110_a(x, y + 62, 0.0f, 2.0f, 21, 5, 21.0f, 26.0f);
        this.func_146110_a(x, y + 67, 0.0f, 22.0f, 21, 4, 21.0f, 26.0f);
    }

    /**
     * Returns true only if the resource opens. Any IOException, including a missing file, gives
     * false. The stream is closed by try-with-resources.
     */
    private boolean hasTexture(ResourceLocation texture) {
        try (InputStream stream = this.field_146297_k.func_110442_L().func_110536_a(texture)
            .func_110527_b()) {
            return stream != null;
        } catch (IOException missing) {
            return false;
        }
    }

    /**
     * Resets the colour to white so an earlier tint does not carry over. It enables blending with
     * GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA for colour and leaves blending on afterwards.
     */
    private void drawReleaseTexture(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        this.field_146297_k.func_110434_K().func_110577_a(texture);
        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        GL11.glEnable(GL11.GL_BLEND);
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        this.func_73729_b(x, y, u, v, width, height);
    }
}
