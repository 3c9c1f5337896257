// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A clickable widget that runs its {@link OnPress} when clicked, or on Enter/Space while focused. */
public class Button extends AbstractWidget {
    public static final CreateNarration f_252438_ = Supplier::get;
    public static final CreateNarration DEFAULT_NARRATION = f_252438_;

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void m_5691_() {
        onPress.m_93750_(this);
    }

    public void onPress() {
        m_5691_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) {
            return false;
        }
        m_5691_();
        return true;
    }

    /** Draws the label centred; the only visible trace is the recorded text. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + m_5711_() / 2,
                m_252907_() + (m_93694_() - 8) / 2, isActive() ? 0xFFFFFF : 0xA0A0A0);
    }

    /** What a button does when pressed. */
    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button);
    }

    /** Builds the narration of a button from its default narration. */
    @FunctionalInterface
    public interface CreateNarration {
        Component m_253229_(Supplier<Component> defaultNarration);
    }

    /** Sets up a plain button: 150 by 20 at 0,0 unless told otherwise. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration narration = f_252438_;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252794_(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder m_253046_(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            return m_252794_(x, y).m_253046_(width, height);
        }

        public Button m_253136_() {
            Button button = new Button(x, y, width, height, message, onPress, narration);
            button.m_257544_(tooltip);
            return button;
        }
    }
}
