// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A screen holding its widgets. Input is handed out as the game does: a click goes to the first
 * child that takes it, which becomes focused; keys and typed characters go to the focused child;
 * Escape closes the screen.
 * <p>
 * Where a newer-version caller uses the Mojang name, the SRG method hands over to it, and the
 * Mojang method holds the behaviour; the game (and a test) calls the SRG names.
 */
public class Screen implements GuiEventListener, Renderable {
    protected final Component f_96539_;
    protected final Component title;
    public final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    protected Minecraft f_96541_;
    protected Minecraft minecraft;
    protected Font f_96547_;
    protected Font font;
    public int f_96543_;
    public int width;
    public int f_96544_;
    public int height;
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
        this.title = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** Opens the screen at the given size: keeps the client and its font, then lays out the widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = minecraft.f_91062_;
        this.f_96543_ = width;
        this.width = width;
        this.f_96544_ = height;
        this.height = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    public final void init(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    /** Lays the widgets out again at the current size. */
    protected void m_267719_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Renders the screen, then its deferred tooltip (drawn by nothing here). */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_86600_() {
        tick();
    }

    public void tick() {
    }

    public void m_7379_() {
        onClose();
    }

    public void onClose() {
        f_96541_.m_91152_(null);
    }

    public void m_7861_() {
        removed();
    }

    public void removed() {
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    // Widgets.

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    /** Moves focus: the old child loses it, the new one gets it. */
    public void m_7522_(GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.m_93692_(false);
        }
        focused = listener;
        if (listener != null) {
            listener.m_93692_(true);
        }
    }

    public void setFocused(GuiEventListener listener) {
        m_7522_(listener);
    }

    /** Focuses a child when the screen opens. */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        m_264313_(listener);
    }

    // A screen is not focused itself; these keep the listener contract.

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return false;
    }

    // Input.

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return mouseScrolled(mouseX, mouseY, 0.0, delta);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    public static boolean m_96638_() {
        var window = Minecraft.m_91087_().m_91268_();
        return window.isKeyDown(340) || window.isKeyDown(344);
    }

    public static boolean hasShiftDown() {
        return m_96638_();
    }
}
