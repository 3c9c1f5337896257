// Stand-in for Minecraft 1.20.1 (SRG names, with the Mojang names newer-version callers use): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. It really edits its value: typed characters go in at the cursor while
 * it is focused and editable, Backspace/Delete remove, Left/Right/Home/End move the cursor; the
 * value keeps to the maximum length and the filter, and the responder hears every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Predicate<String> filter = value -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public String m_94155_() {
        return value;
    }

    public String getValue() {
        return value;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setMaxLength(int maxLength) {
        m_94199_(maxLength);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setResponder(Consumer<String> responder) {
        m_94151_(responder);
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setFilter(Predicate<String> filter) {
        m_94153_(filter);
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void setBordered(boolean bordered) {
        m_94182_(bordered);
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        m_94186_(editable);
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void setTextColor(int color) {
        m_94202_(color);
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void setHint(Component hint) {
        m_257771_(hint);
    }

    /** Removes count characters from the cursor: backwards when negative, forwards when positive. */
    private void delete(int count) {
        int from = Math.max(0, Math.min(cursor, cursor + count));
        int to = Math.min(value.length(), Math.max(cursor, cursor + count));
        if (from == to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        cursor = from;
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && visible && m_93696_() && editable;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click inside focuses the box, a click outside unfocuses it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = isActive() && mouseX >= m_252754_() && mouseY >= m_252907_()
                && mouseX < m_252754_() + m_5711_() && mouseY < m_252907_() + m_93694_();
        m_93692_(inside);
        return inside;
    }

    /** Draws the value, or the hint while empty and unfocused; the text is recorded. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textX = bordered ? m_252754_() + 4 : m_252754_();
        int textY = bordered ? m_252907_() + (m_93694_() - 8) / 2 : m_252907_();
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, textX, textY, textColor, true);
        } else {
            graphics.m_280056_(font, value, textX, textY, editable ? textColor : 0x707070, true);
        }
    }
}
