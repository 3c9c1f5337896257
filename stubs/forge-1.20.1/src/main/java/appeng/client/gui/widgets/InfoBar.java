// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A row of short texts (a crafting CPU's storage and co-processors, say). */
public class InfoBar {
    private final List<TextWidget> widgets = new ArrayList<>();

    public void add(String text, int color, float scale) {
        widgets.add(new TextWidget(Component.m_237113_(text), color, scale));
    }

    public void add(String text, int color, float scale, int xPos, int yPos) {
        widgets.add(new TextWidget(Component.m_237113_(text), color, scale, xPos, yPos));
    }

    /**
     * The stored scale is ignored, so every text draws at normal size; AE2's InfoBar scales each
     * text by it.
     */
    public void render(GuiGraphics graphics, int x, int y) {
        for (TextWidget widget : widgets) {
            graphics.m_280614_(Minecraft.m_91087_().f_91062_, widget.text, x + widget.xPos, y + widget.yPos,
                    widget.color, false);
        }
    }

    static final class TextWidget {
        private final Component text;
        private final int color;
        private final float scale;
        private final int xPos;
        private final int yPos;

        TextWidget(Component text, int color, float scale) {
            this(text, color, scale, 0, 0);
        }

        TextWidget(Component text, int color, float scale, int xPos, int yPos) {
            this.text = text;
            this.color = color;
            this.scale = scale;
            this.xPos = xPos;
            this.yPos = yPos;
        }
    }
}
