// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A screen over a container menu, centred at leftPos/topPos in an imageWidth by imageHeight box.
 * The SRG and Mojang names of the size fields are kept equal: whichever a subclass changed last
 * is copied to the other when the screen lays out, renders or ticks.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T f_97732_;
    protected final T menu;
    protected final Component f_169604_;
    protected int f_97726_ = 176;
    protected int imageWidth = 176;
    protected int f_97727_ = 166;
    protected int imageHeight = 166;
    protected int f_97735_;
    protected int f_97736_;
    protected int f_97728_ = 8;
    protected int f_97729_ = 6;
    protected int f_97730_ = 8;
    protected int f_97731_ = 166 - 94;
    private int syncedWidth = 176;
    private int syncedHeight = 166;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.menu = menu;
        // The player inventory's name, as its getDisplayName gives it.
        this.f_169604_ = Component.m_237115_("container.inventory");
    }

    private void syncSize() {
        if (imageWidth != syncedWidth) {
            f_97726_ = imageWidth;
        } else {
            imageWidth = f_97726_;
        }
        if (imageHeight != syncedHeight) {
            f_97727_ = imageHeight;
        } else {
            imageHeight = f_97727_;
        }
        syncedWidth = imageWidth;
        syncedHeight = imageHeight;
    }

    @Override
    protected void init() {
        syncSize();
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    public T m_6262_() {
        return f_97732_;
    }

    public T getMenu() {
        return f_97732_;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    /** Background, widgets, then labels and the tooltip, as the game draws a container screen. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        syncSize();
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
        m_280072_(graphics, mouseX, mouseY);
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** Draws the title and the player inventory title. */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void tick() {
        syncSize();
        m_181908_();
    }

    protected void m_181908_() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
