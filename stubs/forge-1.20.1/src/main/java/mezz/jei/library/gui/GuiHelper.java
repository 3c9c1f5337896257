// Stand-in for JEI (Minecraft 1.20.1): the runtime side that loads a plugin and records what it registers.
package mezz.jei.library.gui;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Makes drawables of the right size; drawing them leaves no trace. */
public class GuiHelper implements IGuiHelper {
    @Override
    public IDrawable createBlankDrawable(int width, int height) {
        return new Drawable(width, height, ItemStack.f_41583_);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new Drawable(16, 16, stack);
    }

    @Override
    public IDrawable getSlotDrawable() {
        return new Drawable(18, 18, ItemStack.f_41583_);
    }

    /** A drawable of a size, showing a stack (empty for none). */
    public record Drawable(int width, int height, ItemStack stack) implements IDrawable {
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
            graphics.m_280480_(stack, xOffset, yOffset);
        }
    }
}
